package tech.obbevel.tv;

/**
 * Limita as reconexões automáticas ao vivo: no máximo três por minuto, com espera dobrando a cada tentativa recente.
 */
final class ReconexaoAoVivo {

    static final long JANELA_MS = 60_000;
    static final int MAXIMO = 3;

    private final long[] quando = new long[MAXIMO];

    private int total;

    /**
     * Próxima espera em ms, ou -1 com a janela já cheia.
     */
    long proxima(long agora) {
        int recentes = 0;
        for (int i = 0; i < Math.min(total, MAXIMO); i++) {
            if (agora - quando[i] < JANELA_MS) recentes++;
        }
        if (recentes >= MAXIMO) return -1;
        // Ring buffer overwriting the oldest of three slots. For recentes 0, 1 and 2 the waits are
        // 1000, 2000 and 4000 ms.
        quando[total % MAXIMO] = agora;
        total++;
        return 1_000L << recentes;
    }

    /**
     * Esquece o histórico de tentativas.
     */
    void zerar() {
        // Only total is reset. Math.min(total, MAXIMO) keeps the old timestamps from being read.
        total = 0;
    }
}
