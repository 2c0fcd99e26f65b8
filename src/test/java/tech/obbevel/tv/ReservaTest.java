/*
 * Robolectric tests for playback fallback between the Media3 ExoPlayer engine and VLC, live-window
 * recovery, provider rate-limit waits and quality downgrade on stalls, plus unit checks of the
 * rules behind them. The end-to-end tests serve streams from a local com.sun HttpServer, ask the
 * page to play through the BtPlayer bridge, open PlayerActivity and poll with ate. ate advances
 * the fake clock in step with real time so loading threads make progress. The rule tests call
 * ReservaVideo, ErroExoPlayer, ErroVlc, MemoriaMotor, AoVivoPonta and SessaoPlay directly with
 * fixed inputs.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 15 e 16: reserva de motor, recuperação ao vivo e qualidade na trava. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class ReservaTest {

    /** Servidor que responde 200 (chunked): a cabeça, depois um pedaço a cada 100 ms por até 30 s. */
    private static HttpServer servidor(byte[] cabeca, byte[] pedaco) throws Exception {
        // Port 0 lets the system pick a free loopback port. The cached pool gives each connection
        // its own thread, because a handler can stay open for 300 × 100 ms.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", t -> {
            // A length of 0 makes the server send the body chunked, with no declared size.
            t.sendResponseHeaders(200, 0);
            try (OutputStream out = t.getResponseBody()) {
                out.write(cabeca);
                for (int i = 0; i < 300; i++) {
                    out.write(pedaco);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException fim) {
                // O player fechou a conexão.
            }
        });
        s.start();
        return s;
    }

    /** Bytes que nenhum extrator do ExoPlayer reconhece, sem fim. */
    private static String naoMidia() throws Exception {
        // The head is 256 KiB of the byte 'n', followed by 1 KiB chunks of the same byte.
        byte[] lixo = new byte[256 * 1024];
        Arrays.fill(lixo, (byte) 'n');
        return url(servidor(lixo, Arrays.copyOf(lixo, 1024)));
    }

    private static String url(HttpServer s) {
        // The "/" context answers any path, so "/canal" is only part of the URL the player sees.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/canal";
    }

    private static Player motor(ActivityController<PlayerActivity> tela) {
        // This reads the engine attached to the PlayerView at the time of the call, so after a
        // switch it returns the new engine.
        return ((PlayerView) tela.get().findViewById(R.id.btv_player_view)).getPlayer();
    }

    /** Como Pagina.esperar, com o relógio falso no passo do real, para as threads de fundo acompanharem. */
    private static <T> T ate(Pagina.Condicao<T> condicao) throws Exception {
        // At most 2000 rounds of 10 ms give about 20 s of both fake and real time before failing.
        for (int i = 0; i < 2_000; i++) {
            T v = condicao.valor();
            if (v != null) return v;
            Pagina.rodar(10);
            Thread.sleep(10);
        }
        throw new AssertionError("tempo esgotado");
    }

    /** Job 14: bytes que o ExoPlayer não lê reabrem o mesmo item no VLC, na mesma posição, tocando. */
    @Test
    public void falhaDeFormatoReabreNoVlcNaMesmaPosicao() throws Exception {
        String url = naoMidia();
        Pagina p = new Pagina();
        // startMs asks for playback from 60 s in. The wait below accepts VLC only once it is
        // playing at or past that point.
        p.chamar("BtPlayer", "play", new JSONObject().put("url", url).put("startMs", 60_000).toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        // Reaberto do zero, o VLC levaria 60 s para chegar lá.
        Player vlc = ate(() -> motor(tela) instanceof VlcPlayer && motor(tela).isPlaying()
            && motor(tela).getCurrentPosition() >= 60_000 ? motor(tela) : null);
        // The VLC item is the same URL that ExoPlayer failed to read.
        assertEquals(url, vlc.getCurrentMediaItem().localConfiguration.uri.toString());
        // One more fake second confirms that playback continues and the activity is not closing.
        Pagina.rodar(1_000);
        assertTrue(vlc.isPlaying());
        assertFalse(tela.get().isFinishing());
    }

    /** Job 14 ao vivo: o canal que só tocou no VLC abre direto no VLC da próxima vez. */
    @Test
    public void canalAoVivoAbreNoMotorQueFuncionou() throws Exception {
        // The same request text is used for both plays, so the second open sees what the first one
        // stored.
        String play = new JSONObject().put("url", naoMidia()).put("live", true).toString();
        Pagina p = new Pagina();
        p.chamar("BtPlayer", "play", play);
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        ate(() -> motor(tela) instanceof VlcPlayer && motor(tela).isPlaying() ? true : null);
        // The first activity returns its result to the page. The second open already has VLC
        // attached when it is checked.
        p.devolver(tela);
        p.chamar("BtPlayer", "play", play);
        assertTrue(motor(p.abrirPlayer()) instanceof VlcPlayer);
    }

    /** Job 14, prazo de início (timeoutS): vai ao VLC; o VLC calado fecha com erro, sem voltar. */
    @Test
    public void prazoInicialTrocaUmaVezSo() throws Exception {
        // Empty head and empty chunks mean the server sends 200 headers and then no data, so no
        // engine ever starts.
        String url = url(servidor(new byte[0], new byte[0]));
        Pagina p = new Pagina();
        String play = p.chamar("BtPlayer", "play",
            new JSONObject().put("url", url).put("timeoutS", 3).toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        // uptimeMillis follows the fake clock that ate advances.
        long t0 = SystemClock.uptimeMillis();
        ate(() -> motor(tela) instanceof VlcPlayer ? true : null);
        // Os 3 s pedidos, não os 12 s padrão.
        assertTrue(SystemClock.uptimeMillis() - t0 < 6_000);
        // VLC gets no data either, so the activity finishes. The play reply carries erro=true.
        ate(() -> tela.get().isFinishing() ? true : null);
        p.devolver(tela);
        assertTrue(p.resposta(play).getJSONObject("data").getBoolean("erro"));
    }

    /** Job 15: atrás da janela, o mesmo ExoPlayer volta à posição padrão; o laço acelera rumo à ponta. */
    @Test
    public void atrasoNaJanelaAoVivoRecomecaNoMesmoPlayer() throws Exception {
        Pagina p = new Pagina();
        p.chamar("BtPlayer", "play",
            new JSONObject().put("url", Pagina.video()).put("live", true).toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        // Waiting past 2000 ms lets a return to the default position show as the position dropping
        // below 2000.
        ExoPlayer exo = (ExoPlayer) ate(() ->
            motor(tela).isPlaying() && motor(tela).getCurrentPosition() > 2_000 ? motor(tela) : null);
        // The message target runs on the playback thread. Throwing from it reports a player error
        // with the behind-live-window code, as if the source had fallen behind.
        exo.createMessage((tipo, carga) -> {
            throw ExoPlaybackException.createForSource(new BehindLiveWindowException(),
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        }).send();
        ate(() -> exo.isPlaying() && exo.getCurrentPosition() < 2_000 ? true : null);
        // The same ExoPlayer instance is still attached, so recovery did not create a new engine.
        assertSame(exo, motor(tela));
        assertFalse(tela.get().isFinishing());
        // The speed is compared with zero tolerance.
        assertEquals(AoVivoPonta.VEL_MAX, exo.getPlaybackParameters().speed, 0f);
    }

    /** Job 15, limite do provedor: 429 antes de começar avisa, espera e reabre a mesma fonte. */
    @Test
    public void limiteDoProvedorEsperaEReabre() throws Exception {
        String video = Pagina.video();
        // While recusa is true the server answers 429 with no body. After that it redirects to the
        // real video.
        AtomicBoolean recusa = new AtomicBoolean(true);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", t -> {
            boolean r = recusa.get();
            if (!r) t.getResponseHeaders().set("Location", video);
            t.sendResponseHeaders(r ? 429 : 302, -1);
            t.close();
        });
        s.start();
        Pagina p = new Pagina();
        // O aviso sai no máximo a cada 6 s de elapsedRealtime, que aqui começa perto de zero.
        Pagina.rodar(6_000);
        p.chamar("BtPlayer", "play", new JSONObject().put("url", url(s)).put("live", true).toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        ate(() -> "Trocando de aparelho\u2026".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // Reopening now follows the redirect. An ExoPlayer playing shows that the 429 was waited
        // out without falling back to VLC.
        recusa.set(false);
        assertTrue(ate(() -> motor(tela).isPlaying() ? motor(tela) : null) instanceof ExoPlayer);
    }

    /** Job 15 com troca de canal: a espera pelo provedor não reabre o canal deixado. */
    @Test
    public void trocaDeCanalNaEsperaDoProvedorFicaNoNovo() throws Exception {
        // This URL always answers 429.
        String limite = Pagina.servir(429, new byte[0]) + "/canal";
        String outro = Pagina.video();
        Pagina p = new Pagina();
        Pagina.rodar(6_000);
        // Channel 0 is the rate-limited URL and channel 1 is a working video.
        p.chamar("BtPlayer", "play", new JSONObject().put("url", limite).put("live", true).put("canal", 0)
            .put("canais", new JSONArray().put(new JSONObject().put("url", limite).put("title", "Um"))
                .put(new JSONObject().put("url", outro).put("title", "Dois"))).toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        ate(() -> "Trocando de aparelho\u2026".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // Channel up during the provider wait must land on "Dois". The later assertion shows the
        // pending reopen did not bring back the old URL.
        tela.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        Pagina.rodar(2_000);
        assertEquals(outro, motor(tela).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Job 16: ao vivo travado 8 s com alternativa desce para a fonte mais leve e avisa. */
    @Test
    public void travaAoVivoDesceParaFonteMaisLeve() throws Exception {
        // WAV 8 kHz mono 16 bits "sem fim": 4 s de silêncio e depois nada.
        ByteBuffer wav = ByteBuffer.allocate(44 + 64_000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size -1 and the data size 0x7fff0000 declare far more audio than is sent. At
        // 16000 bytes per second, 8000 Hz × 2 bytes, the 64000 bytes last 4 s.
        wav.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8_000).putInt(16_000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0x7fff0000);
        String leve = Pagina.video();
        Pagina p = new Pagina();
        // The server sends only the WAV head and then empty chunks while keeping the connection
        // open, so playback stalls once the 4 s run out.
        p.chamar("BtPlayer", "play", new JSONObject().put("url", url(servidor(wav.array(), new byte[0])))
            .put("live", true).put("rotulo", "1080p")
            .put("alternativas", new JSONArray().put(new JSONObject().put("url", leve).put("rotulo", "480p")))
            .toString());
        ActivityController<PlayerActivity> tela = p.abrirPlayer();
        ate(() -> "Qualidade mais leve por causa da internet"
            .equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // The item now playing is the 480p alternative.
        assertEquals(leve, motor(tela).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void reservaTrocaUmaVezSoEPorMotivoDeMidia() {
        // With no preset engine, playback starts on MEDIA3.
        ReservaVideo r = new ReservaVideo(null);
        assertEquals(ReservaVideo.Motor.MEDIA3, r.motor());
        for (ReservaVideo.Motivo m : new ReservaVideo.Motivo[] {
            ReservaVideo.Motivo.REDE, ReservaVideo.Motivo.ACESSO, ReservaVideo.Motivo.OUTRO}) {
            // Network, access and other errors never switch engines.
            assertFalse(r.trocar(m));
        }
        // Of the three combinations tried, only (false, false, true) asks to wait for the start.
        assertTrue(r.aguardarInicio(false, false, true));
        assertFalse(r.aguardarInicio(false, true, true));
        assertFalse(r.aguardarInicio(false, false, false));
        // A format error switches to VLC once, and a later VLC error does not switch back.
        assertTrue(r.trocar(ReservaVideo.Motivo.FORMATO));
        assertEquals(ReservaVideo.Motor.VLC, r.motor());
        assertFalse(r.trocar(ReservaVideo.Motivo.ERRO_VLC));
        ReservaVideo v = new ReservaVideo(ReservaVideo.Motor.VLC);
        // A reserve that starts on VLC and is then ended neither switches nor waits.
        v.encerrar();
        assertFalse(v.trocar(ReservaVideo.Motivo.DECODIFICADOR));
        assertFalse(v.aguardarInicio(false, false, true));
        assertEquals(ReservaVideo.Motor.VLC, v.motor());
    }

    private static InvalidResponseCodeException http(int status) {
        // Builds a Media3 HTTP error that carries only a status code.
        return new InvalidResponseCodeException(status, null, null, Collections.emptyMap(),
            new DataSpec(Uri.EMPTY), new byte[0]);
    }

    @Test
    public void motivoVemDoStatusHttpOuDoCodigo() {
        // The 403 is found two causes deep and turns code 3003 into ACESSO. A 404 gives REDE, so
        // the HTTP status takes precedence over the code.
        assertEquals(ReservaVideo.Motivo.ACESSO,
            ErroExoPlayer.motivo(3003, new IOException(new RuntimeException(http(403)))));
        assertEquals(ReservaVideo.Motivo.REDE, ErroExoPlayer.motivo(3003, http(404)));
        // With no HTTP status in the chain, code 3001 alone decides FORMATO.
        assertEquals(ReservaVideo.Motivo.FORMATO, ErroExoPlayer.motivo(3001, new IOException()));
        // The two arrays are paired by index: each Media3 code is mapped to the reason name at the
        // same position.
        int[] codigos = {2001, 2004, 2006, 2007, 6000, 3003, 4001, 5001, 10001, 1002, 7000};
        String[] motivos = {"REDE", "ACESSO", "ACESSO", "REDE", "ACESSO", "FORMATO",
            "DECODIFICADOR", "DECODIFICADOR", "ERRO_VLC", "OUTRO", "OUTRO"};
        for (int i = 0; i < codigos.length; i++) {
            assertEquals(motivos[i], ReservaVideo.motivoMedia3(codigos[i]).name());
        }
    }

    @Test
    public void erroDoVlcViraCodigoDoMedia3() {
        // Statuses map as 401 to 2004, 503 to REDE_VLC, and 400 to the fallback 1000.
        assertEquals(2004, ErroVlc.http(401));
        assertEquals(ErroVlc.REDE_VLC, ErroVlc.http(503));
        assertEquals(1000, ErroVlc.http(400));
        assertEquals(2004, ErroVlc.log("access_http", "HTTP/1.1 403 Forbidden"));
        assertEquals(ErroVlc.REDE_VLC, ErroVlc.log("http", "HTTP error: 404"));
        // "4040" is not read as status 404.
        assertEquals(1000, ErroVlc.log("http", "HTTP 4040"));
        assertEquals(ErroVlc.REDE_VLC, ErroVlc.log("https", "Connection failed"));
        // The same "connection failed" text gives REDE_VLC from https but 1000 from main, so the
        // module name matters, not the letter case.
        assertEquals(1000, ErroVlc.log("main", "connection failed"));
        assertEquals(4003, ErroVlc.log("avcodec", "could not open decoder"));
        assertEquals(1000, ErroVlc.log(null, "x"));
        // codigo searches the cause chain: a nested 403 gives 2004, a nested socket timeout gives
        // 2001, and anything else gives 1000.
        assertEquals(2004, ErroVlc.codigo(new IOException(new HttpRetryException("x", 403))));
        assertEquals(2001, ErroVlc.codigo(new RuntimeException(new SocketTimeoutException())));
        assertEquals(1000, ErroVlc.codigo(new IllegalStateException()));
    }

    @Test
    public void memoriaLembraOMotorPorCanalELimpaNoLimite() {
        // A separate preferences file "m" holds only MemoriaMotor's entries, so its size can be
        // counted.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("m", 0);
        MemoriaMotor m = new MemoriaMotor(prefs);
        assertEquals(ReservaVideo.Motor.MEDIA3, m.ler("c0"));
        // This stores 512 channels, c0 through c511.
        for (int i = 0; i < 512; i++) m.salvar("c" + i, ReservaVideo.Motor.VLC);
        assertEquals(ReservaVideo.Motor.VLC, m.ler("c0"));
        // Canal já guardado não limpa; um novo com 512 guardados limpa tudo.
        m.salvar("c0", ReservaVideo.Motor.MEDIA3);
        assertEquals(ReservaVideo.Motor.VLC, m.ler("c1"));
        assertEquals(ReservaVideo.Motor.MEDIA3, m.ler("c0"));
        m.salvar("novo", ReservaVideo.Motor.VLC);
        assertEquals(ReservaVideo.Motor.MEDIA3, m.ler("c1"));
        assertEquals(ReservaVideo.Motor.VLC, m.ler("novo"));
        // After the clear, only "novo" is left, so the file holds exactly one entry.
        assertEquals(1, prefs.getAll().size());
    }

    @Test
    public void pontaAoVivoSaltaAcimaDoMaximoEAceleraComFolga() {
        // Exactly MAX_MS behind stays put. One millisecond more jumps to the live edge.
        assertFalse(AoVivoPonta.pularParaPonta(AoVivoPonta.MAX_MS));
        assertTrue(AoVivoPonta.pularParaPonta(AoVivoPonta.MAX_MS + 1));
        // At normal speed, 8000 ms in the first argument stays at 1 and 8001 goes to VEL_MAX. At
        // VEL_MAX, 3000 keeps it and 2999 drops back to 1.
        assertEquals(1f, AoVivoPonta.velocidadeTs(8_000, 1f), 0f);
        assertEquals(AoVivoPonta.VEL_MAX, AoVivoPonta.velocidadeTs(8_001, 1f), 0f);
        assertEquals(AoVivoPonta.VEL_MAX, AoVivoPonta.velocidadeTs(3_000, AoVivoPonta.VEL_MAX), 0f);
        assertEquals(1f, AoVivoPonta.velocidadeTs(2_999, AoVivoPonta.VEL_MAX), 0f);
    }

    @Test
    public void provedorEsperaSoEmCodigoDeLimiteEDentroDoPrazo() {
        for (int c : new int[] {0, 429, 456, 458, 509}) {
            // With no session, the listed codes wait at 13999 against 10000 but not at 14000.
            assertTrue(SessaoPlay.deveEsperarProvedor(null, c, 13_999, 10_000));
        }
        assertFalse(SessaoPlay.deveEsperarProvedor(null, 429, 14_000, 10_000));
        // 409 and 503 are not treated as rate limits.
        assertFalse(SessaoPlay.deveEsperarProvedor(null, 409, 10_000, 10_000));
        assertFalse(SessaoPlay.deveEsperarProvedor(null, 503, 10_000, 10_000));
        SessaoPlay s = new SessaoPlay("s", "http://b", "d", "k", 10, 90_000, null, null, 1_000);
        // With this session the boundary moves: 60999 still waits and 61000 does not.
        assertTrue(SessaoPlay.deveEsperarProvedor(s, 429, 60_999, 0));
        assertFalse(SessaoPlay.deveEsperarProvedor(s, 429, 61_000, 0));
        SessaoPlay semEspera = new SessaoPlay("s", "http://b", "d", "k", 10, 0, null, null, 1_000);
        // A session built with 0 in the sixth argument does not wait, even at time 0.
        assertFalse(SessaoPlay.deveEsperarProvedor(semEspera, 429, 0, 0));
    }
}
