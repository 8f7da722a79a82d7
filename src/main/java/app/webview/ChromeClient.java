/*
 * Decides browser permission prompts and file-chooser requests for the WebView. Location, camera
 * and microphone requests are granted only when the requesting origin has the same scheme, host
 * and port as the start_url string resource, as checked by isSiteOrigin. A file chooser request is
 * handed to the MainActivity reached through WebViewUtil's fileChooserListener. Its ValueCallback
 * is parked on that activity's filePathCallback field, and then exactly one of the activity's four
 * launchers is started, picked from the accept types and the capture flag.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixrovio.tomcom.R;
import com.ixrovio.tomcom.views.CustomCameraActivity;
import com.ixrovio.tomcom.views.MainActivity;
import com.ixrovio.tomcom.views.VoiceRecorderActivity;
import com.ixrovio.tomcom.webview.WebViewUtil;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

public final class ChromeClient extends WebChromeClient {
    public final WebViewUtil webViewUtil;

    public ChromeClient(WebViewUtil webViewUtil) {
        this.webViewUtil = webViewUtil;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The third argument, false, means the decision is not retained, so every later prompt
        // from the same origin runs through isSiteOrigin again.
        callback.invoke(origin, isSiteOrigin(Uri.parse(origin)), false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // All requested resources are granted together or the whole request is denied; there is no
        // per-resource choice.
        if (isSiteOrigin(request.getOrigin())) request.grant(request.getResources()); else request.deny();
    }

    /** Only the app's own site (start_url's scheme, host and port) gets location, camera and microphone. */
    private boolean isSiteOrigin(Uri origin) {
        Uri site = Uri.parse(this.webViewUtil.context.getString(R.string.start_url));
        return origin != null && site.getScheme().equals(origin.getScheme()) && site.getHost().equals(origin.getHost()) && site.getPort() == origin.getPort();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // With no listener registered, the request falls through to the default WebChromeClient
        // behaviour in the else branch.
        FileChooserListener chooserListener = this.webViewUtil.fileChooserListener;
        if (chooserListener != null) {
            // The listener is cast straight to MainActivity, so any other listener type throws
            // ClassCastException here.
            MainActivity mainActivity = (MainActivity) chooserListener;
            // A callback still pending from an earlier chooser is answered with null, which
            // cancels that file input before the new callback replaces it.
            if (mainActivity.filePathCallback != null) {
                mainActivity.filePathCallback.onReceiveValue(null);
                mainActivity.filePathCallback = null;
            }
            mainActivity.filePathCallback = filePathCallback;

            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String acceptType = (acceptTypes != null && acceptTypes.length > 0 && acceptTypes[0] != null) ? acceptTypes[0] : "";

            // Any accept type containing "video" counts, wherever it appears in the list.
            boolean isVideoRequested = false;
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type != null && type.contains("video")) {
                        isVideoRequested = true;
                        break;
                    }
                }
            }

            // Order of precedence: audio first, then capture, then the media or document pickers.
            if (acceptType.contains("audio")) {
                Intent intent = new Intent(mainActivity, VoiceRecorderActivity.class);
                mainActivity.voiceRecorderLauncher.launch(intent);
            } else if (fileChooserParams.isCaptureEnabled()) {
                Intent intent = new Intent(mainActivity, CustomCameraActivity.class);
                intent.putExtra("isVideoRestricted", !isVideoRequested);
                mainActivity.cameraLauncher.launch(intent);
            } else {
                boolean hasImageOrVideo = false;
                if (acceptTypes != null) {
                    for (String type : acceptTypes) {
                        if (type != null && (type.contains("image") || type.contains("video"))) {
                            hasImageOrVideo = true;
                            break;
                        }
                    }
                }

                if (hasImageOrVideo) {
                    PickVisualMediaRequest.Builder pickerBuilder = new PickVisualMediaRequest.Builder();
                    if (isVideoRequested) {
                        pickerBuilder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
                    } else {
                        pickerBuilder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
                    }
                    mainActivity.mediaPickerLauncher.launch(pickerBuilder.build());
                } else {
                    mainActivity.documentLauncher.launch(new String[]{"*/*"});
                }
            }
            // Returning true tells the WebView that the app now answers filePathCallback.
            return true;
        } else {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }
}
