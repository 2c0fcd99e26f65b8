/*
 * Tests how MainActivity handles input and recovery, driven through the Pagina harness: the Back
 * key asks the page through window.btvVoltar, a dead WebView renderer leads to a recreated screen,
 * BtApp sair and teclado are called from the page, and Enter and IME actions go to the page before
 * the native input connection. Each test builds a fresh Pagina, runs main-looper tasks with
 * Pagina.rodar, and answers the page-side JavaScript calls with Pagina.responder. The
 * WebViewComConexao shadow swaps the system input connection for a recording proxy, so a test can
 * see which calls fall through to it.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Jobs 2, 3, 6, 7 e 9: Voltar, queda do renderer, sair, teclado e Enter/IME para a página. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelaPrincipalTest.WebViewComConexao.class)
public class TelaPrincipalTest {

    /** A conexão de entrada do sistema anota o que recebe. */
    @Implements(WebView.class)
    public static class WebViewComConexao extends Pagina.WebViewGravada {
        /**
         * Static, so it outlives each WebView and each test; entries read "methodName arg", and a
         * test clears the list before asserting on it.
         */
        static final List<String> base = new ArrayList<>();

        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo o) {
            // The proxy answers every InputConnection method: it logs the call, then returns true
            // for boolean methods and null for all others, so the fallback always looks successful
            // to the app's wrapper.
            return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class<?>[] {InputConnection.class}, (px, m, a) -> {
                    // A call with no arguments logs an empty string, a KeyEvent logs only its
                    // action (0 for down, 1 for up), and anything else logs its first argument;
                    // for example performEditorAction(IME_NULL) logs "performEditorAction 0".
                    Object arg = a == null ? "" : a[0] instanceof KeyEvent ? ((KeyEvent) a[0]).getAction() : a[0];
                    base.add(m.getName() + " " + arg);
                    return m.getReturnType() == boolean.class ? true : null;
                });
        }
    }

    /**
     * Sends a full Back press, down then up, and runs pending looper tasks without advancing time,
     * so the app's query to the page is already out when the test answers it.
     */
    private static void voltar(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Pagina.rodar(0);
    }

    @Test
    public void voltarPerguntaAPaginaESoSaiQuandoElaNaoCuida() {
        Pagina p = new Pagina();
        voltar(p.main);
        // A string answer means the page handled Back, so the activity must keep running.
        Pagina.responder("window.btvVoltar()", "\"fiquei\"");
        assertFalse(p.main.isFinishing());
        // Página morta responde "null": o app sai.
        voltar(p.main);
        Pagina.responder("window.btvVoltar()", "null");
        assertTrue(p.main.isFinishing());
    }

    @Test
    public void rendererMortoSoltaOWebViewERecriaATela() throws Exception {
        Pagina p = new Pagina();
        // A fake crash report with didCrash true and exit priority 2; the new page later reads
        // these back as renderCrash and renderPrio.
        RenderProcessGoneDetail queda = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        };
        // Na frente: recria já.
        assertTrue(shadowOf(p.web).getWebViewClient().onRenderProcessGone(p.web, queda));
        // Recreation is posted rather than done inline, so the looper must run before the test
        // checks that the old WebView was detached and destroyed.
        Pagina.rodar(0);
        assertNull(p.web.getParent());
        assertTrue(shadowOf(p.web).wasDestroyCalled());
        // The controller now holds a new MainActivity with its own bridge WebView; the old
        // activity is destroyed.
        MainActivity nova = p.tela.get();
        assertNotSame(p.main, nova);
        assertTrue(p.main.isDestroyed());
        WebView web = nova.getBridge().getWebView();
        assertNotSame(p.web, web);
        // A página nova lê a queda em window.BtReinicio.
        JSONObject estado = new JSONObject(
            ((BtAppPlugin.PonteReinicio) shadowOf(web).getJavascriptInterface("BtReinicio")).estado());
        assertTrue(estado.getBoolean("renderCrash"));
        assertEquals(2, estado.getInt("renderPrio"));
        assertTrue(estado.getBoolean("retomar"));
        // Fora da frente: a tela só é recriada ao voltar.
        p.tela.pause();
        // While paused, a crash still detaches the WebView, but the same activity stays in place
        // until resume runs the recreation.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, queda);
        Pagina.rodar(0);
        assertNull(web.getParent());
        assertSame(nova, p.tela.get());
        p.tela.resume();
        Pagina.rodar(0);
        assertNotSame(nova, p.tela.get());
    }

    @Test
    public void sairFechaATela() throws Exception {
        Pagina p = new Pagina();
        // sair reports success at once, while finishing the activity is left to a looper task,
        // hence the rodar before the check.
        assertTrue(p.resposta(p.chamar("BtApp", "sair", "{}")).getBoolean("success"));
        Pagina.rodar(0);
        assertTrue(p.main.isFinishing());
    }

    @Test
    public void tecladoAbreParaOWebViewEmDuasTentativas() throws Exception {
        Pagina p = new Pagina();
        InputMethodManager imm = (InputMethodManager) p.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        p.resposta(p.chamar("BtApp", "teclado", "{}"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Nothing shows on the call itself; advancing 120 ms runs the first delayed attempt, which
        // shows the keyboard.
        Pagina.rodar(120);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // O foco não se vê aqui: WebView.requestFocus vai ao provedor, nulo no Robolectric.
        imm.hideSoftInputFromWindow(p.web.getWindowToken(), 0);
        // With the keyboard hidden again, a further 280 ms runs the second attempt, which shows it
        // once more.
        Pagina.rodar(280);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void enterEAcaoDoImeVaoPrimeiroParaAPagina() {
        Pagina p = new Pagina();
        // The app's connection is created first and the log is cleared afterwards, so setup calls
        // never reach the assertions.
        InputConnection ic = p.web.onCreateInputConnection(new EditorInfo());
        WebViewComConexao.base.clear();
        // performEditorAction returns true at once, and the question to the page runs on the
        // looper; an "ok" for btvTecladoAcao(2), the GO action, keeps the call away from the
        // fallback.
        assertTrue(ic.performEditorAction(EditorInfo.IME_ACTION_GO));
        Pagina.rodar(0);
        Pagina.responder("btvTecladoAcao(2)", "\"ok\"");
        assertEquals(List.of(), WebViewComConexao.base);
        // "\n" vira ação IME_NULL; a página não cuida e a conexão original recebe.
        assertTrue(ic.commitText("\n", 1));
        Pagina.rodar(0);
        // The "nativo" answer makes the app replay the action on the fallback, logged as
        // performEditorAction with action 0.
        Pagina.responder("btvTecladoAcao(0)", "\"nativo\"");
        assertEquals(List.of("performEditorAction 0"), WebViewComConexao.base);
        // Enter: só o DOWN pergunta; sem resposta "ok" o par DOWN/UP segue.
        WebViewComConexao.base.clear();
        // Both key events return true immediately; only the DOWN triggers a question, and the app
        // holds the pair until the page answers.
        assertTrue(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        Pagina.rodar(0);
        // A null answer releases the held pair in order, so the fallback logs DOWN (0) and then UP
        // (1).
        Pagina.responder("btvTecladoAcao(0)", "null");
        assertEquals(List.of("sendKeyEvent 0", "sendKeyEvent 1"), WebViewComConexao.base);
    }
}
