package tech.obbevel.tv;

/**
 * Estado do botão "Pular abertura": com marca do canal a janela é a faixa marcada; sem marca, em vídeos longos, usa uma janela padrão.
 */
final class PularAbertura {

    /**
     * Sem marca, só vídeos mais longos que isto recebem a janela padrão.
     */
    static final long DURACAO_MINIMA_MS = 600_000L;

    /**
     * Início da janela padrão.
     */
    static final long PADRAO_INICIO_MS = 3_000L;

    /**
     * Fim da janela padrão.
     */
    static final long PADRAO_FIM_MS = 240_000L;

    /**
     * Quanto o pulo avança sem marca.
     */
    static final long PADRAO_PULO_MS = 85_000L;

    /**
     * Tempo em que o botão fica à vista.
     */
    static final long A_VISTA_MS = 8_000L;

    /**
     * Prazo para a marca do canal chegar.
     */
    static final long PRAZO_MARCA_MS = 2_500L;

    /**
     * Folga antes do fim da janela.
     */
    static final long FOLGA_FIM_MS = 1_000L;
    private boolean ativo;
    private boolean pendente;
    /**
     * Uma oferta por entrada: depois de pular, o botão não volta dentro da janela.
     */
    private boolean pulou;

    private long marcaInicio = -1;
    private long marcaFim = -1;

    // pausa e carregamento seguram o botão à vista sem prazo
    private boolean pausado;
    private boolean carregando;

    // última posição e duração amostradas, usadas pelo pulo
    private long ultimoT = -1;
    private long ultimaD = -1;
    private boolean dentro;
    private boolean visivel;
    /**
     * Absolute deadline on the same clock as ms. Long.MAX_VALUE means no deadline, used while
     * paused or loading.
     */
    private long some = 0;

    /**
     * Entrou numa mídia: limpa tudo; com marca esperada, fica pendente até ela chegar.
     */
    void novo(boolean ativo, boolean esperaMarca) {
        this.ativo = ativo;
        pendente = ativo && esperaMarca;
        pulou = false;
        dentro = false;
        visivel = false;
        pausado = false;
        carregando = false;
        marcaInicio = -1;
        marcaFim = -1;
        ultimoT = -1;
        ultimaD = -1;
        some = 0;
    }

    /**
     * Marca do canal em segundos: fim obrigatório, início 0 se inválido; faixas com menos de 5 s são ignoradas.
     */
    void marca(double inicio, double fim) {
        marcaInicio = -1;
        marcaFim = -1;
        if (fim > 0 && !Double.isNaN(fim) && !Double.isInfinite(fim)) {
            // The test !(inicio >= 0) also catches NaN. For example, marca(-1, 30) yields a window
            // from 0 to 30000 ms.
            if (!(inicio >= 0) || Double.isNaN(inicio) || Double.isInfinite(inicio)) inicio = 0;
            // A range shorter than 5 s leaves no mark, but pendente is still cleared below.
            if (fim - inicio >= 5) {
                marcaInicio = Math.round(inicio * 1000d);
                marcaFim = Math.round(fim * 1000d);
            }
        }
        pendente = false;
    }

    /**
     * A marca não veio: encerra a espera sem marca.
     */
    void semMarca() {
        if (pendente) marca(-1, -1);
    }

    boolean ativo() {
        return ativo;
    }

    /**
     * Ainda esperando a marca do canal.
     */
    boolean pendente() {
        return pendente;
    }

    /**
     * Há marca válida do canal.
     */
    boolean comMarca() {
        return marcaFim > 0;
    }

    /**
     * Janela {inicio, fim} em ms para a duração dada, ou null se não há janela.
     */
    long[] janela(long d) {
        if (d <= 0) d = 0;
        // The mark applies only when the duration is unknown (0) or the mark ends before the video
        // does. Otherwise the default rule is tried.
        if (marcaFim > 0 && (d == 0 || marcaFim < d)) {
            return new long[]{marcaInicio, marcaFim};
        }
        // The default window of 3 s to 240 s is given only to videos longer than 10 minutes.
        if (d != 0 && d > DURACAO_MINIMA_MS) {
            return new long[]{PADRAO_INICIO_MS, PADRAO_FIM_MS};
        }
        return null;
    }

