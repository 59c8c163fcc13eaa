/*
 * STAND-IN for the WebView engine's file chooser statics, which Robolectric doesn't have: a shadow
 * of WebChromeClient.FileChooserParams.parseResult, listed under shadows= in
 * robolectric.properties. It answers the picked file's Uri, or null when the picker was cancelled
 * or returned nothing.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
