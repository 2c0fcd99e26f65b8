/*
 * Capacitor plugin "BtApp" that lets the web layer close the activity, show the system keyboard
 * and fetch license texts from assets. On load it also registers the JavaScript interface
 * "BtReinicio" on the bridge WebView, which reads Reinicio.anterior as JSON and can clear it.
 */
package tech.obbevel.tv;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BtApp")
public class BtAppPlugin extends Plugin {
    @Override
    public void load() {
        WebView webView = getBridge().getWebView();
        // The interface is registered only when the bridge already has a WebView; otherwise the
        // page has no BtReinicio object.
        if (webView != null) webView.addJavascriptInterface(new PonteReinicio(), "BtReinicio");
    }

    @PluginMethod
    public void sair(PluginCall call) {
        // Resolving first lets the JS promise settle before the activity closes; finish() is
        // posted to the UI thread.
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().finish());
    }

    /**
     * Abre o teclado do sistema para o WebView; tenta de novo após cada espera de TECLADO_ESPERAS_MS,
     * dando foco ao WebView antes se preciso.
     */
    @PluginMethod
    public void teclado(PluginCall call) {
        call.resolve();
        WebView webView = getBridge().getWebView();
        if (webView == null) return;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Each delay is counted from this call, not chained, so with {120, 400} the two attempts
        // run at 120 ms and 400 ms.
        for (long espera : TECLADO_ESPERAS_MS) {
            webView.postDelayed(() -> {
                if (!webView.hasFocus()) webView.requestFocus();
                imm.showSoftInput(webView, 0);
            }, espera);
        }
    }

    static final long[] TECLADO_ESPERAS_MS = new long[]{120, 400};

    /**
     * Interface JavaScript "BtReinicio": expõe em JSON o estado do reinício anterior e permite limpá-lo.
     */
    static final class PonteReinicio {
        @JavascriptInterface public String estado() {
            Reinicio.Anterior anterior = Reinicio.anterior;
            // Returns an empty string when there is no previous restart; the current time is
            // handed to json().
            return anterior == null ? "" : anterior.json(System.currentTimeMillis()).toString();
        }
        @JavascriptInterface public void limpar() { Reinicio.limparAnterior(); }
    }

    @PluginMethod
    public void licencas(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("aviso", LicencasApp.lerAsset(getContext().getAssets(), LicencasApp.ARQ_AVISO));
            ret.put("licenca", LicencasApp.lerAsset(getContext().getAssets(), LicencasApp.ARQ_LICENCA));
            call.resolve(ret);
        } catch (Exception e) {
            // A failure reading either asset rejects the whole call with one fixed code, so no
            // partial result is returned.
            call.reject("licencas-indisponiveis");
        }
    }
}
