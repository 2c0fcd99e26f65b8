/*
 * Tests VlcPlayer, a Media3 Player whose VLC engine comes from a CriacaoFora.Criador, against a
 * loopback HTTP server with a 404 path and a short "live" path that counts its requests. Each test
 * opens a player on a real Activity and collects onPlayerError calls in erros. esperar polls while
 * idling the main looper, because engine creation and network work run on background threads. The
 * cases are a failing engine factory, a 404 classified after a probe, a live stream that ends and
 * is reopened once before STATE_ENDED, and a release that lands while the engine is being built.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerTest {

    private HttpServer servidor;
    /**
     * Counts /ao-vivo hits: 0 proves no connection was made, and 2 proves exactly one reopen.
     */
    private final AtomicInteger pedidosAoVivo = new AtomicInteger();
    /**
     * A concurrent list, since the esperar conditions read it while errors are being added.
     */
    private final List<PlaybackException> erros = new CopyOnWriteArrayList<>();
    private Activity tela;

    @Before
    public void subir() throws Exception {
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 picks a free port, which abrir reads back to build the URL.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/falta", troca -> {
            troca.sendResponseHeaders(404, -1);
            troca.close();
        });
        // Um "ao vivo" que entrega alguns bytes e fecha a conexao.
        servidor.createContext("/ao-vivo", troca -> {
            pedidosAoVivo.incrementAndGet();
            // 4096 zero bytes followed by a close, so each "live" response ends almost at once.
            byte[] corpo = new byte[4096];
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
    }

    @After
    public void descer() {
        servidor.stop(0);
    }

    private VlcPlayer abrir(String caminho, boolean aoVivo,
            CriacaoFora.Criador<VlcPlayer.Motor> criador) {
        VlcPlayer player = new VlcPlayer(tela, aoVivo, "TesteTV/1.0", criador);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException erro) {
                erros.add(erro);
            }
        });
        player.setMediaItem(MediaItem.fromUri(
                "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho));
        player.setPlayWhenReady(true);
        // prepare starts engine creation; everything after it happens asynchronously.
        player.prepare();
        return player;
    }

    /** Background threads run for real; the main looper is idled between short sleeps. */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Up to 2000 rounds of a 10 ms sleep plus 10 ms of looper time, about 20 s; the assert
        // afterwards fails the test on timeout.
        for (int i = 0; i < 2000 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condicao.getAsBoolean());
    }

    @Test
    public void falhaAoCriarMotorChegaComoErroDeDecodificador() throws Exception {
        // Throws an Error rather than an Exception; the test expects it to surface as error code
        // 4003, which ReservaVideo classifies as DECODIFICADOR.
        VlcPlayer player = abrir("/ao-vivo", false, () -> {
            throw new UnsatisfiedLinkError("libvlc.so");
        });
        esperar(() -> !erros.isEmpty());
        assertEquals(4003, erros.get(0).errorCode);
        assertEquals(ReservaVideo.Motivo.DECODIFICADOR,
                ReservaVideo.motivoMedia3(erros.get(0).errorCode));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertFalse(player.carregandoMotor());
        // With no engine, no request ever reaches the server.
        assertEquals(0, pedidosAoVivo.get());
    }

    @Test
    public void http404ViraErroDoVlcDepoisDaSonda() throws Exception {
        VlcPlayer player = abrir("/falta", false, null);
        esperar(() -> !erros.isEmpty());
        // Classification is finished before the error is reported, and exactly one error is
        // delivered.
        assertFalse(player.classificandoErro());
        assertEquals(1, erros.size());
        assertEquals(ErroVlc.REDE_VLC, erros.get(0).errorCode);
        assertEquals(ErroVlc.REDE_VLC, player.getPlayerError().errorCode);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        player.release();
    }

    @Test
    public void aoVivoQueAcabaReabreUmaVezSo() throws Exception {
        VlcPlayer player = abrir("/ao-vivo", true, null);
        esperar(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // One request for the first play and one for the reopen; the player then ends instead of
        // trying a third time.
        assertEquals(2, pedidosAoVivo.get());
        assertTrue(player.isCurrentMediaItemLive());
        assertTrue(erros.isEmpty());
        player.release();
    }

    @Test
    public void motorCriadoDepoisDoReleaseELiberado() throws Exception {
        // entrou signals that the factory has started, and segura holds the factory until release
        // has been called.
        CountDownLatch segura = new CountDownLatch(1), entrou = new CountDownLatch(1);
        List<VlcPlayer.Motor> criados = new CopyOnWriteArrayList<>();
        VlcPlayer player = abrir("/ao-vivo", false, () -> {
            entrou.countDown();
            segura.await();
            LibVLC vlc = new LibVLC(tela);
            VlcPlayer.Motor motor = new VlcPlayer.Motor(vlc, new MediaPlayer(vlc));
            criados.add(motor);
            return motor;
        });
        // True right after prepare, while the factory is still blocked.
        assertTrue(player.carregandoMotor());
        // The release must land while the engine is being built, not before the build starts.
        assertTrue(entrou.await(20, TimeUnit.SECONDS));
        player.release();
        segura.countDown();
        // The engine finished after release must be released too, both the media player and the
        // LibVLC instance, and only one engine is built.
        esperar(() -> criados.size() == 1
                && criados.get(0).mp.isReleased() && criados.get(0).vlc.isReleased());
        assertFalse(player.carregandoMotor());
        // Released before playback, so no request reaches the server and no error is reported.
        assertEquals(0, pedidosAoVivo.get());
        assertTrue(erros.isEmpty());
    }
}
