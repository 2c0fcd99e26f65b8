package tech.obbevel.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView que entrega primeiro a pagina a acao do IME (performEditorAction,
 * Enter e "\n"). Se a pagina nao cuidar, a acao segue para a conexao original.
 */
public class WebViewTeclado extends CapacitorWebView {

  public WebViewTeclado(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection base = super.onCreateInputConnection(outAttrs);
    // Without a base connection there is nothing to wrap.
    if (base == null) return null;
    return new InputConnectionWrapper(base, false) {
      @Override
      public boolean performEditorAction(int actionCode) {
        // O repasse volta para a thread de origem.
        Looper origem = Looper.myLooper();
        // Handler needs a Looper. On a thread without one, the action goes straight to the
        // original connection.
        if (origem == null) return super.performEditorAction(actionCode);
        Handler volta = new Handler(origem);
        // evaluateJavascript roda na thread da UI.
        post(
            () ->
                evaluateJavascript(
                    AcaoTeclado.script(actionCode),
                    resultado -> {
                      if (!AcaoTeclado.telaCuidou(resultado)) {
                        // The fallback runs on the thread that received the action, not on the UI
                        // thread.
                        volta.post(() -> base.performEditorAction(actionCode));
                      }
                    }));
        // Reported as handled before the page answers. The real outcome is only known in the
        // callback.
        return true;
      }

      @Override
      public boolean sendKeyEvent(KeyEvent e) {
        if (e != null && AcaoTeclado.ehEnter(e.getKeyCode())) {
          // Só o DOWN decide; o par DOWN/UP é repassado junto se a pagina nao cuidar.
          if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
          Looper origem = Looper.myLooper();
          if (origem == null) return super.sendKeyEvent(e);
          Handler volta = new Handler(origem);
          post(
              () ->
                  evaluateJavascript(
                      AcaoTeclado.script(EditorInfo.IME_NULL),
                      resultado -> {
                        if (!AcaoTeclado.telaCuidou(resultado)) {
                          volta.post(
                              () -> {
                                // The original DOWN is resent, followed by an UP derived from it.
                                base.sendKeyEvent(e);
                                base.sendKeyEvent(KeyEvent.changeAction(e, KeyEvent.ACTION_UP));
                              });
                        }
                      }));
          return true;
        }
        return super.sendKeyEvent(e);
      }

      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        // "\n" sozinho e tratado como acao do editor.
        if (text != null && "\n".contentEquals(text)) {
          // This goes through this wrapper's performEditorAction, so the page also gets the first
          // chance at "\n".
          return performEditorAction(EditorInfo.IME_NULL);
        }
        return super.commitText(text, newCursorPosition);
      }
    };
  }
}
