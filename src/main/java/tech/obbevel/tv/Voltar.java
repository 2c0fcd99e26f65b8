package tech.obbevel.tv;

/**
 * Resposta da página ao Voltar.
 */
final class Voltar {

    private Voltar() {
    }

    /**
     * true quando a página manda sair ou já não responde (null ou "null" de página morta).
     */
    static boolean deixarSair(String resposta) {
        // evaluateJavascript hands the value JSON-encoded, so 'sair' arrives with its quotes. Any
        // other string means the page handled Back itself.
        return resposta == null || "null".equals(resposta) || "\"sair\"".equals(resposta);
    }
}
