/*
 * Drives MainActivity under Robolectric against a local HTTP server to check its WebView setup,
 * permission flow, link handling, gallery saving and chrome callbacks. Each test launches the
 * activity through launch, optionally with permissions granted beforehand, then reaches the
 * WebView as the first child of the content view and reaches its clients and the ShensuMedia
 * JavaScript interface through shadows and reflection. A save is observed by registering an output
 * stream for the next content-resolver insert before the save starts (expectInsert), then polling
 * the main looper until the expected toast appears (awaitToast), because downloads finish on
 * another thread. The server records every request's headers in seen, and its /slow path blocks on
 * slowRelease so a save can be held in progress. Permission answers are fed back through answer
 * with request codes 1002, 1003 and 1004.
 */
package com.jalnodex.jingtou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner shadows Android classes, so WebView calls, toasts, content-resolver
 * inserts and permission checks are recorded and can be inspected instead of doing real work.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_URL = "https://portal.example/apk.html";
    private static final String PAGE = "https://portal.example/page.html";
    /**
     * Permissions the activity is expected to ask for at launch, compared as a set because request
     * order is not asserted; granting all of them up front lets launch load START_URL with no
     * request at all.
     */
    private static final String[] STARTUP = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO };
    /**
     * Pair the activity is expected to request with code 1004 when a page asks for camera and
     * microphone; order matters here because assertArrayEquals compares the arrays element by
     * element.
     */
    private static final String[] WEB_MEDIA = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
    /**
     * Pair answered with code 1002 when a page asks for geolocation.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Request headers of every exchange in arrival order, so seen.get(0) is the first request of
     * the test; copy-on-write because the server's handler thread adds while the test thread
     * reads.
     */
    private final List<Headers> seen = new CopyOnWriteArrayList<>();
    /**
     * Holds /slow requests open until counted down once; the count of one means a single release
     * frees every waiting handler.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startMediaHost() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs never clash on a
        // fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Headers are recorded before any waiting or status choice, so refused and failed
            // requests also appear in seen.
            seen.add(exchange.getRequestHeaders());
            if (path.startsWith("/slow")) {
                try {
                    slowRelease.await();
                } catch (InterruptedException ignored) {
                }
            }
            // Status by path: /missing gets 404, /strict gets 403 only when a Referer is sent, all
            // else 200. A save of /strict.mp4 with a referer therefore fails once and succeeds
            // only if the client retries without the header, which leaves two entries in seen.
            int code = path.startsWith("/missing") ? 404
                    : path.startsWith("/strict") && exchange.getRequestHeaders().containsKey("Referer") ? 403 : 200;
            // Any path containing pic answers image-bytes and every other answers video-bytes, so
            // a test can tell which response reached a gallery stream.
            byte[] body = (path.contains("pic") ? "image-bytes" : "video-bytes").getBytes(StandardCharsets.UTF_8);
            // Length -1 sends an error status with no body; on 200 the exact body length is
            // declared up front.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The port is read back from the bound address because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopMediaHost() {
        // Frees any handler still waiting on /slow before stop(0), so a test that never released
        // it does not leave a server thread blocked.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void launchAsksForPermissionsThenLoadsStartUrl() {
        // Launched with nothing granted, so the startup permission request must appear.
        launch();
        WebView webView = webView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ShensuApp Android"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ShensuMedia"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertEquals(set(STARTUP), set(request.requestedPermissions));
        // Nothing is loaded while the startup request is still open.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // Even a full denial leads to loading START_URL, so the page loads whatever the user
        // answers.
        answer(1003, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithPermissionsHeldLoadsAtOnce() {
        launch(STARTUP);
        // With every STARTUP permission already held there is no request and the load happens
        // during setup.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void recreateRestoresWebViewState() {
        launch(STARTUP);
        // recreate destroys this activity and builds a new one, so the new WebView coming back at
        // PAGE with back history means its state passes through the saved instance state.
        shadowOf(webView()).pushEntryToHistory(START_URL);
        shadowOf(webView()).pushEntryToHistory(PAGE);
        activity = controller.recreate().get();
        assertEquals(PAGE, webView().getUrl());
        assertTrue(webView().canGoBack());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        launch(STARTUP);
        shadowOf(webView()).setCanGoBack(true);
        // With back history, back calls goBack once and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        // Still one invocation: without history, back finishes the activity instead of going back.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksNavigateSaveOrLeaveTheApp() throws Exception {
        launch(STARTUP);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Ordinary page URLs return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView(), PAGE));

        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // An .mp4 link is taken over (true) and saved to the gallery as insert id 1 instead of
        // being loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView(), base + "/clip.mp4"));
        awaitToast("已保存到相册");
        assertEquals("video-bytes", video.toString("UTF-8"));

        String downloadLink = base + "/get?download=1";
        // A link with no media extension loads normally at first; after the page reports a tap
        // through markDownloadTap, the same URL is taken over and saved, here as insert id 2.
        assertFalse(client.shouldOverrideUrlLoading(webView(), downloadLink));
        ByteArrayOutputStream tapped = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2);
        bridge("markDownloadTap");
        assertTrue(client.shouldOverrideUrlLoading(webView(), downloadLink));
        awaitToast("已保存到相册");
        assertEquals("video-bytes", tapped.toString("UTF-8"));

        // A tel: link is consumed and handed to an ACTION_VIEW intent carrying the same uri.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // checkActivities(true) makes starting an intent fail when no activity resolves it; the
        // link is still consumed and nothing starts, so an unhandled scheme neither crashes the
        // app nor loads in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "noapp:anything"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsSaveVideoAndImageToGallery() throws Exception {
        launch(STARTUP);
        // Cookie set for the server's origin, expected to travel on the download request.
        CookieManager.getInstance().setCookie(base, "sid=42");
        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);

        // On the download-listener path the passed user agent is sent as is, the referer is
        // START_URL because that page was loaded at launch, and the cookie from CookieManager is
        // attached.
        shadowOf(webView()).getDownloadListener().onDownloadStart(base + "/clip.mp4", "TestAgent", "", "video/mp4", 11);
        awaitToast("已保存到相册");
        assertEquals("video-bytes", video.toString("UTF-8"));
        // Videos are expected under Movies/Shensu and images under Pictures/Shensu.
        assertGalleryItem(0, "video/mp4", "Movies/Shensu");
        assertEquals("TestAgent", seen.get(0).getFirst("User-Agent"));
        assertEquals(START_URL, seen.get(0).getFirst("Referer"));
        assertEquals("sid=42", seen.get(0).getFirst("Cookie"));

        ByteArrayOutputStream image = expectInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        // The bridge call supplies PAGE as referer; with no user-agent argument the WebView's own
        // user agent, ending in ShensuApp Android, is sent.
        bridge("download", base + "/pic.png", "image/png", "pic.png", PAGE);
        awaitToast("已保存到相册");
        assertEquals("image-bytes", image.toString("UTF-8"));
        assertGalleryItem(1, "image/png", "Pictures/Shensu");
        assertTrue(seen.get(1).getFirst("User-Agent").endsWith(" ShensuApp Android"));
        assertEquals(PAGE, seen.get(1).getFirst("Referer"));
    }

    @Test
    public void downloadRetriesWithoutRefererAndReportsHttpErrors() throws Exception {
        launch(STARTUP);
        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // The first request with PAGE as referer gets 403; success after exactly two requests, the
        // second without Referer, shows one retry that drops the header.
        bridge("download", base + "/strict.mp4", "video/mp4", "strict.mp4", PAGE);
        awaitToast("已保存到相册");
        assertEquals("video-bytes", video.toString("UTF-8"));
        assertEquals(2, seen.size());
        assertFalse(seen.get(1).containsKey("Referer"));

        // A 404 ends in a failure toast naming the status, and the insert count stays at one from
        // the strict save, so no gallery row is created for a failed response.
        bridge("download", base + "/missing.mp4", "video/mp4", "missing.mp4", PAGE);
        awaitToast("保存失败: HTTP 404");
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void downloadRefusesWhatItCannotSave() throws Exception {
        launch(STARTUP);
        // A blob: URL is refused with a not-found toast and a PDF as an unsupported type; neither
        // reaches the content resolver.
        bridge("download", "blob:https://portal.example/1", "video/mp4", "a.mp4", PAGE);
        assertEquals("未找到可保存的视频", ShadowToast.getTextOfLatestToast());
        bridge("download", base + "/doc.pdf", "application/pdf", "doc.pdf", PAGE);
        assertEquals("暂不支持保存该文件类型", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // /slow blocks in the server, so this save stays in progress and a second call made while
        // it runs is rejected with the duplicate toast; releasing the latch lets the first save
        // finish.
        bridge("download", base + "/slow.mp4", "video/mp4", "slow.mp4", PAGE);
        assertEquals("开始保存到相册", ShadowToast.getTextOfLatestToast());
        bridge("download", base + "/slow.mp4", "video/mp4", "slow.mp4", PAGE);
        assertEquals("正在保存，请勿重复点击", ShadowToast.getTextOfLatestToast());
        slowRelease.countDown();
        awaitToast("已保存到相册");
        assertEquals("video-bytes", video.toString("UTF-8"));
    }

    @Test
    public void chunkedSaveWritesOneGalleryFile() throws Exception {
        launch(STARTUP);
        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // Chunked save: beginSave opens a session keyed by s1, each appendSaveChunk sends Base64
        // that is decoded and appended in order, and finishSave writes one file, so "first-" and
        // "second" arrive as "first-second".
        bridge("beginSave", "s1", "video/mp4", "clip.mp4");
        bridge("appendSaveChunk", "s1", Base64.getEncoder().encodeToString("first-".getBytes(StandardCharsets.UTF_8)));
        bridge("appendSaveChunk", "s1", Base64.getEncoder().encodeToString("second".getBytes(StandardCharsets.UTF_8)));
        // finishSave completes synchronously, so its toast is checked directly without awaitToast.
        assertEquals(true, bridge("finishSave", "s1"));
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals("first-second", video.toString("UTF-8"));
        assertGalleryItem(0, "video/mp4", "Movies/Shensu");

        // An unknown session id makes finishSave return false with a failure toast.
        assertEquals(false, bridge("finishSave", "unknown"));
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2);
        bridge("beginSave", "s2", "video/mp4", "again.mp4");
        // Repeating beginSave for an open s2 is rejected; the insert count of two (one for s1, one
        // for s2) shows beginSave inserts the gallery row up front and the repeat inserts none.
        bridge("beginSave", "s2", "video/mp4", "again.mp4");
        assertEquals("正在保存，请勿重复点击", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void saveLastDownloadsTheLastMediaRequest() throws Exception {
        launch(STARTUP);
        // Before any media request has been seen, saveLast returns false with the not-found toast.
        assertEquals(false, bridge("saveLast", PAGE));
        assertEquals("未找到可保存的视频", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream video = expectInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // A .mp4 request passed through shouldInterceptRequest is remembered, so saveLast
        // downloads that URL with the given referer.
        shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request(base + "/clip.mp4"));
        assertEquals(true, bridge("saveLast", PAGE));
        awaitToast("已保存到相册");
        assertEquals("video-bytes", video.toString("UTF-8"));
        assertEquals(PAGE, seen.get(0).getFirst("Referer"));
    }

    @Test
    public void pageFinishedInjectsScriptAndConsoleIsLogged() {
        launch(STARTUP);
        // Finishing a page evaluates a script that replaces getUserMedia, uses window.ShensuMedia
        // and defines window.nativeSaveVideo.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), START_URL);
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(script.contains("navigator.mediaDevices.getUserMedia=function"));
        assertTrue(script.contains("window.ShensuMedia"));
        assertTrue(script.contains("window.nativeSaveVideo=function"));

        shadowOf(webView()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "https://portal.example/app.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("ShensuWebView").stream()
                .anyMatch(log -> log.msg.equals("hello @https://portal.example/app.js:7")));
    }

    @Test
    public void fileChooserOffersCaptureAndReturnsPicks() {
        launch(STARTUP);
        List<Uri[]> received = new ArrayList<>();

        Intent imageChooser = openChooser("image/*", received);
        Intent capture = initialIntent(imageChooser);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(activity).receiveResult(imageChooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) }, received.get(0));

        Intent videoChooser = openChooser("video/*", received);
        Intent videoCapture = initialIntent(videoChooser);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, videoCapture.getAction());
        Uri picked = Uri.parse("content://picked/1");
        // When a picked uri comes back instead, the unused video capture uri is deleted through
        // the content resolver.
        shadowOf(activity).receiveResult(videoChooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, received.get(1));
        assertEquals(Arrays.asList((Uri) videoCapture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)),
                shadowOf(activity.getContentResolver()).getDeletedUris());

        Intent audioChooser = openChooser("audio/*", received);
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, initialIntent(audioChooser).getAction());
        Uri other = Uri.parse("content://picked/2");
        ClipData clip = ClipData.newRawUri("", picked);
        clip.addItem(new ClipData.Item(other));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(audioChooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] { picked, other }, received.get(2));

        // Cancelling delivers null to the callback and deletes the unused capture uri, which lands
        // second in the deleted list after the video one.
        Intent cancelled = openChooser("image/*", received);
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(received.get(3));
        assertEquals(initialIntent(cancelled).getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(activity.getContentResolver()).getDeletedUris().get(1));
    }

    @Test
    public void webMediaRequestGrantedAtOnceOrByAnswer() {
        launch(STARTUP);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // Camera and microphone were granted at launch, so the page's request is granted at once.
        WebRequest held = new WebRequest();
        chrome.onPermissionRequest(held);
        assertEquals("granted", held.answer);

        // With both denied the request is held unanswered while the activity asks with code 1004;
        // the permissions are granted on the shadow before the answer so later checks agree with
        // the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WEB_MEDIA);
        WebRequest allowed = new WebRequest();
        chrome.onPermissionRequest(allowed);
        assertNull(allowed.answer);
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(WEB_MEDIA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WEB_MEDIA);
        answer(1004, WEB_MEDIA, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", allowed.answer);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WEB_MEDIA);
        WebRequest refused = new WebRequest();
        chrome.onPermissionRequest(refused);
        // A denied answer denies the held request.
        answer(1004, WEB_MEDIA, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);
    }

    @Test
    public void webMediaRequestCancelledIsDroppedAndPendingIsDeniedOnDestroy() {
        launch();
        // Denying the startup request lets the page load while leaving camera and microphone
        // missing for the checks that follow.
        answer(1003, STARTUP, PackageManager.PERMISSION_DENIED);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        WebRequest cancelled = new WebRequest();
        chrome.onPermissionRequest(cancelled);
        // A request the WebView cancels before the answer arrives is neither granted nor denied
        // afterwards.
        chrome.onPermissionRequestCanceled(cancelled);
        answer(1004, WEB_MEDIA, PackageManager.PERMISSION_DENIED);
        assertNull(cancelled.answer);

        WebRequest pending = new WebRequest();
        chrome.onPermissionRequest(pending);
        // Destroying the activity while a request is still open denies it, so the page is not left
        // waiting.
        controller.pause().stop().destroy();
        assertEquals("denied", pending.answer);
    }

    @Test
    public void geolocationOriginGetsThePermissionAnswer() {
        launch(STARTUP);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        List<Boolean> allowed = new ArrayList<>();
        String origin = "https://portal.example/";
        // Records true only when called for this origin with allow set, so allowed lists each
        // answer in order.
        GeolocationPermissions.Callback callback = (o, allow, retain) -> allowed.add(origin.equals(o) && allow);
        chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(1002, LOCATION, PackageManager.PERMISSION_GRANTED);

        chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        answer(1002, LOCATION, PackageManager.PERMISSION_DENIED);

        // With coarse location alone held, the third prompt is allowed with no answer fed back,
        // giving the final true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        assertEquals(List.of(true, false, true), allowed);
    }

    @Test
    public void rendererGoneReplacesWebViewAndReloads() {
        launch(STARTUP);
        WebView dead = webView();
        // After a crash the client reports the loss handled, destroys the dead WebView and puts a
        // new one in its place that reloads START_URL with the bridge attached again.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNotSame(dead, webView());
        assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("ShensuMedia"));
    }

    @Test
    public void pageToastIsShown() {
        launch(STARTUP);
        // Page text passed to the toast bridge method is shown unchanged.
        bridge("toast", "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Permissions are granted before the activity is built so its checks during creation see them;
     * setup runs the lifecycle through resume.
     */
    private void launch(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private WebView webView() {
        // Looked up fresh on every call because a renderer loss replaces the WebView in this slot.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's bridge as the WebView's JavaScript would. */
    private Object bridge(String name, Object... args) {
        // Each call invokes the first public method with that name, so arguments must match its
        // parameter types after boxing.
        Object bridge = shadowOf(webView()).getJavascriptInterface("ShensuMedia");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Answers the open permission request as the system does. */
    private void answer(int requestCode, String[] permissions, int result) {
        // Every permission gets the same result.
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The platform routes results dispatched with the "@android:requestPermissions:"
        // who-string to onRequestPermissionsResult with this request code, as a real permission
        // dialog would.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Sets the id the next insert receives and registers a stream for collection/id, so bytes the
     * activity writes to that row land in out; it must run before the save starts, because the
     * insert takes the id.
     */
    private ByteArrayOutputStream expectInsert(Uri collection, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(id);
        resolver.registerOutputStream(Uri.parse(collection + "/" + id), out);
        return out;
    }

    private void assertGalleryItem(int index, String mimeType, String relativePath) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Insert and update statements are matched by index, so index is the save's position in
        // the test; the row starts with IS_PENDING 1 and is updated to 0 once written.
        ContentValues inserted = resolver.getInsertStatements().get(index).getContentValues();
        assertEquals(mimeType, inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(relativePath, inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Integer.valueOf(1), inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        ContentValues updated = resolver.getUpdateStatements().get(index).getContentValues();
        assertEquals(Integer.valueOf(0), updated.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    /** Lets the download thread finish and runs the toast it posts to the main looper. */
    private void awaitToast(String text) throws InterruptedException {
        // Waits at most ten seconds, idling the main looper every 20 ms so toasts posted from the
        // download thread run; on timeout the final assertion reports the last toast seen.
        long deadline = System.currentTimeMillis() + 10000;
        while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private Intent openChooser(String accept, List<Uri[]> received) {
        // Multiple-selection parameters with one accept type; createIntent returns a GET_CONTENT
        // for that type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] { accept };
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(accept);
            }
        };
        // The chooser must report the request handled, and received collects each callback array,
        // null included.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), received::add, params));
        // The intent started for result is the chooser, and its result is fed back through
        // receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Intent initialIntent(Intent chooser) {
        // The first initial intent is the capture action offered next to the picker.
        return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    /** A page request as the WebView hands it to shouldInterceptRequest: a URL and no headers. */
    private static WebResourceRequest request(String url) {
        // Answers getUrl with the parsed uri and every other method with null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    private static Set<String> set(String[] values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * PermissionRequest whose answer stays null until grant or deny is called; grant ignores which
     * resources it receives.
     */
    private static final class WebRequest extends PermissionRequest {
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://portal.example");
        }

        @Override
        public String[] getResources() {
            return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE };
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }
}
