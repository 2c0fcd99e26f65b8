/*
 * Robolectric tests of full-screen play: the page calls BtPlayer.play through Pagina, abrir opens
 * the PlayerActivity from the started intent, the test plays, presses keys or clicks, and
 * resultado waits for the activity to finish, hands its result back to MainActivity and reads what
 * play resolved. The fields p, play and aberto tie these helpers together within one test, and
 * abrir reuses the same Pagina. Listener events are read with evento, which takes the newest
 * response for an addListener id. The last tests check PrimeiroQuadro, RetomadaVideo and
 * Reinicio.batida without an activity.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 10, 11, 19, 20 e 22: o Play em tela cheia, do pedido da página ao resultado. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class PlayerTest {

    /**
     * Created by the test or lazily by abrir; play is the callbackId of the newest play call.
     */
    private Pagina p;
    private String play;
    private ActivityController<PlayerActivity> aberto;

    /** Player deixado aberto não fica como o ativo do próximo teste. */
    @After
    public void fechar() {
        // Only the last opened player is tracked; earlier ones in the same test are destroyed by
        // devolver inside resultado.
        if (aberto != null && !aberto.get().isDestroyed()) aberto.pause().stop().destroy();
    }

    /** Página pede o Play; o sistema abre a PlayerActivity. */
    private ActivityController<PlayerActivity> abrir(JSONObject opcoes) throws Exception {
        if (p == null) p = new Pagina();
        play = p.chamar("BtPlayer", "play", opcoes.toString());
        return aberto = p.abrirPlayer();
    }

    private static JSONObject video(long startMs) throws Exception {
        return new JSONObject().put("url", Pagina.video()).put("title", "Filme").put("startMs", startMs);
    }

    private static Player motor(ActivityController<PlayerActivity> c) {
        return ((PlayerView) c.get().findViewById(R.id.btv_player_view)).getPlayer();
    }

    /** Espera o motor tocar além da posição. */
    private static void tocarAte(ActivityController<PlayerActivity> c, long ms) throws Exception {
        // Returns true or null because esperar keeps waiting while the condition gives null.
        Pagina.esperar(() -> motor(c) != null && motor(c).isPlaying()
            && motor(c).getCurrentPosition() > ms ? true : null);
    }

    /** Tecla do controle remoto (descer e subir). */
    private static void tecla(ActivityController<PlayerActivity> c, int codigo) {
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /** Espera a tela fechar e devolve o que a chamada play resolveu. */
    private JSONObject resultado(ActivityController<PlayerActivity> c) throws Exception {
        // Order matters: the activity must be finishing before devolver delivers its result, and
        // only then does play resolve.
        Pagina.esperar(() -> c.get().isFinishing() ? true : null);
        p.devolver(c);
        JSONObject r = p.resposta(play);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    private static JSONObject evento(String id) throws Exception {
        List<JSONObject> r = Pagina.respostas(id);
        // Takes the newest event, since each listener id gathers every emission.
        return r.isEmpty() ? null : r.get(r.size() - 1).getJSONObject("data");
    }

    @Test
    public void job10_playTocaEVoltarResolveComOResultado() throws Exception {
        p = new Pagina();
        // A blank url is rejected at once and opens no player.
        assertFalse(p.resposta(p.chamar("BtPlayer", "play", "{\"url\":\" \"}")).getBoolean("success"));
        ActivityController<PlayerActivity> c = abrir(video(60_000));
        tocarAte(c, 61_000);
        tecla(c, KeyEvent.KEYCODE_BACK);
        JSONObject r = resultado(c);
        assertTrue(r.getLong("posMs") > 61_000);
        // The served test video lasts 10 minutes, so its duration exceeds 590_000 ms.
        assertTrue(r.getLong("durMs") > 590_000);
        assertFalse(r.getBoolean("erro"));
        // ExoPlayer sem renderizador de vídeo aqui nunca relata o primeiro quadro.
        assertEquals(-1, r.getLong("tocouMs"));
        assertTrue(r.getLong("esperaMs") >= 0);
        // These keys appear only when next, auth failure, channels or a session apply.
        for (String k : new String[] {"next", "authError", "canal", "sessao"}) assertFalse(k, r.has(k));
    }

    @Test
    public void job11_progressoDepoisDoIntervaloTocadoEBatida() throws Exception {
        p = new Pagina();
        String prog = p.ouvir("BtPlayer", "progresso");
        ActivityController<PlayerActivity> c = abrir(video(0));
        // No progress event arrives until playback passes INTERVALO_MS; the first one reports a
        // position at or past it.
        tocarAte(c, ProgressoPlayer.INTERVALO_MS - 2_000);
        assertNull(evento(prog));
        JSONObject e = Pagina.esperar(() -> evento(prog));
        assertTrue(e.getLong("posMs") >= ProgressoPlayer.INTERVALO_MS);
        assertTrue(e.getLong("durMs") > 590_000);
        SharedPreferences reinicio = c.get().getSharedPreferences(Reinicio.ARQUIVO, 0);
        // Progress is also written to the Reinicio preferences.
        assertTrue(reinicio.getLong("res_pos", -1) > 0);
    }

    @Test
    public void job11_tocandoNoInicioDoVlcReserva() throws Exception {
        p = new Pagina();
        String tocando = p.ouvir("BtPlayer", "tocando");
        // Bytes que o ExoPlayer não reconhece: a reserva reabre no VLC, que avisa ao tocar.
        ActivityController<PlayerActivity> c = abrir(new JSONObject()
            .put("url", Pagina.servir(200, new byte[64 * 1024]) + "/v.mp4"));
        long ms = Pagina.esperar(() -> evento(tocando)).getLong("ms");
        assertTrue(ms >= 0);
        c.get().findViewById(R.id.btv_back).performClick();
        assertEquals(ms, resultado(c).getLong("tocouMs"));
        // tocouMs in the result equals the ms of the tocando event, which is sent only once.
        assertEquals(1, Pagina.respostas(tocando).size());
    }

    @Test
    public void job19_fimDoVideoContaEAbreOProximo() throws Exception {
        // Starts 1.5 s before the end so the next-episode card appears quickly.
        ActivityController<PlayerActivity> c = abrir(video(598_500)
            .put("next", new JSONObject().put("url", "http://127.0.0.1:1/ep2.mp4").put("title", "Ep 2")));
        TextView cartao = c.get().findViewById(R.id.btv_next_card);
        Pagina.esperar(() -> cartao.getVisibility() == View.VISIBLE ? true : null);
        assertTrue(cartao.getText().toString().startsWith("Próximo episódio em 10 s"));
        // The countdown starts at 10 s and updates while running, reaching 5 s.
        Pagina.esperar(() -> cartao.getText().toString().contains(" 5 s") ? true : null);
        assertTrue(resultado(c).getBoolean("next"));
    }

    @Test
    public void job20_prazoVencidoAvisaEStopFechaComAuthError() throws Exception {
        p = new Pagina();
        String prazo = p.ouvir("BtPlayer", "prazoVencido");
        ActivityController<PlayerActivity> c = abrir(video(0).put("expiresIn", 1));
        p.resposta(p.chamar("BtPlayer", "atualizarPrazo", "{\"expiresIn\":3}"));
        // After 2 s of looper time no event has come, so the renewed 3 s deadline replaced the 1 s
        // one.
        Pagina.rodar(2_000);
        assertNull(evento(prazo));
        Pagina.esperar(() -> evento(prazo));
        // An expired deadline only notifies the page; stop then closes with authError.
        assertFalse(c.get().isFinishing());
        p.resposta(p.chamar("BtPlayer", "stop", "{}"));
        JSONObject r = resultado(c);
        assertTrue(r.getBoolean("authError"));
        assertFalse(r.getBoolean("erro"));
    }

    @Test
    public void job22_pararEVoltarRetomaOMesmoItemNaPosicao() throws Exception {
        p = new Pagina();
        String prog = p.ouvir("BtPlayer", "progresso");
        ActivityController<PlayerActivity> c = abrir(video(30_000));
        tocarAte(c, 32_000);
        c.pause().stop();
        // Parar manda o progresso ao site e solta o motor.
        long pos = Pagina.esperar(() -> evento(prog)).getLong("posMs");
        assertTrue(pos > 32_000);
        // Stopping the activity releases the player, so the view has none.
        assertNull(motor(c));
        c.restart().resume();
        Player volta = motor(c);
        Pagina.esperar(() -> volta.getPlaybackState() == Player.STATE_READY ? true : null);
        // After restart the same item is ready within 100 ms of the saved position, paused and
        // with controls visible.
        assertEquals(pos, volta.getCurrentPosition(), 100);
        // Fora do ao vivo volta pausado, com os controles à vista.
        assertFalse(volta.getPlayWhenReady());
        assertTrue(((PlayerView) c.get().findViewById(R.id.btv_player_view)).isControllerFullyVisible());
        tecla(c, KeyEvent.KEYCODE_BACK); // só esconde os controles
        tecla(c, KeyEvent.KEYCODE_BACK);
        assertEquals(pos, resultado(c).getLong("posMs"), 100);
    }

    @Test
    public void prazoZeradoFechaNaHoraESemPlayAbertoStopSoResolve() throws Exception {
        p = new Pagina();
        assertTrue(p.resposta(p.chamar("BtPlayer", "stop", "{}")).getBoolean("success"));
        ActivityController<PlayerActivity> c = abrir(video(0));
        // Sem expiresIn o prazo novo vale 0: o acesso cai na hora.
        p.chamar("BtPlayer", "atualizarPrazo", "{}");
        assertTrue(resultado(c).getBoolean("authError"));
    }

    @Test
    public void proximoPeloBotaoVoltarNaContagemSaiSemProximo() throws Exception {
        JSONObject prox = new JSONObject().put("url", "http://127.0.0.1:1/ep2.mp4");
        ActivityController<PlayerActivity> c = abrir(video(599_000).put("next", prox));
        TextView cartao = c.get().findViewById(R.id.btv_next_card);
        Pagina.esperar(() -> cartao.getVisibility() == View.VISIBLE ? true : null);
        // Arrows do nothing during the countdown, and back leaves without next.
        tecla(c, KeyEvent.KEYCODE_DPAD_LEFT); // setas não fazem nada na contagem
        assertFalse(c.get().isFinishing());
        tecla(c, KeyEvent.KEYCODE_BACK);
        assertFalse(resultado(c).has("next"));
        c = abrir(video(0).put("next", prox));
        View botao = c.get().findViewById(R.id.btv_next);
        assertEquals(View.VISIBLE, botao.getVisibility());
        botao.performClick();
        assertTrue(resultado(c).getBoolean("next"));
        // URL em branco não conta como próximo.
        c = abrir(video(0).put("next", new JSONObject().put("url", " ")));
        assertEquals(View.GONE, c.get().findViewById(R.id.btv_next).getVisibility());
    }

    @Test
    public void primeiroQuadroContaDoPedidoUmaVezComTeto() {
        // Counts from the request time 1_000: a first frame at 2_500 gives 1_500, later calls give
        // −1, and waits are capped at MS_MAX.
        PrimeiroQuadro q = new PrimeiroQuadro(1_000, 4_000);
        assertEquals(-1, q.tocouMs());
        assertEquals(PrimeiroQuadro.MS_MAX, q.esperaMs(1_001 + PrimeiroQuadro.MS_MAX));
        assertEquals(1_500, q.tocou(2_500));
        assertEquals(-1, q.tocou(3_000));
        assertEquals(1_500, q.tocouMs());
        assertEquals(PrimeiroQuadro.MS_MAX, new PrimeiroQuadro(1, 2).tocou(3 * PrimeiroQuadro.MS_MAX));
        // Pedido sem carimbo ou no futuro conta de agora.
        assertEquals(0, new PrimeiroQuadro(0, 5_000).tocou(5_000));
        assertEquals(0, new PrimeiroQuadro(9_000, 5_000).esperaMs(5_000));
    }

    @Test
    public void retomadaGuardaAPosicaoNoVodEVoltaDaPontaAoVivo() {
        int[] soltou = {0};
        // On demand keeps the position (negatives become 0) and resumes paused; live restarts at 0
        // and plays only when the fourth argument is true; each of the four calls runs the release
        // callback.
        RetomadaVideo vod = RetomadaVideo.parar("u", 42_000, false, true, () -> soltou[0]++);
        assertEquals("u", vod.url);
        assertEquals(42_000, vod.posicao);
        assertFalse(vod.tocar);
        assertEquals(0, RetomadaVideo.parar("u", -5, false, true, () -> soltou[0]++).posicao);
        RetomadaVideo vivo = RetomadaVideo.parar("u", 42_000, true, true, () -> soltou[0]++);
        assertEquals(0, vivo.posicao);
        assertTrue(vivo.tocar);
        assertFalse(RetomadaVideo.parar("u", 0, true, false, () -> soltou[0]++).tocar);
        assertEquals(4, soltou[0]);
    }

    @Test
    public void batidaGravaNoMaximoUmaVezPorIntervaloSalvoForcada() {
        SharedPreferences r = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        // A large clock value keeps every timestamp well above zero.
        long t = 1L << 50;
        Reinicio.batida(r, 1_000, 60_000, "s-1", t, false);
        // Less than BATIDA_MS after the first write and not forced, so it is ignored.
        Reinicio.batida(r, 2_000, 60_000, null, t + Reinicio.BATIDA_MS - 1, false);
        assertEquals(1_000, r.getLong("res_pos", -1));
        assertEquals("s-1", r.getString("res_sessao", null));
        // A forced write is saved at once, and a null session removes res_sessao.
        Reinicio.batida(r, 3_000, 61_000, null, t + 1, true);
        assertEquals(3_000, r.getLong("res_pos", -1));
        assertEquals(61_000, r.getLong("res_dur", -1));
        assertFalse(r.contains("res_sessao"));
        // A forçada recomeça o intervalo.
        Reinicio.batida(r, 4_000, 61_000, null, t + Reinicio.BATIDA_MS, false);
        assertEquals(3_000, r.getLong("res_pos", -1));
        Reinicio.batida(r, 5_000, 61_000, null, t + 1 + Reinicio.BATIDA_MS, false);
        assertEquals(5_000, r.getLong("res_pos", -1));
        assertEquals(t + 1 + Reinicio.BATIDA_MS, r.getLong("res_em", 0));
    }
}
