package tech.obbevel.tv;

/**
 * Última posição e duração boas do player, e o ritmo do evento "progresso".
 */
final class ProgressoPlayer {

    /**
     * Tempo tocado entre dois eventos "progresso".
     */
    static final long INTERVALO_MS = 10_000L;

    private long posicao;
    private long duracao;
    private long tocado;

    /**
     * A posição de início vale até o player relatar uma.
     */
    ProgressoPlayer(long inicioMs) {
        posicao = Math.max(0, inicioMs);
    }

    /**
     * Amostra do player sem erro.
     */
    void observar(long pos, long dur) {
        // C.TIME_UNSET and the 0 a player reports before it knows keep the previous value.
        if (pos > 0) posicao = pos;
        if (dur > 0) duracao = dur;
    }

    /**
     * Amostra do player em erro: a posição fica na última boa, só a duração conta.
     */
    void observarErro(long pos, long dur) {
        // After an error the player may report 0 or the failed target, neither of them played.
        if (dur > 0) duracao = dur;
    }

    long posicao() {
        return posicao;
    }

    long duracao() {
        return duracao;
    }

    /**
     * true quando cabe um evento "progresso": a cada INTERVALO_MS tocados, nunca ao vivo.
     */
    boolean tick(boolean aoVivo, boolean estavaTocando, long decorridoMs) {
        // Only time spent playing since the previous tick counts; paused time does not.
        if (aoVivo || !estavaTocando) return false;
        tocado += decorridoMs;
        if (tocado < INTERVALO_MS) return false;
        // Restarting from 0 after a long gap avoids a burst of events.
        tocado = 0;
        return true;
    }

    /**
     * Parar a tela manda o progresso ao site, menos ao vivo.
     */
    static boolean salvarNoStop(boolean aoVivo) {
        return !aoVivo;
    }
}
