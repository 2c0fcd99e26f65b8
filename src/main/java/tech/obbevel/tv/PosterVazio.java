/*
 * Replaces the WebView's default video poster with a 1x1 bitmap, keeping the bridge's chrome
 * client behaviour through the superclass.
 */
package tech.obbevel.tv;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

final class PosterVazio extends BridgeWebChromeClient {

    PosterVazio(Bridge bridge) {
        super(bridge);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return pixel();
    }

    static Bitmap pixel() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Does nothing when there is no bridge or no WebView.
     */
    static void ligar(Bridge bridge) {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView != null) webView.setWebChromeClient(new PosterVazio(bridge));
    }
}