    /**
     * Se a posição t está dentro da janela; com marca, inclui o início e para a FOLGA_FIM_MS do fim.
     */
    boolean dentro(long t, long d) {
        long[] j = janela(d);
        if (j == null || t < 0) return false;
        // A marked window includes its start and stops 1 s before its end. The default window
        // excludes both edges.
        return comMarcaValendo(d) ? (t >= j[0] && t < j[1] - FOLGA_FIM_MS) : (t > j[0] && t < j[1]);
    }

    /**
     * A marca vale se a duração é desconhecida ou maior que o fim marcado.
     */
    private boolean comMarcaValendo(long d) {
        return marcaFim > 0 && (d <= 0 || marcaFim < d);
    }

    /**
     * Nova posição: o botão acende ao entrar na janela e apaga ao sair. Retorna se a visibilidade mudou.
     */
    boolean posicao(long t, long d, long ms) {
        ultimoT = t;
        ultimaD = d;
        boolean antes = visivel;
        // While inactive or waiting for the mark, the position is stored for pular but the button
        // is not shown. Only the deadline is checked.
        if (!ativo || pendente) return expirar(ms, antes);
        boolean agoraDentro = dentro(t, d);
        // The button shows only on entering the window, so staying inside does not re-arm the
        // deadline. After a skip it stays hidden.
        if (agoraDentro && !dentro && !pulou) {
            mostrar(ms);
        } else if (!agoraDentro) {
            visivel = false;
        }
        dentro = agoraDentro;
        return expirar(ms, antes);
    }

    /**
     * Esconde o botão vencido o prazo; retorna se a visibilidade mudou.
     */
    private boolean expirar(long ms, boolean antes) {
        if (visivel && ms >= some) visivel = false;
        return visivel != antes;
    }

    /**
     * Atividade do usuário; só mostra se a oferta ainda vale.
     */
    boolean interagiu(long ms) {
        boolean antes = visivel;
        if (podeMostrar()) mostrar(ms);
        return visivel != antes;
    }

    /**
     * Pausou: mostra sem prazo se a oferta vale. Despausou: o prazo corre de agora.
     */
    boolean pausa(boolean vaiPausar, long ms) {
        boolean antes = visivel;
        pausado = vaiPausar;
        if (vaiPausar) {
            if (podeMostrar()) mostrar(ms);
        } else if (visivel) {
            mostrar(ms);
        }
        return visivel != antes;
    }

    /**
     * Carregando: suspende o prazo; ao terminar, rearma o prazo se o botão está à vista.
     */
    void carregando(boolean vaiCarregar, long ms) {
        boolean antes = carregando;
        carregando = vaiCarregar;
        if (vaiCarregar) {
            // Visible while loading means no deadline until loading ends.
            if (visivel) some = Long.MAX_VALUE;
        } else if (antes && visivel) {
            mostrar(ms);
        }
    }

    private boolean podeMostrar() {
        return ativo && !pendente && dentro && !pulou;
    }

    private void mostrar(long ms) {
        visivel = true;
        some = pausado || carregando ? Long.MAX_VALUE : ms + A_VISTA_MS;
    }

    /**
     * Checagem periódica do prazo.
     */
    boolean tick(long ms) {
        return expirar(ms, visivel);
    }

    boolean visivel() {
        return visivel;
    }

    /**
     * Posição de destino do pulo em ms, ou -1 se não há oferta. Sem marca, avança PADRAO_PULO_MS limitado a um segundo antes do fim.
     */
    long pular() {
        if (!ativo || pendente || pulou || !dentro) return -1;
        long[] j = janela(ultimaD);
        if (j == null) return -1;
        long fim;
        if (comMarcaValendo(ultimaD)) {
            fim = j[1];
        } else {
            // An unknown (negative) last position counts as 0.
            fim = Math.max(0, ultimoT) + PADRAO_PULO_MS;
            // Example: at t=200000 with duration 250000, the target is min(285000, 249000) =
            // 249000.
            if (ultimaD > 0) fim = Math.min(fim, ultimaD - FOLGA_FIM_MS);
        }
        pulou = true;
        dentro = false;
        visivel = false;
        return fim;
    }

    /**
     * Desliga o botão.
     */
    void parar() {
        ativo = false;
        visivel = false;
    }
}
