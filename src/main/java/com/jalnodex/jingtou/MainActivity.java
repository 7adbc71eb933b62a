/*
 * Shows one full-screen WebView on a fixed start page and adds native support for what a bare
 * WebView lacks: saving page media into the device gallery, file and camera pickers, and runtime
 * prompts for camera, microphone, storage and location. Media reaches the gallery by two routes. A
 * URL route downloads on a worker thread and is fed by the download listener, intercepted
 * navigations and the injected bridge. A chunked route receives base64 pieces pushed by page
 * script into a SaveSession. After each page load a script is evaluated that sends the page's own
 * download actions to the bridge. Pending callbacks for the file chooser, web permissions and
 * geolocation wait in fields until the matching activity or permission result arrives.
 */
package com.jalnodex.jingtou;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {
    private static final String TAG = "ShensuWebView";
    /**
     * Loaded on a fresh launch, after the startup permission dialog and after a renderer loss. It
     * is also the base for resolving relative media URLs when no http(s) referer is known, and the
     * Referer sent when none is given.
     */
    private static final String START_URL = "https://portal.example/apk.html";
    /**
     * These codes tell onActivityResult and onRequestPermissionsResult which pending callback a
     * result belongs to, so they must stay distinct.
     */
    private static final int REQUEST_FILE_CHOOSER = 1001;
    private static final int REQUEST_LOCATION = 1002;
    private static final int REQUEST_STARTUP_PERMISSIONS = 1003;
    private static final int REQUEST_WEB_PERMISSIONS = 1004;

    private WebView webView;
    /**
     * Held from onShowFileChooser until onActivityResult answers and clears it. If the chooser is
     * replaced before then, the old callback is answered with null so the page is not left
     * waiting.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * MediaStore row created in advance for a camera capture while the chooser is built.
     * onActivityResult either returns it as the picked file or deletes it.
     */
    private Uri cameraCaptureUri;
    /**
     * Only one web permission request is held at a time. It is granted or denied when the Android
     * permission dialog returns, or denied in onDestroy if still open.
     */
    private PermissionRequest webPermissionRequest;
    /**
     * Set together with geolocationOrigin only while the location permission dialog is showing.
     * Both are cleared once the callback is invoked.
     */
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;
    /**
     * True only while a fresh launch waits on the startup permission dialog. The first page load
     * then happens in onRequestPermissionsResult instead of onCreate.
     */
    private boolean pendingInitialLoad;
    /**
     * Maps a save key, "url:" plus the absolute URL, to the time its download began. Access goes
     * through synchronized methods because downloads finish on worker threads.
     */
    private final Map<String, Long> activeSaveKeys = new HashMap<String, Long>();
    /**
     * Open chunked saves, keyed by the id that page script passes to beginSave, appendSaveChunk
     * and finishSave.
     */
    private final Map<String, SaveSession> saveSessions = new HashMap<String, SaveSession>();
    /**
     * The most recent fetchable media URL seen by request interception, the bridge's remember call
     * or a started download. saveLast replays it. These fields are volatile because they are
     * written from bridge, interception and UI threads.
     */
    private volatile String lastMediaUrl = "";
    private volatile String lastMediaMimeType = "video/mp4";
    private volatile String lastMediaFileName = "";
    /**
     * The WebView's stock user agent plus a suffix. Native downloads reuse it so the server sees
     * the same agent as the page.
     */
    private volatile String defaultUserAgent = "";
    /**
     * Time of the last download tap reported by page script. For five seconds afterwards,
     * download-looking navigations are saved instead of followed.
     */
    private volatile long lastDownloadTapAt = 0L;

    /**
     * One chunked save in progress: an open output stream and its target. openSaveSession sets
     * exactly one of uri (Android 10 and up) or file (older versions), and finishSaveSession uses
     * whichever is set to publish or discard the item.
     */
    private static final class SaveSession {
        final Uri uri;
        final OutputStream output;
        final File file;
        final String mimeType;

        SaveSession(Uri uri, OutputStream output, File file, String mimeType) {
            this.uri = uri;
            this.output = output;
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /**
     * Methods exposed to page script under the name registered in configureWebView. They run on a
     * thread other than the UI thread, so all user feedback goes through showToast.
     */
    private final class MediaBridge {
        @JavascriptInterface
        public void download(String url, String mimeType, String fileName, String referer) {
            saveUrlToGallery(url, mimeType, fileName, referer, null);
        }

        @JavascriptInterface
        public void remember(String url, String mimeType, String fileName) {
            rememberMediaUrl(resolveMediaUrl(url, webView == null ? START_URL : webView.getUrl()), mimeType, fileName);
        }

        @JavascriptInterface
        public boolean saveLast(String referer) {
            return saveLastMedia(referer);
        }

        @JavascriptInterface
        public void markDownloadTap() {
            lastDownloadTapAt = System.currentTimeMillis();
        }

        @JavascriptInterface
        public void beginSave(String id, String mimeType, String fileName) {
            try {
                // A blank id gets a time-based one. Later chunks sent with the blank id then find
                // no session and are ignored.
                String safeId = id == null || id.length() == 0 ? "save_" + System.currentTimeMillis() : id;
                // A second beginSave with an id that is still open is refused, and the first
                // session is left untouched.
                if (saveSessions.containsKey(safeId)) {
                    showToast("正在保存，请勿重复点击");
                    return;
                }
                // The file name's extension can refine the type. An unknown or generic type falls
                // back to MP4 video, so the item lands in the video collection.
                String safeMime = resolveMimeType(fileName, mimeType);
                if ("application/octet-stream".equals(safeMime)) {
                    safeMime = "video/mp4";
                }
                SaveSession session = openSaveSession(safeMime, fileName);
                saveSessions.put(safeId, session);
                showToast("开始保存到相册");
            } catch (Exception e) {
                Log.e(TAG, "beginSave failed", e);
                showToast("保存失败");
            }
        }

        @JavascriptInterface
        public void appendSaveChunk(String id, String base64Data) {
            // Unknown ids and null data are ignored silently. This covers chunks that arrive after
            // a failed write has already dropped the session.
            SaveSession session = saveSessions.get(id);
            if (session == null || base64Data == null) {
                return;
            }
            try {
                // Each chunk is decoded on its own, so it must be a complete base64 unit. A length
                // that is a multiple of 4 (with padding only at the end) satisfies this.
                byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                session.output.write(bytes);
            } catch (Exception e) {
                // On a decode or write error the session is removed and its partial item deleted.
                // The page's later finishSave then finds nothing and reports failure.
                SaveSession failed = saveSessions.remove(id);
                if (failed != null) {
                    finishSaveSession(failed, false);
                }
                Log.e(TAG, "appendSaveChunk failed", e);
                showToast("保存失败");
            }
        }

        @JavascriptInterface
        public boolean finishSave(String id) {
            // The session is removed before it is closed, so a repeated finishSave for the same id
            // reports failure instead of closing the stream twice.
            SaveSession session = saveSessions.remove(id);
            if (session == null) {
                showToast("保存失败");
                return false;
            }
            boolean saved = finishSaveSession(session, true);
            showToast(saved ? "已保存到相册" : "保存失败");
            return saved;
        }

        @JavascriptInterface
        public void toast(String message) {
            // A null message becomes empty text so Toast never receives null.
            showToast(message == null ? "" : message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        configureWebView(webView);
        setContentView(webView);

        // On a fresh launch the start page loads at once, or waits for the startup dialog when one
        // is shown. After recreation the saved back/forward state is restored instead, and
        // permissions are asked for again without holding back any load.
        if (savedInstanceState == null) {
            if (requestStartupPermissionsIfNeeded()) {
                pendingInitialLoad = true;
            } else {
                webView.loadUrl(START_URL);
            }
        } else {
            webView.restoreState(savedInstanceState);
            requestStartupPermissionsIfNeeded();
        }
    }

    /**
     * Applies settings, cookie policy, the bridge and both clients to a WebView. It runs at
     * creation and again when the view is rebuilt after a renderer loss, so anything a new view
     * needs must be set here.
     */
    private void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Built from the new view's own stock agent, so a rebuilt view gets the suffix once rather
        // than stacking it.
        defaultUserAgent = settings.getUserAgentString() + " ShensuApp Android";
        settings.setUserAgentString(defaultUserAgent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http subresources, such as media on a plain-http host.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
            // builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are enabled per view, so each rebuilt view needs this call
            // again.
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }

        // Injected scripts look up this name on window to reach MediaBridge. Renaming it here
        // requires the same change in the script strings.
        view.addJavascriptInterface(new MediaBridge(), "ShensuMedia");
        view.setWebViewClient(new ShellWebViewClient());
        view.setWebChromeClient(new ShellWebChromeClient());

        // Downloads the WebView would hand off are saved to the gallery instead. The current page
        // is the referer and the WebView's own user agent is passed along.
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                String resolvedMime = resolveMimeType(url, mimeType);
                String fileName = URLUtil.guessFileName(url, contentDisposition, resolvedMime);
                saveUrlToGallery(url, resolvedMime, fileName, webView == null ? START_URL : webView.getUrl(), userAgent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves back/forward history so onCreate can restore it after recreation instead of
        // reloading the start page.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no history
        // remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving when no chooser is waiting, are ignored.
        if (requestCode != REQUEST_FILE_CHOOSER || fileChooserCallback == null) {
            return;
        }

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Multi-select pickers return ClipData and single picks arrive in getData. A cancelled
            // pick leaves results null, which tells WebView no file was chosen.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[] { data.getData() };
            }
        }

        // A camera capture returns no data; fall back to the pre-created capture uri.
        if (resultCode == Activity.RESULT_OK && results == null && cameraCaptureUri != null) {
            results = new Uri[] { cameraCaptureUri };
        } else if (cameraCaptureUri != null && (results == null || !Arrays.asList(results).contains(cameraCaptureUri))) {
            getContentResolver().delete(cameraCaptureUri, null, null);
        }

        // Clearing both fields after answering stops a later result from reaching a finished
        // callback or deleting a row that was returned.
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
        cameraCaptureUri = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STARTUP_PERMISSIONS) {
            // The start page loads whatever the user chose. Denied permissions only matter later,
            // when a feature that needs them asks.
            if (pendingInitialLoad) {
                pendingInitialLoad = false;
                webView.loadUrl(START_URL);
            }
            return;
        }
        if (requestCode == REQUEST_WEB_PERMISSIONS) {
            if (webPermissionRequest != null) {
                // The decision re-checks the held Android permissions instead of reading
                // grantResults. A request for resources with no Android mapping is granted here.
                if (hasAllWebPermissions(webPermissionRequest.getResources())) {
                    webPermissionRequest.grant(webPermissionRequest.getResources());
                } else {
                    webPermissionRequest.deny();
                }
                webPermissionRequest = null;
            }
            return;
        }

        // Any other request code, or a location result with no waiting callback, is ignored.
        if (requestCode != REQUEST_LOCATION || geolocationCallback == null) {
            return;
        }

        // Location counts as granted if either fine or coarse was allowed.
        boolean granted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        // The false third argument tells WebView not to remember the decision, so the next page
        // request asks again.
        geolocationCallback.invoke(geolocationOrigin, granted, false);
        geolocationCallback = null;
        geolocationOrigin = null;
    }

    @Override
    protected void onDestroy() {
        // The view is stopped and destroyed before the activity goes. A still-open web permission
        // request is denied so the page's request settles.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        if (webPermissionRequest != null) {
            webPermissionRequest.deny();
            webPermissionRequest = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true only when a dialog was actually shown; that result is what makes onCreate defer
     * the first load. Below Android 6 there are no runtime permissions, so it returns false.
     */
    private boolean requestStartupPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        ArrayList<String> permissions = new ArrayList<String>();
        addPermissionIfMissing(permissions, Manifest.permission.CAMERA);
        addPermissionIfMissing(permissions, Manifest.permission.RECORD_AUDIO);
        // On Android 14 and up the partial-access visual media permission is also requested, by
        // its string name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            addPermissionIfMissing(permissions, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        }

        // Android 13 and up use the per-type media read permissions. Older versions ask for
        // external storage read, and 9 and below also for write, which saveUrlToGallery needs
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addPermissionIfMissing(permissions, "android.permission.READ_MEDIA_IMAGES");
            addPermissionIfMissing(permissions, "android.permission.READ_MEDIA_VIDEO");
            addPermissionIfMissing(permissions, "android.permission.READ_MEDIA_AUDIO");
        } else {
            addPermissionIfMissing(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                addPermissionIfMissing(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // With nothing missing no dialog is shown, and onCreate loads the page at once.
        if (permissions.isEmpty()) {
            return false;
        }

        // All missing permissions go into one dialog. The result comes back in
        // onRequestPermissionsResult under REQUEST_STARTUP_PERMISSIONS.
        requestPermissions(permissions.toArray(new String[0]), REQUEST_STARTUP_PERMISSIONS);
        return true;
    }

    private void addPermissionIfMissing(ArrayList<String> permissions, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Only ungranted permissions are added, so the dialog lists just what is missing.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

    /**
     * True when every Android permission mapped from the web resources is held. Resources with no
     * mapping need nothing; for example, resources [video capture, protected media id] check only
     * CAMERA.
     */
    private boolean hasAllWebPermissions(String[] resources) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Below Android 6 install-time grants apply, so the early return above treats everything
        // as held.
        for (String permission : getAndroidPermissionsForWebResources(resources)) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps video capture to CAMERA and audio capture to RECORD_AUDIO, each at most once even if a
     * resource repeats.
     */
    private String[] getAndroidPermissionsForWebResources(String[] resources) {
        ArrayList<String> permissions = new ArrayList<String>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && !permissions.contains(Manifest.permission.CAMERA)) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && !permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * The same path as the download listener, used for navigations that handleUrl diverts. Those
     * have no Content-Disposition, so the file name comes from the URL.
     */
    private void startGalleryDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        String safeMime = resolveMimeType(url, mimeType);
        String fileName = URLUtil.guessFileName(url, contentDisposition, safeMime);
        saveUrlToGallery(url, safeMime, fileName, webView == null ? START_URL : webView.getUrl(), userAgent);
    }

    private String resolveMimeType(String url, String mimeType) {
        if (mimeType != null && mimeType.length() > 0 && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
            // Declared types are lowercased, so "Video/MP4" becomes "video/mp4" and the prefix
            // checks elsewhere still match.
            return mimeType.toLowerCase(Locale.US);
        }
        String extension = getExtension(url);
        if (extension.length() > 0) {
            // MimeTypeMap expects lowercase extensions without the dot, so "MP4" is lowered to
            // "mp4" first.
            String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (guessed != null) {
                return guessed.toLowerCase(Locale.US);
            }
        }
        if (looksLikeVideo(url)) {
            return "video/mp4";
        }
        if (looksLikeImage(url)) {
            return "image/jpeg";
        }
        // The generic result tells callers the type is unknown. They decide whether to guess from
        // the URL or refuse.
        return "application/octet-stream";
    }

    private boolean isGalleryMime(String mimeType) {
        // Only image and video types can go to the gallery collections. Anything else, audio
        // included, is refused by saveUrlToGallery.
        return mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("image/"));
    }

    /**
     * Takes the text after the last dot of the URL path, so query and fragment are ignored.
     */
    private String getExtension(String url) {
        try {
            String path = Uri.parse(url).getPath();
            if (path == null) {
                return "";
            }
            int index = path.lastIndexOf('.');
            // A trailing dot or no dot gives "". A dot in a directory still counts: "/dir.v2/file"
            // yields "v2/file", which usually finds no MIME type and falls through to the
            // substring guesses.
            if (index < 0 || index == path.length() - 1) {
                return "";
            }
            return path.substring(index + 1);
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean looksLikeVideo(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.contains(".mp4") || lower.contains(".mov") || lower.contains(".m4v")
                || lower.contains(".webm") || lower.contains(".mkv") || lower.contains(".avi")
                || lower.contains(".3gp") || lower.contains("video");
    }

    private boolean looksLikeImage(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png")
                || lower.contains(".webp") || lower.contains(".gif");
    }

    /**
     * A loose test used to guess types and decide what to remember. Any "media" or "download" text
     * matches, so "/social-media/profile" counts.
     */
    private boolean looksLikeMediaUrl(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return looksLikeVideo(lower) || looksLikeImage(lower)
                || lower.contains("media") || lower.contains("download")
                || lower.contains("proxy-download") || lower.contains("/api/video-gen/")
                || lower.contains("/temp_videos/") || lower.contains("/generated_videos/")
                || lower.contains("/lipsync_videos/") || lower.contains("/edited_videos/");
    }

    private boolean looksLikeDirectMediaUrl(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.contains(".mp4") || lower.contains(".webm") || lower.contains(".mov")
                || lower.contains(".m4v") || lower.contains(".3gp") || (lower.contains("cdn") && looksLikeMediaUrl(lower))
                || lower.contains("/download/")
                || lower.contains("proxy-download") || lower.contains("/api/video-gen/")
                || lower.contains("/vg/")
                || lower.contains("/temp_videos/") || lower.contains("/generated_videos/")
                || lower.contains("/lipsync_videos/") || lower.contains("/edited_videos/");
    }

    private boolean isDownloadIntentUrl(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.contains("/download/") || lower.contains("proxy-download")
                || lower.contains("/api/video-gen/")
                || (lower.contains("download") && looksLikeMediaUrl(lower));
    }

    // Download-like links are saved only shortly after the page reported a download tap.
    private boolean shouldSaveInsteadOfNavigate(String value) {
        boolean recentTap = System.currentTimeMillis() - lastDownloadTapAt < 5000;
        return looksLikeDirectMediaUrl(value) || (recentTap && isDownloadIntentUrl(value));
    }

    /**
     * Checks and normalises a request on the calling thread, then downloads on a new thread.
     */
    private void saveUrlToGallery(final String url, String mimeType, String fileName, String referer, final String userAgent) {
        final String downloadUrl = resolveMediaUrl(url, referer);
        // Blob and data URLs cannot be fetched from native code, so they are refused here. Page
        // script sends those through the chunked bridge instead.
        if (downloadUrl.length() == 0 || downloadUrl.startsWith("blob:") || downloadUrl.startsWith("data:")) {
            showToast("未找到可保存的视频");
            return;
        }

        String safeMime = resolveMimeType(downloadUrl, mimeType);
        // An unknown type on a media-looking URL becomes image/jpeg when the URL has an image
        // extension, and video/mp4 otherwise.
        if ("application/octet-stream".equals(safeMime) && looksLikeMediaUrl(downloadUrl)) {
            safeMime = looksLikeImage(downloadUrl) ? "image/jpeg" : "video/mp4";
        }
        if (!isGalleryMime(safeMime)) {
            showToast("暂不支持保存该文件类型");
            return;
        }

        // Before Android 10 the file is written straight into public storage, which needs the
        // write permission. Without it the save is dropped and the startup prompt is shown again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showToast("请先允许存储权限后再保存");
            requestStartupPermissionsIfNeeded();
            return;
        }

        final String finalSaveKey = "url:" + downloadUrl;
        // Keyed on the absolute URL, so the same file reached by a relative and an absolute link
        // counts as one save.
        if (!markSaveStarted(finalSaveKey)) {
            showToast("正在保存，请勿重复点击");
            return;
        }

        final String downloadMime = safeMime;
        // The name is sanitised and given an extension here, and downloadMediaToGallery repeats
        // this on its own. It is remembered so a later saveLast retries the same file and name.
        final String downloadFileName = ensureMediaExtension(sanitizeFileName(fileName), downloadMime);
        rememberMediaUrl(downloadUrl, downloadMime, downloadFileName);
        showToast("开始保存到相册");

        // The fetch and copy block, so they run on a fresh thread. No handle to the thread is
        // kept; the outcome is reported only by toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadMediaToGallery(downloadUrl, userAgent, downloadFileName, downloadMime, referer, finalSaveKey);
            }
        }).start();
    }

    /**
     * Refuses a key that started less than 30 seconds ago. markSaveFinished removes the key when a
     * download ends, so the window applies only while a download runs. Example: start at t=0 and
     * tap again at 10 s while still running, and the tap is refused. If the first finished at 8 s,
     * the tap starts a new download. A download running past 30 s can be started a second time.
     */
    private synchronized boolean markSaveStarted(String key) {
        long now = System.currentTimeMillis();
        Long last = activeSaveKeys.get(key);
        if (last != null && now - last < 30000) {
            return false;
        }
        activeSaveKeys.put(key, now);
        return true;
    }

    private synchronized void markSaveFinished(String key) {
        // A null key is skipped because HashMap.remove would simply find nothing for it anyway.
        if (key != null) {
            activeSaveKeys.remove(key);
        }
    }

    private void rememberMediaUrl(String url, String mimeType, String fileName) {
        // Empty, blob and data URLs are skipped because saveLast can only replay fetchable URLs.
        if (url == null || url.length() == 0 || url.startsWith("blob:") || url.startsWith("data:")) {
            return;
        }
        // The type and name are resolved the same way saveUrlToGallery does it, so a replay saves
        // under the same type.
        lastMediaUrl = url;
        lastMediaMimeType = resolveMimeType(url, mimeType);
        if ("application/octet-stream".equals(lastMediaMimeType) && looksLikeMediaUrl(url)) {
            lastMediaMimeType = looksLikeImage(url) ? "image/jpeg" : "video/mp4";
        }
        lastMediaFileName = ensureMediaExtension(sanitizeFileName(fileName), lastMediaMimeType);
        Log.d(TAG, "Remember media url: " + url);
    }

    private boolean saveLastMedia(String referer) {
        if (lastMediaUrl == null || lastMediaUrl.length() == 0) {
            showToast("未找到可保存的视频");
            return false;
        }
        // The remembered type and name are replayed, but the caller's referer is used, since the
        // page may have changed since the URL was seen.
        saveUrlToGallery(lastMediaUrl, lastMediaMimeType, lastMediaFileName, referer, null);
        return true;
    }

    private String resolveMediaUrl(String rawUrl, String referer) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.length() == 0 || url.startsWith("blob:") || url.startsWith("data:") || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        try {
            String base = referer;
            if (base == null || (!base.startsWith("http://") && !base.startsWith("https://"))) {
                base = START_URL;
            }
            return new URL(new URL(base), url).toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Opens and connects a request for the media. The caller reads the response code and body and
     * must disconnect the connection.
     */
    private HttpURLConnection openMediaConnection(String downloadUrl, String userAgent, String referer, boolean includeReferer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        // HttpURLConnection follows redirects within the same protocol but not between http and
        // https.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "video/mp4,video/*,*/*;q=0.8");
        // Asks for an uncompressed body, so the bytes copied are the file itself and no decoding
        // step is needed.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "keep-alive");
        if (includeReferer && referer != null && referer.length() > 0) {
            connection.setRequestProperty("Referer", referer);
        }
        // The WebView's cookies for this URL are copied in, so a file behind the page's login
        // session is served to the native request too.
        String cookie = CookieManager.getInstance().getCookie(downloadUrl);
        if (cookie != null && cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.connect();
        return connection;
    }

    /**
     * Runs on the worker thread from saveUrlToGallery and releases its save key in finally, on
     * success or failure. It picks a user agent, connects with a referer and retries once without
     * one on 401 or 403. It rejects any other non-2xx, creates the gallery target, copies the body
     * and publishes the item. On failure the half-written item is removed.
     */
    private void downloadMediaToGallery(String downloadUrl, String userAgent, String fileName, String mimeType, String referer, String saveKey) {
        HttpURLConnection connection = null;
        Uri itemUri = null;
        File outputFile = null;
        // Anything not video, images included, goes to Pictures and the images collection.
        boolean isVideo = mimeType.startsWith("video/");
        fileName = ensureMediaExtension(sanitizeFileName(fileName), mimeType);

        try {
            // The caller's agent is used first, then the WebView's suffixed agent, then a generic
            // mobile browser string.
            if (userAgent == null || userAgent.length() == 0) {
                userAgent = defaultUserAgent;
            }
            if (userAgent == null || userAgent.length() == 0) {
                userAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome Mobile Safari/537.36";
            }
            // A blank referer becomes the start page, so the first attempt always sends some
            // Referer.
            String requestReferer = referer == null || referer.length() == 0 ? START_URL : referer;

            connection = openMediaConnection(downloadUrl, userAgent, requestReferer, true);
            int code = connection.getResponseCode();
            // Some hosts reject foreign referers; retry once without one.
            if (code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                connection.disconnect();
                connection = openMediaConnection(downloadUrl, userAgent, "", false);
                code = connection.getResponseCode();
            }
            // Any other non-2xx code fails the save. A 404, for example, shows the failure toast
            // ending in "HTTP 404".
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }

            OutputStream output = null;
            // On Android 10 and up the item is inserted with IS_PENDING set to 1, which keeps
            // gallery apps from showing it while bytes are still being written. It is cleared
            // after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Shensu");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                itemUri = getContentResolver().insert(collection, values);
                if (itemUri == null) {
                    throw new IllegalStateException("MediaStore insert failed");
                }
                output = getContentResolver().openOutputStream(itemUri);
            } else {
                // Older versions write into a subfolder of the public Movies or Pictures
                // directory. An existing file of the same name is overwritten.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Shensu");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("Cannot create media directory");
                }
                outputFile = new File(dir, fileName);
                output = new FileOutputStream(outputFile);
            }

            if (output == null) {
                throw new IllegalStateException("Cannot open output stream");
            }

            InputStream input = null;
            try {
                input = connection.getInputStream();
                // A 64 KiB buffer. The loop ends when read returns -1 at end of stream.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                // The output is closed even when reading fails. The outer catch then deletes the
                // partial item.
                output.close();
                if (input != null) {
                    input.close();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(itemUri, values, null, null);
            } else if (outputFile != null) {
                // Older versions need a media scan before gallery apps list the new file.
                MediaScannerConnection.scanFile(this, new String[] { outputFile.getAbsolutePath() }, new String[] { mimeType }, null);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "已保存到相册", Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "Download failed: " + downloadUrl, e);
            // The pending MediaStore row or the partial file is removed, so a failed save leaves
            // nothing behind in the gallery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && itemUri != null) {
                getContentResolver().delete(itemUri, null, null);
            } else if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
            // Exceptions with no message show their class name, for example
            // "SocketTimeoutException".
            final String errorMessage = e.getMessage() == null || e.getMessage().length() == 0
                    ? e.getClass().getSimpleName()
                    : e.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "保存失败: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Releasing the key here lets the same URL be saved again right after a finish or
            // failure.
            markSaveFinished(saveKey);
        }
    }

    /**
     * Uses the same target rules as downloadMediaToGallery but leaves the stream open for the
     * bridge to fill. The caller owns the stream and must end it through finishSaveSession.
     */
    private SaveSession openSaveSession(String mimeType, String fileName) throws Exception {
        String safeMime = resolveMimeType(fileName, mimeType);
        if ("application/octet-stream".equals(safeMime)) {
            safeMime = "video/mp4";
        }
        // Anything not video goes to Pictures and the images collection, as in
        // downloadMediaToGallery.
        boolean isVideo = safeMime.startsWith("video/");
        String safeName = ensureMediaExtension(sanitizeFileName(fileName), safeMime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, safeMime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Shensu");
            // Pending until finishSaveSession, so a half-filled item stays hidden from gallery
            // apps.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert failed");
            }
            OutputStream output = getContentResolver().openOutputStream(uri);
            if (output == null) {
                throw new IllegalStateException("Cannot open output stream");
            }
            return new SaveSession(uri, output, null, safeMime);
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Shensu");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create media directory");
        }
        File file = new File(dir, safeName);
        // Before Android 10 no pending flag exists; the file only becomes visible to the gallery
        // after the scan in finishSaveSession.
        return new SaveSession(null, new FileOutputStream(file), file, safeMime);
    }

    /**
     * Closes the stream, then publishes the item when success holds (clearing IS_PENDING or
     * scanning the file) and deletes it otherwise. A failed close turns success into failure.
     * Errors while publishing or deleting are swallowed, so the result reflects only the caller's
     * flag and the close.
     */
    private boolean finishSaveSession(SaveSession session, boolean success) {
        if (session == null) {
            return false;
        }
        try {
            session.output.flush();
            session.output.close();
        } catch (Exception e) {
            success = false;
        }
        try {
            // Which branch runs depends on whether the session holds a uri or a file, not only on
            // the API level. A session without either is simply closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && session.uri != null) {
                if (success) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(session.uri, values, null, null);
                } else {
                    getContentResolver().delete(session.uri, null, null);
                }
            } else if (session.file != null) {
                if (success) {
                    MediaScannerConnection.scanFile(this, new String[] { session.file.getAbsolutePath() },
                            new String[] { session.mimeType }, null);
                } else if (session.file.exists()) {
                    session.file.delete();
                }
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    private String sanitizeFileName(String fileName) {
        // A blank name becomes a time-stamped default with no extension; ensureMediaExtension adds
        // one afterwards.
        if (fileName == null || fileName.trim().length() == 0) {
            return "shensu_" + System.currentTimeMillis();
        }
        // Characters that file systems and MediaStore reject are replaced: "a/b:c?.mp4" becomes
        // "a_b_c_.mp4".
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private String ensureMediaExtension(String fileName, String mimeType) {
        String lower = fileName.toLowerCase(Locale.US);
        // Any name with a dot is kept, so "v1.2 final" gets no extension. Names ending in ".bin"
        // get one appended, so "a.bin" with video/mp4 becomes "a.bin.mp4".
        if (lower.contains(".") && !lower.endsWith(".bin")) {
            return fileName;
        }
        if ("video/mp4".equals(mimeType)) {
            return fileName + ".mp4";
        }
        if ("video/webm".equals(mimeType)) {
            return fileName + ".webm";
        }
        if ("image/png".equals(mimeType)) {
            return fileName + ".png";
        }
        if ("image/webp".equals(mimeType)) {
            return fileName + ".webp";
        }
        // Other image types get ".jpg", and any remaining type gets ".mp4", matching the video
        // fallback used elsewhere.
        if (mimeType != null && mimeType.startsWith("image/")) {
            return fileName + ".jpg";
        }
        return fileName + ".mp4";
    }

    /**
     * Posts to the UI thread, so bridge methods and worker threads can call it directly.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wraps both script parts in one function guarded by a window flag. onPageFinished may fire
     * more than once for a document, and the flag keeps the hooks from being installed twice. A
     * new document starts without the flag, so each navigation gets fresh hooks.
     */
    private String injectedScript() {
        return "(function(){" +
                "if(window.__shensu_shell_patch)return;window.__shensu_shell_patch=1;" +
                getUserMediaDebugScript() +
                mediaSaveScriptLite() +
                "})();";
    }

    /**
     * Wraps getUserMedia so every camera or microphone request, grant and failure is logged to the
     * console, which onConsoleMessage forwards to Logcat. The original promise result and error
     * pass through unchanged.
     */
    private String getUserMediaDebugScript() {
        return "try{if(navigator.mediaDevices&&navigator.mediaDevices.getUserMedia){" +
                "var old=navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);" +
                "navigator.mediaDevices.getUserMedia=function(c){" +
                "console.log('[ShensuApp] getUserMedia request '+JSON.stringify(c));" +
                "return old(c).then(function(s){console.log('[ShensuApp] getUserMedia granted');return s;})" +
                ".catch(function(e){console.error('[ShensuApp] getUserMedia failed '+(e&&e.name)+': '+(e&&e.message));throw e;});" +
                "};}else{console.warn('[ShensuApp] navigator.mediaDevices.getUserMedia unavailable');}}catch(e){}";
    }

    /**
     * Sends page saves to the bridge. saveUrl resolves the URL against the page and marks a tap,
     * then routes by kind: blob URLs go through fetch and saveBlob, data URLs through chunkData,
     * and http URLs passing isMedia to the native download. Other URLs return false so the page's
     * own handling continues. The script hooks window.open, anchor click, navigator.share and a
     * capture-phase document click, and replaces two page download functions when present. That
     * replacement retries every 500 ms for about ten seconds, and iframes get extra allow entries
     * at 0, 1 and 3 seconds.
     */
    private String mediaSaveScriptLite() {
        // Chunk sizes keep each piece decodable alone. chunkData sends 65536 base64 characters per
        // call, a multiple of 4, so each decodes to exactly 49152 bytes. saveBlob reads
        // 262144-byte slices, each as its own data URL whose body is complete base64. lock drops a
        // repeat of the same key within five seconds. A failed blob fetch falls back to the native
        // saveLast with the page URL. navigator.share is replaced and canShare always reports
        // true, so shared URLs or files are saved rather than shared.
        return "try{" +
                "if(!window.__shensuLiteSave){window.__shensuLiteSave=1;" +
                "function B(){return window.ShensuMedia;}" +
                "function abs(u){try{return new URL(String(u||''),location.href).href;}catch(e){return String(u||'');}}" +
                "function isVideoName(n){var x=String(n||'').toLowerCase();return x.indexOf('.mp4')>=0||x.indexOf('.webm')>=0||x.indexOf('.mov')>=0||x.indexOf('.m4v')>=0||x.indexOf('.3gp')>=0;}" +
                "function isMedia(u){var x=String(u||'').toLowerCase();return isVideoName(x)||x.indexOf('cdn')>=0||x.indexOf('/download/')>=0||x.indexOf('/vg/')>=0||x.indexOf('/vg/api/video-gen/')>=0||x.indexOf('/api/video-gen/')>=0||x.indexOf('proxy-download')>=0||x.indexOf('/temp_videos/')>=0||x.indexOf('/generated_videos/')>=0||x.indexOf('/lipsync_videos/')>=0||x.indexOf('/edited_videos/')>=0;}" +
                "function fname(u,n,m){try{if(n&&String(n).trim())return String(n).trim();var p=decodeURIComponent(String(u||'').split('?')[0]).split('/').pop();if(p)return p;}catch(e){}return 'shensu_'+Date.now()+((String(m||'').indexOf('image/')===0)?'.png':'.mp4');}" +
                "function markTap(){try{B().markDownloadTap();}catch(e){}}" +
                "function lock(k){window.__shensuLiteSaving=window.__shensuLiteSaving||{};var now=Date.now();if(window.__shensuLiteSaving[k]&&now-window.__shensuLiteSaving[k]<5000)return false;window.__shensuLiteSaving[k]=now;return true;}" +
                "function chunkData(data,mime,name,key){try{var p=data.indexOf(',');if(p>=0)data=data.substring(p+1);mime=mime||'video/mp4';name=fname('',name,mime);key=key||name+Date.now();if(!lock(key))return true;var id='h'+Math.abs(key.split('').reduce(function(a,c){return ((a<<5)-a+c.charCodeAt(0))|0;},0));var step=65536;B().beginSave(id,mime,name);for(var i=0;i<data.length;i+=step){B().appendSaveChunk(id,data.substring(i,i+step));}B().finishSave(id);return true;}catch(e){try{B().toast('\\u4fdd\\u5b58\\u5931\\u8d25');}catch(x){}return false;}}" +
                "function saveBlobUrl(u,mime,name){try{if(!lock('blob:'+u))return true;fetch(u).then(function(r){return r.blob();}).then(function(bl){saveBlob(bl,mime||bl.type,name);}).catch(function(){try{B().saveLast(location.href);}catch(e){}});return true;}catch(e){return false;}}" +
                "function saveBlob(bl,mime,name){try{mime=mime||bl.type||'video/mp4';name=fname('',name||bl.name,mime);var id='b'+Date.now();var off=0,step=262144;B().beginSave(id,mime,name);function next(){if(off>=bl.size){B().finishSave(id);return;}var part=bl.slice(off,Math.min(off+step,bl.size));var fr=new FileReader();fr.onload=function(){try{var s=String(fr.result||''),p=s.indexOf(',');B().appendSaveChunk(id,p>=0?s.substring(p+1):s);off+=step;setTimeout(next,0);}catch(e){try{B().toast('\\u4fdd\\u5b58\\u5931\\u8d25');}catch(x){}}};fr.onerror=function(){try{B().toast('\\u4fdd\\u5b58\\u5931\\u8d25');}catch(x){}};fr.readAsDataURL(part);}next();return true;}catch(e){return false;}}" +
                "function saveUrl(u,n,m){try{u=abs(u);if(!u)return false;markTap();if(u.indexOf('blob:')===0)return saveBlobUrl(u,m||'video/mp4',n);if(u.indexOf('data:')===0)return chunkData(u,m||'video/mp4',n,u.substring(0,96));if(!isMedia(u))return false;if(!lock(u))return true;B().download(u,m||'video/mp4',fname(u,n,m),location.href);return true;}catch(e){try{B().toast('\\u4fdd\\u5b58\\u5931\\u8d25');}catch(x){}return false;}}" +
                "window.nativeSaveVideo=function(u,n){return saveUrl(u,n||'shensu_video.mp4','video/mp4');};" +
                "window.__shensuSmart=function(u,n){return saveUrl(u,n||'shensu_video.mp4','video/mp4');};" +
                "function patchFns(){try{if(typeof window.smartDownloadVideo==='function'&&window.smartDownloadVideo!==window.__shensuSmart)window.smartDownloadVideo=window.__shensuSmart;}catch(e){}try{if(typeof window.h5PipelineHistoryDownload==='function'&&window.h5PipelineHistoryDownload!==window.__shensuSmart)window.h5PipelineHistoryDownload=window.__shensuSmart;}catch(e){}}" +
                "patchFns();var pn=0,pt=setInterval(function(){patchFns();if(++pn>20)clearInterval(pt);},500);" +
                "try{var oldOpen=window.open;if(oldOpen&&!window.__shensuOpenHookLite){window.__shensuOpenHookLite=1;window.open=function(u){try{if(u&&(isMedia(u)||String(u).indexOf('blob:')===0||String(u).indexOf('data:')===0)){saveUrl(String(u),'shensu_video.mp4','video/mp4');return null;}}catch(e){}return oldOpen.apply(window,arguments);};}}catch(e){}" +
                "try{if(window.HTMLAnchorElement&&!window.__shensuAnchorHookLite){window.__shensuAnchorHookLite=1;var oldClick=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){var h=this.href||this.getAttribute('href')||'',dn=this.download||'';if(h&&(isMedia(h)||String(h).indexOf('blob:')===0&&isVideoName(dn)||isVideoName(dn))){if(saveUrl(h,dn||'shensu_video.mp4','video/mp4'))return;}return oldClick.apply(this,arguments);};}}catch(e){}" +
                "try{var oldShare=navigator.share?navigator.share.bind(navigator):null;var share=function(data){try{if(data){if(data.url&&saveUrl(data.url,data.title||'shensu_video.mp4','video/mp4'))return Promise.resolve();if(data.files&&data.files.length){markTap();saveBlob(data.files[0],data.files[0].type||'video/mp4',data.files[0].name||'shensu_video.mp4');return Promise.resolve();}}}catch(e){}return oldShare?oldShare(data):Promise.resolve();};try{Object.defineProperty(navigator,'share',{value:share,configurable:true});}catch(e){navigator.share=share;}try{Object.defineProperty(navigator,'canShare',{value:function(){return true;},configurable:true});}catch(e){}}catch(e){}" +
                "document.addEventListener('click',function(ev){try{var a=ev.target&&ev.target.closest&&ev.target.closest('a[href]');if(!a)return;var h=a.href||a.getAttribute('href')||'';if(isMedia(h)||String(h).indexOf('blob:')===0){ev.preventDefault();ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();saveUrl(h,a.download||'shensu_video.mp4','video/mp4');return false;}}catch(e){}},true);" +
                "function allowFrames(){try{[].slice.call(document.querySelectorAll('iframe')).forEach(function(f){var a=f.getAttribute('allow')||'';['web-share','clipboard-write','camera','microphone','autoplay','encrypted-media'].forEach(function(x){if(a.indexOf(x)<0)a+=(a?'; ':'')+x;});f.setAttribute('allow',a);});}catch(e){}}allowFrames();setTimeout(allowFrames,1000);setTimeout(allowFrames,3000);" +
                "}}catch(e){console.error('[ShensuApp] lite save patch failed '+e);}";
    }

    private String mediaSaveScript() {
        return "try{" +
                "if(!window.__shensuMediaInstallerV3){window.__shensuMediaInstallerV3=1;" +
                "function addAllow(d){try{[].slice.call(d.querySelectorAll('iframe')).forEach(function(f){try{var a=f.getAttribute('allow')||'';['web-share','clipboard-write','camera','microphone'].forEach(function(x){if(a.indexOf(x)<0)a+=(a?'; ':'')+x;});f.setAttribute('allow',a);if(f.contentWindow&&f.contentWindow.document)addAllow(f.contentWindow.document);}catch(e){}});}catch(e){}}" +
                "function install(w){try{if(!w||w.__shensuMediaSaveV3)return;var d=w.document;if(!d)return;w.__shensuMediaSaveV3=1;" +
                "var B=function(){return w.ShensuMedia||window.ShensuMedia;};" +
                "function abs(u){try{return new w.URL(String(u||''),w.location.href).href;}catch(e){return String(u||'');}}" +
                "function maybeUrl(u,m){u=String(u||'');var x=u.toLowerCase(),mm=String(m||'').toLowerCase();var urlish=x.indexOf('http://')===0||x.indexOf('https://')===0||x.charAt(0)==='/'||x.indexOf('./')===0||x.indexOf('../')===0;return u&&u.indexOf('blob:')!==0&&u.indexOf('data:')!==0&&((urlish&&(mm.indexOf('video')>=0||mm.indexOf('image')>=0))||x.indexOf('.mp4')>=0||x.indexOf('.webm')>=0||x.indexOf('.mov')>=0||x.indexOf('.m4v')>=0||x.indexOf('/vg/')>=0||x.indexOf('lipsync')>=0||x.indexOf('download')>=0||x.indexOf('cdn')>=0);}" +
                "function fname(u,n,m){try{if(n&&String(n).trim())return String(n).trim();var p=decodeURIComponent(String(u||'').split('?')[0]).split('/').pop();if(p)return p;}catch(e){}return 'shensu_'+Date.now()+((String(m||'').indexOf('image/')===0)?'.png':'.mp4');}" +
                "function remember(u,m,n){try{if(maybeUrl(u,m))B().remember(abs(u),m||'video/mp4',n||'');}catch(e){}}" +
                "function text(e){return ((e&&((e.innerText||e.textContent||'')+' '+(e.getAttribute&&((e.getAttribute('aria-label')||'')+' '+(e.getAttribute('title')||''))||'')+' '+(e.className||'')+' '+(e.id||'')))||'').toLowerCase();}" +
                "function isHit(t){if(!t||t.length>260)return false;return t.indexOf('\\u4e0b\\u8f7d\\u89c6\\u9891')>=0||t.indexOf('\\u76f4\\u63a5\\u4e0b\\u8f7d')>=0||t.indexOf('\\u4fdd\\u5b58')>=0||t.indexOf('\\u76f8\\u518c')>=0||t.indexOf('\\u6d4f\\u89c8\\u5668')>=0||t.indexOf('download video')>=0||t.indexOf('download')>=0||t.indexOf('browser')>=0||t.indexOf('save')>=0||t.indexOf('cdn')>=0;}" +
                "function isMediaJump(e){for(var i=0,n=e;n&&i<10;i++,n=n.parentElement){var t=text(n);var c=String((n.className||'')+' '+(n.id||'')+' '+((n.getAttribute&&n.getAttribute('href'))||'')).toLowerCase();var hit=isHit(t)||c.indexOf('download')>=0||c.indexOf('browser')>=0||c.indexOf('save')>=0||c.indexOf('/vg/')>=0||c.indexOf('lipsync')>=0||c.indexOf('.mp4')>=0||c.indexOf('.webm')>=0;if(t.indexOf('\\u5220\\u9664')>=0||t.indexOf('\\u6e05\\u7a7a')>=0||t.indexOf('\\u91cd\\u65b0\\u5408\\u6210')>=0||t.indexOf('\\u4ece\\u670d\\u52a1\\u5668\\u540c\\u6b65')>=0)return false;if(hit)return n;}return null;}" +
                "function markTap(){try{B().markDownloadTap();}catch(e){}}" +
                "function prepVideos(){try{[].slice.call(d.querySelectorAll('video')).forEach(function(v){try{v.setAttribute('controlsList','nodownload noremoteplayback');var s=v.currentSrc||v.src||(v.querySelector('source')&&v.querySelector('source').src);if(s)remember(s,'video/mp4','');}catch(e){}});}catch(e){}}" +
                "try{var of=w.fetch;if(of&&!w.__shensuFetchHook){w.__shensuFetchHook=1;w.fetch=function(i,o){var u=typeof i==='string'?i:(i&&i.url)||'';return of.apply(this,arguments).then(function(r){try{var ct=(r.headers&&r.headers.get('content-type'))||'';if((ct&&ct.toLowerCase().indexOf('video')>=0)||maybeUrl(u,ct))remember(r.url||u,ct,'');}catch(e){}return r;});};}}catch(e){}" +
                "try{var xo=w.XMLHttpRequest&&w.XMLHttpRequest.prototype.open;if(xo&&!w.__shensuXhrHook){w.__shensuXhrHook=1;w.XMLHttpRequest.prototype.open=function(m,u){this.__shensuUrl=u;return xo.apply(this,arguments);};var xs=w.XMLHttpRequest.prototype.send;w.XMLHttpRequest.prototype.send=function(){this.addEventListener('load',function(){try{var ct=this.getResponseHeader('content-type')||'';if(ct.toLowerCase().indexOf('video')>=0||maybeUrl(this.__shensuUrl,ct))remember(this.responseURL||this.__shensuUrl,ct,'');}catch(e){}});return xs.apply(this,arguments);};}}catch(e){}" +
                "function root(e){for(var n=e,i=0;n&&i<12;i++,n=n.parentElement){if(n.querySelector&&n.querySelector('video,canvas,img,a[href],[data-url],[data-src]'))return n;}return d;}" +
                "function attrUrls(el){var out=[];try{if(!el||!el.attributes)return out;for(var i=0;i<el.attributes.length;i++){var v=el.attributes[i].value;if(maybeUrl(v,''))out.push(v);}}catch(e){}return out;}" +
                "function fromText(r){try{var body=(r.innerText||'')+'\\n'+((d.body&&d.body.innerText)||'')+'\\n'+(d.documentElement&&d.documentElement.innerHTML||'');var ms=body.match(/(https?:\\/\\/[^\\s\"'<>]+\\.(?:mp4|webm|mov|m4v)[^\\s\"'<>]*|\\/[A-Za-z0-9_\\-\\/\\.]+\\.(?:mp4|webm|mov|m4v)[^\\s\"'<>]*)/g)||[];if(ms.length)return ms[ms.length-1];}catch(e){}return '';}" +
                "function fromPerf(){try{var ps=w.performance&&w.performance.getEntriesByType&&w.performance.getEntriesByType('resource')||[];for(var i=ps.length-1;i>=0;i--){var u=ps[i].name;if(maybeUrl(u,''))return u;}}catch(e){}return '';}" +
                "function scanStores(){var out=[];try{['localStorage','sessionStorage'].forEach(function(k){var st=w[k];if(!st)return;for(var i=0;i<st.length;i++){var v=st.getItem(st.key(i))||'';var ms=v.match(/(https?:\\/\\/[^\\s\"'<>]+\\.(?:mp4|webm|mov|m4v)[^\\s\"'<>]*|\\/[A-Za-z0-9_\\-\\/\\.]+\\.(?:mp4|webm|mov|m4v)[^\\s\"'<>]*)/g)||[];out=out.concat(ms);}});}catch(e){}return out.length?out[out.length-1]:'';}" +
                "function media(e){var r=root(e),i,u,vs=[].slice.call(r.querySelectorAll?r.querySelectorAll('video'):[]).concat([].slice.call(d.querySelectorAll('video')));vs.sort(function(a,b){return ((b.videoWidth||0)*(b.videoHeight||0))-((a.videoWidth||0)*(a.videoHeight||0));});for(i=0;i<vs.length;i++){var v=vs[i],s=v.currentSrc||v.src||(v.querySelector('source')&&v.querySelector('source').src);if(s&&String(s).indexOf('blob:')===0)return {src:s,mime:'video/mp4',name:'shensu_'+Date.now()+'.mp4'};if(maybeUrl(s,'video/mp4')){remember(s,'video/mp4','');return {src:s,mime:'video/mp4',name:'shensu_'+Date.now()+'.mp4'};}}var nodes=[].slice.call(r.querySelectorAll?r.querySelectorAll('a,source,video,[data-url],[data-src],[data-download-url],[data-href]'):[]).concat([].slice.call(d.querySelectorAll('a[href*=mp4],a[href*=video],a[href*=media],a[href*=download],source[src],[data-url],[data-src]')));for(i=0;i<nodes.length;i++){var a=nodes[i],urls=attrUrls(a);for(var j=0;j<urls.length;j++){u=urls[j];if(maybeUrl(u,'video/mp4')){remember(u,'video/mp4','');return {src:u,mime:'video/mp4',name:a.download||'shensu_'+Date.now()+'.mp4'};}}u=a.href||a.src||a.getAttribute&&((a.getAttribute('data-url')||a.getAttribute('data-src')||a.getAttribute('data-download-url')||a.getAttribute('data-href')));if(maybeUrl(u,'video/mp4')){remember(u,'video/mp4','');return {src:u,mime:'video/mp4',name:a.download||'shensu_'+Date.now()+'.mp4'};}}u=fromText(r)||scanStores()||fromPerf();if(maybeUrl(u,'video/mp4'))return {src:u,mime:'video/mp4',name:'shensu_'+Date.now()+'.mp4'};var c=r.querySelector&&r.querySelector('canvas');if(c){try{return {src:c.toDataURL('image/png'),mime:'image/png',name:'shensu_'+Date.now()+'.png'};}catch(x){}}return null;}" +
                "function hashKey(s){s=String(s||'media');var h=0;for(var i=0;i<s.length;i++){h=((h<<5)-h+s.charCodeAt(i))|0;}return 'm'+Math.abs(h);}" +
                "function lock(k){w.__shensuSavingMap=w.__shensuSavingMap||{};var now=Date.now();if(w.__shensuSavingMap[k]&&now-w.__shensuSavingMap[k]<30000){try{B().toast('\\u6b63\\u5728\\u4fdd\\u5b58\\uff0c\\u8bf7\\u52ff\\u91cd\\u590d\\u70b9\\u51fb');}catch(e){}return false;}w.__shensuSavingMap[k]=now;return true;}" +
                "function unlock(k){try{if(w.__shensuSavingMap)delete w.__shensuSavingMap[k];}catch(e){}}" +
                "function chunk(data,mime,name,key){var p=data.indexOf(',');if(p>=0){var h=data.substring(5,p);if(h.indexOf('/')>0)mime=h.split(';')[0];data=data.substring(p+1);}if(!mime)mime='video/mp4';if(!name)name='shensu_'+Date.now()+(mime.indexOf('image/')===0?'.png':'.mp4');key=key||name||('data_'+data.length);if(!lock(key))return;var id=hashKey(key);var step=65536;try{B().beginSave(id,mime,name);for(var i=0;i<data.length;i+=step){B().appendSaveChunk(id,data.substring(i,i+step));}B().finishSave(id);}finally{unlock(key);}}" +
                "function saveBlob(u,mime,name){var key='blob:'+u;if(!lock(key))return;w.fetch(u).then(function(r){return r.blob();}).then(function(b){mime=mime||b.type||'video/mp4';name=name||('shensu_'+Date.now()+(mime.indexOf('image/')===0?'.png':'.mp4'));var id=hashKey(key+':'+b.size);var off=0,step=262144;B().beginSave(id,mime,name);function next(){if(off>=b.size){try{B().finishSave(id);}finally{unlock(key);}return;}var part=b.slice(off,Math.min(off+step,b.size));var fr=new w.FileReader();fr.onload=function(){try{var data=String(fr.result||'');var p=data.indexOf(',');B().appendSaveChunk(id,p>=0?data.substring(p+1):data);}catch(e){unlock(key);return;}off+=step;setTimeout(next,0);};fr.onerror=function(){unlock(key);};fr.readAsDataURL(part);}next();}).catch(function(){unlock(key);try{B().saveLast(w.location.href);}catch(e){}});}" +
                "function saveFile(f){try{var fr=new w.FileReader();fr.onload=function(){chunk(String(fr.result||''),f.type||'video/mp4',f.name||'shensu_'+Date.now()+'.mp4','file:'+Date.now());};fr.readAsDataURL(f);}catch(e){}}" +
                "function save(m){if(!m||!m.src){var lk='last:'+w.location.href;if(!lock(lk))return;try{B().saveLast(w.location.href);}finally{setTimeout(function(){unlock(lk);},4000);}return;}if(m.src.indexOf('data:')===0){chunk(m.src,m.mime,m.name,m.src.substring(0,128));return;}if(m.src.indexOf('blob:')===0){saveBlob(m.src,m.mime,m.name);return;}var u=abs(m.src);if(!maybeUrl(u,m.mime)){try{B().saveLast(w.location.href);}catch(e){}return;}if(!lock(u))return;try{B().download(u,m.mime||'video/mp4',fname(u,m.name,m.mime),w.location.href);}finally{setTimeout(function(){unlock(u);},4000);}}" +
                "function nativeSave(u,n,b){markTap();save({src:u||((media(b)||{}).src),mime:'video/mp4',name:n||''});return true;}" +
                "w.__shensu_nativeSaveVideo=function(u,n){return nativeSave(u,n,null);};" +
                "w.__shensu_h5pl_wrapper=function(u,n,b){return nativeSave(u,n,b);};" +
                "w.__shensu_smart_wrapper=function(u,n,b){return nativeSave(u,n,b);};" +
                "function patchFns(){try{w.nativeSaveVideo=w.__shensu_nativeSaveVideo;}catch(e){}try{if(typeof w.h5PipelineHistoryDownload==='function'&&w.h5PipelineHistoryDownload!==w.__shensu_h5pl_wrapper)w.h5PipelineHistoryDownload=w.__shensu_h5pl_wrapper;}catch(e){}try{if(typeof w.smartDownloadVideo==='function'&&w.smartDownloadVideo!==w.__shensu_smart_wrapper)w.smartDownloadVideo=w.__shensu_smart_wrapper;}catch(e){}}" +
                "function handler(ev){var b=isMediaJump(ev.target);if(!b)return;prepVideos();var now=Date.now();if(w.__shensuLastMediaJump&&now-w.__shensuLastMediaJump<900){ev.preventDefault();ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();return false;}w.__shensuLastMediaJump=now;markTap();ev.preventDefault();ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();save(media(b||ev.target));return false;}" +
                "try{var wo=w.open;if(wo&&!w.__shensuOpenHook){w.__shensuOpenHook=1;w.open=function(u){try{if(u&&(maybeUrl(u,'video/mp4')||String(u).indexOf('blob:')===0)){markTap();save({src:String(u),mime:'video/mp4',name:'shensu_'+Date.now()+'.mp4'});return null;}}catch(e){}return wo.apply(w,arguments);};}}catch(e){}" +
                "try{if(w.HTMLAnchorElement&&!w.__shensuAnchorHook){w.__shensuAnchorHook=1;var ac=w.HTMLAnchorElement.prototype.click;w.HTMLAnchorElement.prototype.click=function(){var h=this.href||this.getAttribute('href')||'';if(isHit(text(this))||maybeUrl(h,'')||String(h).indexOf('blob:')===0){markTap();save(media(this)||{src:h,mime:'video/mp4',name:this.download||''});return;}return ac.apply(this,arguments);};}}catch(e){}" +
                "try{var origShare=w.navigator&&w.navigator.share?w.navigator.share.bind(w.navigator):null;var sh=function(data){try{if(data){if(data.url&&maybeUrl(data.url,'')){markTap();save({src:data.url,mime:'video/mp4',name:data.title||''});return Promise.resolve();}if(data.files&&data.files.length){markTap();saveFile(data.files[0]);return Promise.resolve();}}}catch(e){}return origShare?origShare(data):Promise.resolve();};try{Object.defineProperty(w.navigator,'share',{value:sh,configurable:true});}catch(e){w.navigator.share=sh;}try{Object.defineProperty(w.navigator,'canShare',{value:function(){return true;},configurable:true});}catch(e){}}catch(e){}" +
                "function wire(){patchFns();prepVideos();try{[].slice.call(d.querySelectorAll('button,a,[role=button],input[type=button],input[type=submit],.btn,.button,[onclick],div,span')).forEach(function(x){var b=isMediaJump(x);if(!b)return;try{x.disabled=false;x.removeAttribute('disabled');x.removeAttribute('aria-disabled');x.style.pointerEvents='auto';x.style.cursor='pointer';if(x.tagName&&x.tagName.toLowerCase()==='a'){x.removeAttribute('download');x.removeAttribute('target');}}catch(e){}if(x.__shensuForceSave)return;x.__shensuForceSave=1;x.addEventListener('click',handler,true);x.addEventListener('touchstart',handler,true);x.addEventListener('touchend',handler,true);x.addEventListener('pointerdown',handler,true);x.addEventListener('pointerup',handler,true);});}catch(e){}}" +
                "d.addEventListener('click',handler,true);d.addEventListener('touchstart',handler,true);d.addEventListener('touchend',handler,true);d.addEventListener('pointerdown',handler,true);d.addEventListener('pointerup',handler,true);wire();w.setInterval(wire,900);try{new w.MutationObserver(wire).observe(d.documentElement,{childList:true,subtree:true,attributes:true});}catch(e){}" +
                "}catch(e){}}" +
                "function installAll(){try{addAllow(document);install(window);[].slice.call(document.querySelectorAll('iframe')).forEach(function(f){try{install(f.contentWindow);if(f.contentWindow&&f.contentWindow.document)addAllow(f.contentWindow.document);[].slice.call(f.contentWindow.document.querySelectorAll('iframe')).forEach(function(ff){try{install(ff.contentWindow);}catch(e){}});}catch(e){}});}catch(e){}}installAll();setInterval(installAll,1000);}}catch(e){console.error('[ShensuApp] media installer failed '+e);}";
                }

    /**
     * Injects the save script after each load, diverts media navigations and non-web schemes, and
     * records media request URLs for saveLast.
     */
    private final class ShellWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every page finish, including repeats for one document, which the script's
            // own window flag absorbs.
            view.evaluateJavascript(injectedScript(), null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // WebView calls this overload on newer platforms and the string overload on older
            // ones. Both route to handleUrl.
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only observes requests: a media-looking URL, or one whose Accept header mentions
            // video, becomes the remembered media. WebView calls this off the UI thread.
            String url = request.getUrl().toString();
            Map<String, String> headers = request.getRequestHeaders();
            String accept = headers == null ? "" : headers.get("Accept");
            if (looksLikeMediaUrl(url) || (accept != null && accept.toLowerCase(Locale.US).contains("video"))) {
                rememberMediaUrl(url, "", "");
            }
            // Returning the default result lets WebView load the request normally, so remembering
            // never changes what the page receives.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the loss was handled, so the app process is not
            // killed. The dead view cannot be reused, so a new one is built, configured and
            // pointed at the start page; history and page state are lost. didCrash exists only
            // from Android 8.
            Log.e(TAG, "WebView renderer gone. didCrash=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()));
            if (webView != null) {
                try {
                    webView.destroy();
                } catch (Exception ignored) {
                }
            }
            // The field is replaced before configureWebView runs, because the download listener
            // and bridge read webView for the current page URL.
            webView = new WebView(MainActivity.this);
            webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            configureWebView(webView);
            setContentView(webView);
            webView.loadUrl(START_URL);
            return true;
        }

        /**
         * Returns true to stop WebView from loading. http(s) URLs load normally unless they look
         * like a media save. Other schemes, such as tel: or mailto:, go to an external app. True
         * is returned even when no app can handle them, so WebView never tries to display a scheme
         * it cannot show.
         */
        private boolean handleUrl(Uri uri) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String url = uri.toString();
                if (shouldSaveInsteadOfNavigate(url)) {
                    // The WebView's suffixed agent is passed because intercepted navigations carry
                    // no agent of their own.
                    startGalleryDownload(url, defaultUserAgent, "", resolveMimeType(url, ""));
                    return true;
                }
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ignored) {
                return true;
            }
        }
    }

    private final class ShellWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            Log.d(TAG, consoleMessage.message() + " @" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // WebView expects each callback to be answered once, so an unanswered earlier one is
            // answered with null before being replaced.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = filePathCallback;
            Intent intent = createFileChooserIntent(fileChooserParams);
            try {
                startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                return true;
            } catch (ActivityNotFoundException e) {
                fileChooserCallback = null;
                return false;
            }
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Runs on the UI thread because it sets the pending-request field and may show a
            // permission dialog. Requests whose Android permissions are held are granted at once;
            // others wait for REQUEST_WEB_PERMISSIONS, and a newer request replaces a held one in
            // the field.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Web permission request: " + Arrays.toString(request.getResources()) + " from " + request.getOrigin());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllWebPermissions(request.getResources())) {
                        webPermissionRequest = request;
                        // Only the mapped permissions are requested, for example just RECORD_AUDIO
                        // for a microphone-only request.
                        requestPermissions(getAndroidPermissionsForWebResources(request.getResources()), REQUEST_WEB_PERMISSIONS);
                        return;
                    }
                    request.grant(request.getResources());
                    Log.d(TAG, "Web permission granted immediately.");
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Cleared only when the cancelled request is the held one, so a newer pending request
            // is not lost.
            if (webPermissionRequest == request) {
                webPermissionRequest = null;
            }
            Log.d(TAG, "Web permission request canceled: " + Arrays.toString(request.getResources()));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The dialog is shown only when neither fine nor coarse location is held. With either
            // one granted, or below Android 6, the origin is allowed at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                geolocationOrigin = origin;
                geolocationCallback = callback;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQUEST_LOCATION);
                return;
            }
            // As in onRequestPermissionsResult, false means WebView does not remember the grant.
            callback.invoke(origin, true, false);
        }

        /**
         * Wraps the page's picker intent in a chooser and offers at most one capture app: photo
         * when images are accepted, otherwise video, otherwise audio. An empty accept list counts
         * as accepting everything, so it gets the photo option. Building the photo or video option
         * inserts a MediaStore row right away.
         */
        private Intent createFileChooserIntent(FileChooserParams params) {
            Intent baseIntent = params.createIntent();
            // Limits the picker to content that can be opened as a stream, which WebView needs to
            // read the chosen file.
            baseIntent.addCategory(Intent.CATEGORY_OPENABLE);
            List<Intent> initialIntents = new ArrayList<Intent>();

            String[] acceptTypes = params.getAcceptTypes();
            if (acceptsType(acceptTypes, "image")) {
                Intent imageCapture = createImageCaptureIntent();
                if (imageCapture != null) {
                    initialIntents.add(imageCapture);
                }
            } else if (acceptsType(acceptTypes, "video")) {
                Intent videoCapture = createVideoCaptureIntent();
                if (videoCapture != null) {
                    initialIntents.add(videoCapture);
                }
            } else if (acceptsType(acceptTypes, "audio")) {
                Intent audioCapture = createAudioCaptureIntent();
                if (audioCapture != null) {
                    initialIntents.add(audioCapture);
                }
            }

            Intent chooser = Intent.createChooser(baseIntent, "");
            // Capture apps appear alongside the pickers in the chooser. With an empty list, only
            // the page's picker intent is offered.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
            return chooser;
        }

        private boolean acceptsType(String[] acceptTypes, String mediaType) {
            if (acceptTypes == null || acceptTypes.length == 0) {
                return true;
            }
            for (String acceptType : acceptTypes) {
                if (acceptType == null || acceptType.length() == 0 || "*/*".equals(acceptType)) {
                    return true;
                }
                if (acceptType.toLowerCase(Locale.US).startsWith(mediaType + "/")) {
                    return true;
                }
            }
            return false;
        }

        private Intent createImageCaptureIntent() {
            Uri uri = createCaptureUri("image/jpeg", true);
            if (uri == null) {
                return null;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write to the MediaStore row this app owns.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }

        private Intent createVideoCaptureIntent() {
            Uri uri = createCaptureUri("video/mp4", false);
            if (uri == null) {
                return null;
            }
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }

        private Intent createAudioCaptureIntent() {
            // No output uri is given, so the recorder's result comes back through getData, and
            // cameraCaptureUri stays as set by any earlier capture option.
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }

        /**
         * Inserts a row now so the camera app has a target, and keeps it in cameraCaptureUri for
         * onActivityResult to return or delete. The display name has no extension, and the
         * relative path is set only on Android 10 and up. A null insert result means no capture
         * option is offered.
         */
        private Uri createCaptureUri(String mimeType, boolean image) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "shensu_" + System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, image ? "Pictures/Shensu" : "Movies/Shensu");
            }
            Uri collection = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cameraCaptureUri = getContentResolver().insert(collection, values);
            return cameraCaptureUri;
        }
    }
}
