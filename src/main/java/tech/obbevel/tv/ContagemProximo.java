package tech.obbevel.tv;

/**
 * Contagem do cartão "Próximo episódio": SEGUNDOS ticks de um segundo até abrir o próximo.
 */
final class ContagemProximo {

    static final int SEGUNDOS = 10;

    // 0 means stopped.
    private int restantes;

    /**
     * Começa de SEGUNDOS. false se já está contando.
     */
    boolean iniciar() {
        if (ativa()) return false;
        restantes = SEGUNDOS;
        return true;
    }

    boolean ativa() {
        return restantes > 0;
    }

    /**
     * Um segundo a menos. true quando a contagem chega ao fim; parada nunca chega.
     */
    boolean tick() {
        if (!ativa()) return false;
        restantes--;
        return restantes == 0;
    }

    /**
     * Segundos que o cartão mostra, de "10" a "1".
     */
    String texto() {
        return String.valueOf(restantes);
    }

    void cancelar() {
        restantes = 0;
    }
}
