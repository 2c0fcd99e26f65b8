package tech.obbevel.tv;

/**
 * ExoPlayer atrás da janela ao vivo volta para a posição padrão no mesmo player.
 */
final class RecuperacaoAoVivo {

    private RecuperacaoAoVivo() {
    }

    /**
     * true quando tratou o erro; false deixa para a reserva e as outras fontes.
     */
    static boolean recuperar(boolean atrasado, Acoes acoes) {
        if (!atrasado) return false;
        // Seek before prepare, so the new preparation starts at the live edge.
        acoes.buscarPosicaoPadrao();
        acoes.preparar();
        return true;
    }

    /**
     * Os passos da recuperação no player.
     */
    interface Acoes {
        void buscarPosicaoPadrao();

        void preparar();
    }
}
