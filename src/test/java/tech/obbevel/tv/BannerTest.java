/*
 * Robolectric tests for the page's mini-player behind the WebView, plus pure checks on
 * BannerCalculos and ReconexaoAoVivo. Each bridge test builds a Pagina, listens to BtPlayer's
 * "banner" events, and then pairs every call with a wait. chamar notes how many events already
 * arrived and asserts that the bridge answered success. depois then looks only at events from that
 * count on, so an older event of the same type cannot satisfy a later check. The fields p and ev
 * are set at the start of each test before any helper runs.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 23: o mini-player atrás da página, pelas chamadas banner* da página. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class BannerTest {

    /**
     * Page under test and the listener id for BtPlayer "banner" events; n(), depois and chamar all
     * read them.
     */
    private Pagina p;
    private String ev;

    /**
     * A check that may throw, so the lambdas can call JSONObject getters directly.
     */
    interface Se {
        boolean ok(JSONObject d) throws Exception;
    }

    /**
     * Events received so far; taken as the start index for the next depois.
     */
    private int n() throws Exception {
        return Pagina.respostas(ev).size();
    }

    /** Primeiro evento "banner" do tipo, a partir do n-ésimo, que cumpre a condição. */
    private JSONObject depois(int desde, String tipo, Se se) throws Exception {
        // Each pass rescans from desde and returns the first match, or null while none has
        // arrived.
        return Pagina.esperar(() -> {
            List<JSONObject> r = Pagina.respostas(ev);
            for (int i = desde; i < r.size(); i++) {
                JSONObject d = r.get(i).getJSONObject("data");
                if (tipo.equals(d.getString("tipo")) && se.ok(d)) return d;
            }
            return null;
        });
    }

    /**
     * The count is taken before the call, so any event the call causes lands at or after the
     * returned index.
     */
    private int chamar(String metodo, JSONObject opcoes) throws Exception {
        int m = n();
        assertTrue(metodo, p.resposta(p.chamar("BtPlayer", metodo, opcoes.toString()))
            .getBoolean("success"));
        return m;
    }

    @Test
    public void videoNoRetanguloDaPaginaComEventosEFechaAoNavegar() throws Exception {
        p = new Pagina();
        ev = p.ouvir("BtPlayer", "banner");
        ViewGroup pai = (ViewGroup) p.web.getParent();
        String url = Pagina.video();
        // Rectangle trace: x 10.3 × dpr 2 = 20.6, rounded to 21; y 20 × 2 = 40; right edge (10.3 +
        // 20.4) × 2 = 61.4, giving 61 − 21 = 40 wide; height 20 × 2 = 40.
        int m = chamar("bannerAbrir", new JSONObject().put("s", 7).put("url", url)
            .put("x", 10.3).put("y", 20).put("w", 20.4).put("h", 20).put("dpr", 2)
            .put("alternativas", new JSONArray()
                .put(new JSONObject().put("url", url + "?b").put("rotulo", "480p"))));
        JSONObject e = depois(m, "estado", d -> d.getBoolean("tocando"));
        assertEquals(7, e.getInt("s"));
        assertEquals("pronto", e.getString("estado"));
        assertTrue(depois(m, "tempo", d -> d.getLong("pos") > 0).getLong("dur") > 500_000);
        // Two qualities: the main url and the single "480p" alternative.
        assertEquals(2, depois(m, "faixas", d -> true).getJSONArray("qualidades").length());

        // Vídeo atrás da WebView transparente, no retângulo (px CSS × dpr, bordas arredondadas).
        View host = pai.getChildAt(0);
        // A WebView index above 0 means the video host sits beneath it.
        assertTrue(pai.indexOfChild(p.web) > 0);
        View vista = ((ViewGroup) host).getChildAt(0);
        assertTrue(vista instanceof PlayerView);
        assertEquals(Color.TRANSPARENT, shadowOf(p.web).getBackgroundColor());
        assertEquals(View.VISIBLE, vista.getVisibility());
        assertEquals(21f, vista.getTranslationX(), 0f);
        assertEquals(40f, vista.getTranslationY(), 0f);
        assertEquals(40, vista.getLayoutParams().width);
        assertEquals(40, vista.getLayoutParams().height);
        // At dpr 1 the CSS values pass through unchanged: x 5, width 50.
        chamar("bannerRetangulo", new JSONObject().put("x", 5).put("y", 0).put("w", 50)
            .put("h", 50).put("dpr", 1));
        assertEquals(5f, vista.getTranslationX(), 0f);
        assertEquals(50, vista.getLayoutParams().width);

        m = chamar("bannerPausar", new JSONObject());
        depois(m, "estado", d -> !d.getBoolean("quer") && !d.getBoolean("tocando"));
        m = chamar("bannerBuscar", new JSONObject().put("ms", 60_000));
        depois(m, "tempo", d -> d.getLong("pos") == 60_000);
        m = chamar("bannerTocar", new JSONObject());
        depois(m, "tempo", d -> d.getLong("pos") > 60_000 && d.getBoolean("tocando"));
        m = chamar("bannerQualidade", new JSONObject().put("i", 1));
        e = depois(m, "qualidade", d -> true);
        assertEquals("480p", e.getString("rotulo"));
        assertFalse(e.getBoolean("automatica"));
        // A outra qualidade segue do ponto em que estava.
        m = n();
        assertTrue(depois(m, "tempo", d -> true).getLong("pos") > 60_000);
        m = chamar("bannerParar", new JSONObject());
        depois(m, "estado", d -> "ocioso".equals(d.getString("estado")));

        chamar("bannerFechar", new JSONObject());
        // Closing removes the host, leaving only the WebView, whose background turns black again.
        assertEquals(1, pai.getChildCount());
        assertEquals(Color.BLACK, shadowOf(p.web).getBackgroundColor());

        // Reaberto, some quando a página navega (o WebView avisa o cliente da ponte).
        m = chamar("bannerAbrir", new JSONObject().put("s", 8).put("url", url));
        depois(m, "estado", d -> d.getInt("s") == 8);
        assertEquals(2, pai.getChildCount());
        // A page start on the WebView client stands for the page navigating away.
        shadowOf(p.web).getWebViewClient().onPageStarted(p.web, "https://app.site-two.example/x", null);
        Pagina.rodar(0);
        assertEquals(1, pai.getChildCount());
    }

    /** O Play da tela cheia para o mini antes de abrir (na thread do player, não na da ponte). */
    @Test
    public void playParaOMini() throws Exception {
        p = new Pagina();
        ev = p.ouvir("BtPlayer", "banner");
        String url = Pagina.video();
        int m = chamar("bannerAbrir", new JSONObject().put("s", 3).put("url", url));
        depois(m, "estado", d -> d.getBoolean("tocando"));
        m = n();
        // Called directly rather than through chamar, so its answer is not asserted; m is taken
        // first.
        p.chamar("BtPlayer", "play", new JSONObject().put("url", url).toString());
        depois(m, "estado", d -> "ocioso".equals(d.getString("estado")) && !d.getBoolean("tocando"));
    }

    @Test
    public void falhaDeAberturaViraEventoDeErro() throws Exception {
        p = new Pagina();
        ev = p.ouvir("BtPlayer", "banner");
        // Recusa da linha (403): sem retentativa, o erro chega direto.
        int m = chamar("bannerAbrir", new JSONObject().put("s", 1)
            .put("url", Pagina.servir(403, new byte[1]) + "/v.mp4"));
        assertEquals("erro:IO BAD HTTP STATUS:http403",
            depois(m, "erro", d -> true).getString("motivo"));

        // Conexão recusada antes de começar: fica para reabrir em 5 s; a pausa do usuário
        // cancela a reabertura e anuncia a falha guardada.
        int porta;
        // The socket is opened and then closed, leaving a loopback port with nothing listening, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            porta = s.getLocalPort();
        }
        m = chamar("bannerAbrir", new JSONObject().put("s", 2)
            .put("url", "http://127.0.0.1:" + porta + "/v.mp4"));
        // The open has to have failed and gone idle before the pause can cancel the retry.
        depois(m, "estado", d -> "ocioso".equals(d.getString("estado")));
        int antes = n();
        chamar("bannerPausar", new JSONObject());
        JSONObject e = depois(antes, "erro", d -> true);
        assertEquals(2, e.getInt("s"));
        assertEquals("erro:IO NETWORK CONNECTION FAILED", e.getString("motivo"));
    }

    @Test
    public void retanguloEmPixelsEEncaixe() {
        // Bordas arredondadas: 10.3+20.4 a dpr 2 dá largura 40 (41 arredondando a largura).
        assertArrayEquals(new int[] {24, 38, 40, 40},
            BannerCalculos.emPixels(10.3, 20, 20.4, 20, 2, 3, -2));
        // A 0.2-wide box, a dpr of 11 and a NaN coordinate each give null.
        assertNull(BannerCalculos.emPixels(0, 0, 0.2, 10, 1, 0, 0));
        assertNull(BannerCalculos.emPixels(0, 0, 10, 10, 11, 0, 0));
        assertNull(BannerCalculos.emPixels(Double.NaN, 0, 10, 10, 1, 0, 0));
        int[] stage = {100, 50, 400, 300};
        // true takes the whole 1920×1080 screen; false takes the stage box, which is null when
        // missing or when it starts at x 1920.
        assertArrayEquals(new int[] {0, 0, 1920, 1080}, BannerCalculos.area(true, stage, 1920, 1080));
        assertArrayEquals(stage, BannerCalculos.area(false, stage, 1920, 1080));
        assertNull(BannerCalculos.area(false, new int[] {1920, 0, 10, 10}, 1920, 1080));
        assertNull(BannerCalculos.area(false, null, 1920, 1080));
        int[] tv = {0, 0, 1920, 1080};
        // 1440×1080 at ratio 1 is centred: (1920 − 1440) / 2 = 240. A 4/3 pixel ratio stretches
        // 1440 to 1920 and fills the screen. Rotated 90, 1920×1080 fits as 1080 × 1080 / 1920 =
        // 607.5 → 608 wide at x (1920 − 608) / 2 = 656. An unknown size of 0×0 gives the whole
        // area.
        assertArrayEquals(new int[] {240, 0, 1440, 1080}, BannerCalculos.encaixar(tv, 1440, 1080, 1f, 0));
        assertArrayEquals(tv, BannerCalculos.encaixar(tv, 1440, 1080, 4f / 3, 0));
        assertArrayEquals(new int[] {656, 0, 608, 1080}, BannerCalculos.encaixar(tv, 1920, 1080, 1f, 90));
        assertArrayEquals(tv, BannerCalculos.encaixar(tv, 0, 0, 1f, 0));
    }

    @Test
    public void motivosEstadosRotulosEReaberturas() {
        // The reason drops ERROR_CODE_, turns underscores into spaces and appends "http" plus the
        // status; with no code it becomes "erro:ERRO".
        assertEquals("erro:IO BAD HTTP STATUS:http404",
            BannerCalculos.motivoErro("ERROR_CODE_IO_BAD_HTTP_STATUS", 404));
        assertEquals("erro:ERRO", BannerCalculos.motivoErro(null, 0));
        // Media3 player states 1 to 4 map to ocioso, carregando, pronto and fim.
        assertEquals("carregando", BannerCalculos.nomeEstado(2));
        assertEquals("pronto", BannerCalculos.nomeEstado(3));
        assertEquals("fim", BannerCalculos.nomeEstado(4));
        assertEquals("ocioso", BannerCalculos.nomeEstado(1));
        // An empty label becomes the language name plus the layout (6 channels → 5.1). A given
        // label is kept. Without a label or language, the text falls back to "Legenda" and the
        // number.
        assertEquals("Inglês 5.1", BannerCalculos.rotuloFaixa("", "en", 6, 1, true));
        assertEquals("Dub 7.1", BannerCalculos.rotuloFaixa("Dub 7.1", "pt", 8, 1, true));
        assertEquals("Legenda 2", BannerCalculos.rotuloFaixa(null, "und", 0, 2, false));
        // 94 s into 100 s still counts as a starting point; 95 s does not.
        assertTrue(BannerCalculos.inicioCabe(94_000, 100_000));
        assertFalse(BannerCalculos.inicioCabe(95_000, 100_000));
        // With true the reopen starts at 0; with false it keeps the 30 s position.
        assertEquals(0, BannerCalculos.inicioDaReabertura(true, 30_000));
        assertEquals(30_000, BannerCalculos.inicioDaReabertura(false, 30_000));
        // Reabre só a primeira falha de E/S sem status HTTP, antes de começar.
        assertTrue(BannerCalculos.reabrirAbertura(false, false, 0, 2001));
        assertFalse(BannerCalculos.reabrirAbertura(true, false, 0, 2001));
        assertFalse(BannerCalculos.reabrirAbertura(false, true, 0, 2001));
        assertFalse(BannerCalculos.reabrirAbertura(false, false, 404, 2004));
        // 403 counts as the line refusing; 404 does not.
        assertTrue(BannerCalculos.recusaDaLinha(403) && !BannerCalculos.recusaDaLinha(404));

        // Reconexão do ao vivo: 1, 2, 4 s; a quarta no mesmo minuto recusa; a janela desliza.
        ReconexaoAoVivo r = new ReconexaoAoVivo();
        // Waits double from 1 s to 4 s. The call at 7 s is the fourth inside a minute and gets −1.
        // By 60.5 s the call at 0 has left the window, so a wait is given again. After zerar the
        // sequence restarts at 1 s.
        assertEquals(1_000, r.proxima(0));
        assertEquals(2_000, r.proxima(1_000));
        assertEquals(4_000, r.proxima(3_000));
        assertEquals(-1, r.proxima(7_000));
        assertEquals(4_000, r.proxima(60_500));
        r.zerar();
        assertEquals(1_000, r.proxima(61_000));
    }
}
