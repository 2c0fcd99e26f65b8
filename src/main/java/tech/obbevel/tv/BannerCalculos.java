package tech.obbevel.tv;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.util.Locale;

/**
 * Cálculos puros do player: geometria do vídeo em pixels, encaixe com zoom/rotação, rótulos de
 * faixa, motivo de erro legível e decisões de reabertura.
 */
final class BannerCalculos {
    private BannerCalculos() {}

    private static boolean finito(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

    /**
     * Converte o retângulo em px CSS (left/top/width/height) × densidade, mais o deslocamento em
     * pixels, em {x, y, largura, altura}. As bordas são arredondadas (left+width, top+height) para
     * manter bordas compartilhadas. null = geometria inválida ou grande demais.
     */
    static int[] emPixels(double left, double top, double width, double height, double densidade, int nudgeX, int nudgeY) {
        if (!finito(left) || !finito(top) || !finito(width) || !finito(height) || !finito(densidade)
                || width <= 0 || height <= 0 || densidade <= 0 || densidade > 10) return null;
        long x0 = Math.round(left * densidade), y0 = Math.round(top * densidade);
        // Both edges are rounded instead of the width. With left 10.3, width 20.4 and density 2,
        // x0=21 and x1=61, giving width 40. Rounding the width alone gives 41 and would overlap a
        // neighbour starting at 61.
        long x1 = Math.round((left + width) * densidade), y1 = Math.round((top + height) * densidade);
        long w = x1 - x0, h = y1 - y0;
        // A positive CSS width can still round to zero. For example, left 0 and width 0.2 at
        // density 1 returns null.
        if (w <= 0 || h <= 0 || w > 20000 || h > 20000) return null;
        return new int[]{(int) (x0 + nudgeX), (int) (y0 + nudgeY), (int) w, (int) h};
    }

    /**
     * Área do vídeo: a tela inteira (0,0,dw,dh) em tela cheia; senão o stage, ou null se ele
     * estiver totalmente fora da tela.
     */
    static int[] area(boolean telaCheia, int[] stage, int dw, int dh) {
        if (telaCheia && dw > 0 && dh > 0) return new int[]{0, 0, dw, dh};
        if (stage == null) return null;
        // This only runs when the display size is known. A stage that is partly on screen is kept
        // unclipped.
        if (dw > 0 && dh > 0
                && (stage[0] >= dw || stage[1] >= dh || stage[0] + stage[2] <= 0 || stage[1] + stage[3] <= 0))
            return null;
        // The result is a copy, so callers can change it without touching the stage.
        return stage.clone();
    }

    /** Centraliza o vídeo dentro da caixa mantendo a proporção (com zoom horizontal e rotação). */
    static int[] encaixar(int[] caixa, int vw, int vh, float zoom, int rotacao) {
        if (caixa == null) return null;
        if (vw <= 0 || vh <= 0) return caixa.clone();
        // Zoom stretches only the width. A zero, negative, NaN or infinite zoom counts as 1.
        double w = vw * (zoom > 0 && !Float.isNaN(zoom) && !Float.isInfinite(zoom) ? zoom : 1f);
        double h = vh;
        // At 90 or 270 degrees the displayed width and height swap.
        if (rotacao == 90 || rotacao == 270) { double t = w; w = h; h = t; }
        double aspecto = w / h;
        int encaixarW = caixa[2], encaixarH = caixa[3];
        // If the box is wider than the video, the height is kept and the width shrinks. For
        // example, box 1920x1080 and video 1440x1080 give width 1440 and x offset 240.
        if ((double) caixa[2] / caixa[3] > aspecto) encaixarW = (int) Math.round(caixa[3] * aspecto);
        else encaixarH = (int) Math.round(caixa[2] / aspecto);
        int[] dest = new int[4];
        // The size is clamped to at least 1 px and at most the box.
        dest[2] = Math.max(1, Math.min(encaixarW, caixa[2]));
        dest[3] = Math.max(1, Math.min(encaixarH, caixa[3]));
        dest[0] = caixa[0] + (caixa[2] - dest[2]) / 2;
        dest[1] = caixa[1] + (caixa[3] - dest[3]) / 2;
        return dest;
    }

    static String motivoErro(String codigo, int httpStatus) {
        String c = codigo == null ? "" : codigo.trim();
        // This strips the 11-character prefix. For example, "ERROR_CODE_IO_BAD_HTTP_STATUS" with
        // 404 becomes "erro:IO BAD HTTP STATUS:http404".
        if (c.startsWith("ERROR_CODE_")) c = c.substring(11);
        c = c.replace('_', ' ').trim();
        if (c.isEmpty()) c = "ERRO";
        return "erro:" + c + (httpStatus > 0 ? ":http" + httpStatus : "");
    }

    static String nomeEstado(int estado) {
        if (estado == Player.STATE_READY) return "pronto";
        if (estado == Player.STATE_BUFFERING) return "carregando";
        if (estado == Player.STATE_ENDED) return "fim";
        // Any state other than 2, 3 or 4 reports "ocioso".
        return "ocioso";
    }

    static final long ESPERA_REABRIR_MS = 5000;
    static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * Rótulo de faixa: nome real da faixa; senão o idioma por extenso; senão "Áudio N"/"Legenda N".
     * Em áudio com mais de dois canais acrescenta 5.1, 7.1 ou "N canais".
     */
    static String rotuloFaixa(String nomeFaixa, String idiomaTag, int canais, int ordemNoTipo, boolean audio) {
        String rotulo = nomeFaixa == null ? "" : nomeFaixa.trim();
        if (rotulo.isEmpty()) rotulo = nomeIdioma(idiomaTag);
        // An ordemNoTipo below 1 is shown as 1.
        if (rotulo.isEmpty()) rotulo = (audio ? "Áudio " : "Legenda ") + Math.max(1, ordemNoTipo);
        if (audio && canais > 2) {
            String sufixo = canais == 6 ? "5.1" : canais == 8 ? "7.1" : canais + " canais";
            // The suffix is not added twice, for example to a track already named "English 5.1".
            if (!rotulo.contains(sufixo)) rotulo = rotulo + " " + sufixo;
        }
        return rotulo;
    }

    static String nomeIdioma(String idiomaTag) {
        if (idiomaTag == null) return "";
        String tag = idiomaTag.trim();
        if (tag.isEmpty() || tag.equalsIgnoreCase("und") || tag.equalsIgnoreCase("unknown")) return "";
        String nome = Locale.forLanguageTag(tag.replace('_', '-')).getDisplayLanguage(PT_BR);
        // When Locale has no display name it returns the code itself; that case also falls back.
        if (nome == null || nome.isEmpty() || nome.equalsIgnoreCase(tag)) return "";
        // Capitalises the first letter, so "inglês" becomes "Inglês".
        return nome.substring(0, 1).toUpperCase(PT_BR) + nome.substring(1);
    }

    /** Orientação em graus dentro de 30° de 0 (aparelho em pé); negativa = desconhecida. */
    static boolean emPe(int orientacao) {
        // The range wraps around 0, so 0–30 and 330–359 both count as upright.
        return orientacao >= 0 && (orientacao <= 30 || orientacao >= 330);
    }

    /** O início cabe na duração (abaixo de 95% dela)? */
    static boolean inicioCabe(long comecoMs, long duracaoMs) {
        // With a duration of 100000, a start of 94000 fits but 95000 does not. A zero or negative
        // value on either side gives false.
        return comecoMs > 0 && duracaoMs > 0 && comecoMs < duracaoMs * 0.95;
    }

    /** Posição para reabrir: do começo quando ao vivo ou sem posição, senão a posição atual. */
    static long inicioDaReabertura(boolean aoVivo, long posicaoMs) {
        return aoVivo || posicaoMs <= 0 ? 0 : posicaoMs;
    }

    /**
     * Reabre uma única vez quando a abertura falha por E/S ou conexão (códigos 2000, 2001, 2002)
     * sem status HTTP, se o vídeo ainda não começou a tocar nem já houve uma reabertura.
     */
    static boolean reabrirAbertura(boolean comecou, boolean jaTentou, int httpStatus, int codigoErro) {
        // Because jaTentou must be false, only the first failure reopens.
        return !comecou && !jaTentou && httpStatus == 0
            && (codigoErro == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || codigoErro == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || codigoErro == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
    }

    /** Status HTTP que indica recusa da linha pelo servidor. */
    static boolean recusaDaLinha(int httpStatus) {
        return httpStatus == 401 || httpStatus == 403 || httpStatus == 405
            || httpStatus == 429 || httpStatus == 456 || httpStatus == 458 || httpStatus == 509
            || httpStatus == 551;
    }
}
