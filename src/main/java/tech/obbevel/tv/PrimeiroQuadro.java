package tech.obbevel.tv;

/**
 * Mede quanto levou do pedido da URL até o primeiro quadro exibido.
 */
final class PrimeiroQuadro {

    /**
     * Teto do intervalo medido: 2 min.
     */
    static final long MS_MAX = 120_000L;

    private final long pedidoEm;
    private long tocouMs = -1;

    /**
     * Carimbo ausente ou no futuro vira o próprio "agora", e o intervalo sai 0.
     */
    PrimeiroQuadro(long pedidoEm, long agora) {
        // A start time of 0, a negative one, or one later than agora becomes agora. The first
        // interval then comes out 0 ms, not huge or negative.
        this.pedidoEm = (pedidoEm <= 0 || pedidoEm > agora) ? agora : pedidoEm;
    }

    /**
     * Registra o primeiro quadro uma única vez. Retorna o intervalo em ms, limitado a MS_MAX, ou -1 se já havia registro.
     */
    long tocou(long agora) {
        // tocouMs starts at -1 and limitar never returns below 0, so any value of 0 or more means
        // a frame was already recorded.
        if (tocouMs >= 0) {
            return -1;
        }
        tocouMs = limitar(agora - pedidoEm);
        return tocouMs;
    }

    /**
     * Tempo até o primeiro quadro, ou -1 se ainda não houve.
     */
    long tocouMs() {
        return tocouMs;
    }

    /**
     * Intervalo entre o pedido e agora, limitado a MS_MAX.
     */
    long esperaMs(long agora) {
        return limitar(agora - pedidoEm);
    }

    private static long limitar(long ms) {
        return Math.max(0, Math.min(MS_MAX, ms));
    }
}
