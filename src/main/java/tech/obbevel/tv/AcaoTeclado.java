package tech.obbevel.tv;

import android.view.KeyEvent;

/**
 * Pergunta à tela (window.btvTecladoAcao) se ela cuida de uma tecla; sem função ou com erro, a
 * resposta é 'nativo' e a tecla segue o caminho normal do WebView.
 */
final class AcaoTeclado {
    private AcaoTeclado() {}

    /**
     * The action code goes into the script as a plain number. A missing function or any thrown
     * error yields 'nativo', so the key falls back to the WebView.
     */
    static String script(int acao) {
        return "(function(){try{return typeof window.btvTecladoAcao==='function'?"
            + "String(window.btvTecladoAcao(" + acao + ")):'nativo';}catch(e){return 'nativo';}})()";
    }

    /** A tela cuidou da tecla (resultado "ok"); aspas do JSON de string JS. */
    static boolean telaCuidou(String resposta) {
        // Any other reply, including a quoted 'nativo' or null, counts as not handled.
        return "\"ok\"".equals(resposta);
    }

    /** Enter comum ou Enter do teclado numérico. */
    static boolean ehEnter(int chave) {
        return chave == KeyEvent.KEYCODE_ENTER || chave == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
