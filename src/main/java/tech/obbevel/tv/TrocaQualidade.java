package tech.obbevel.tv;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Qualidade automática: ao vivo carregando sem parar por LIMITE_MS desce um degrau de qualidade.
 */
final class TrocaQualidade {

    static final long LIMITE_MS = 8_000L;

    private static final Pattern LINHAS = Pattern.compile("\\d{3,4}");

    // Start of the current stall, or -1 with none.
    private long desde = -1;

    /**
     * Índice da fonte mais leve para onde trocar, ou -1 para ficar.
     */
    int observar(boolean aoVivoPronto, boolean carregando, boolean querTocar, long agora, int fonte,
                 List<String> rotulos) {
        // Ready, paused, not live or not ready once: the stall is over and the count restarts.
        if (!aoVivoPronto || !carregando || !querTocar) {
            desde = -1;
            return -1;
        }
        if (desde < 0) desde = agora;
        if (agora - desde < LIMITE_MS || fonte < 0 || fonte >= rotulos.size()) return -1;
        int atual = altura(rotulos.get(fonte));
        int alvo = -1;
        for (int i = 0; i < rotulos.size(); i++) {
            int a = altura(rotulos.get(i));
            // The heaviest of the lighter sources: one step down, not straight to the lightest.
            // An unknown current label (-1) has nothing lighter.
            if (a > 0 && a < atual && (alvo < 0 || a > altura(rotulos.get(alvo)))) alvo = i;
        }
        return alvo;
    }

    /**
     * Esquece a trava em curso.
     */
    void reiniciar() {
        desde = -1;
    }

    /**
     * Linhas pelo rótulo ("1080p", "720", "4K", "HD", "SD"), ou -1 sem como saber.
     */
    static int altura(String rotulo) {
        String r = rotulo.toUpperCase(Locale.ROOT);
        Matcher m = LINHAS.matcher(r);
        if (m.find()) return Integer.parseInt(m.group());
        if (r.contains("4K")) return 2160;
        if (r.contains("FHD") || r.contains("FULL HD")) return 1080;
        if (r.contains("HD")) return 720;
        return r.contains("SD") ? 480 : -1;
    }

    /**
     * Troca a fonte na ordem: parar, fonte nova, preparar, tocar.
     */
    static void trocar(PlayerSequencial player, String url) {
        player.parar();
        player.definirFonte(url);
        player.preparar();
        player.tocar();
    }

    /**
     * Os passos de um player para trocar de fonte.
     */
    interface PlayerSequencial {
        void parar();

        void definirFonte(String url);

        void preparar();

        void tocar();
    }
}
