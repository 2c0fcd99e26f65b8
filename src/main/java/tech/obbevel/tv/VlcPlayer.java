package tech.obbevel.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.VideoSize;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Segundo motor do player: o libVLC por tras da interface Player do Media3, para que PlayerView
 * e PlayerActivity o tratem como tratam o ExoPlayer.
 *
 * O motor (LibVLC + MediaPlayer) nasce fora da thread principal e morre fora dela. Falhas chegam
 * como PlaybackException com os codigos do ErroVlc, e a PlayerActivity decide a reserva.
 */
final class VlcPlayer extends SimpleBasePlayer {

    /** Um LibVLC e o seu MediaPlayer, criados e liberados juntos. */
    static final class Motor {
        final LibVLC vlc;
        final MediaPlayer mp;

        Motor(LibVLC vlc, MediaPlayer mp) {
            this.vlc = vlc;
            this.mp = mp;
        }
    }

    /**
     * A creation still running after this long no longer counts as loading, so a stuck libVLC
     * lets the start timeout fire.
     */
    static final long LIMITE_CARGA_MS = 10_000L;
    // Same 10 s step as the ExoPlayer's rewind and forward buttons.
    private static final long SALTO_MS = 10_000L;
    private static final int PRAZO_SONDA_MS = 5_000;

    // One thread creates and releases every engine, so an old engine is gone before the next one
    // is built.
    private static final ExecutorService FUNDO = Executors.newSingleThreadExecutor(tarefa -> {
        Thread fio = new Thread(tarefa, "vlc-motor");
        fio.setDaemon(true);
        return fio;
    });
    private static final CriacaoFora.Liberador<Motor> LIBERADOR =
            FilaNativa.liberadorNoFundo(FUNDO, motor -> {
                motor.mp.release();
                motor.vlc.release();
            });
    private static final ListenableFuture<?> FEITO = Futures.immediateVoidFuture();

    private final Handler principal = new Handler(Looper.getMainLooper());
    private final CriacaoFora<Motor> criacao =
            new CriacaoFora<>(FUNDO, principal::post, LIBERADOR);
    private final CriacaoFora.Criador<Motor> criador;
    private final boolean aoVivo;
    private final String userAgent;
    private final Commands comandos;
    private final View.OnLayoutChangeListener janela =
            (v, esq, topo, dir, base, esqAntes, topoAntes, dirAntes, baseAntes) -> medirJanela();

    private Runnable aoCarregar;
    private Motor motor;
    private MediaItem item;
    private SurfaceView vista;
    private PlaybackException erro;
    private VideoSize tamanho = VideoSize.UNKNOWN;
    private int fase = STATE_IDLE;
    private boolean tocar;
    private float velocidade = 1f;
    private long posicaoMs;
    private long duracaoMs = C.TIME_UNSET;
    // Seek asked before the engine was playing; libVLC only seeks a running input.
    private long pendenteMs;
    private boolean comecou;
    private boolean reabriu;
    private boolean primeiroQuadro;
    private boolean classificando;
    // Bumped whenever the engine goes away, so a late error probe is dropped.
    private int geracao;

    VlcPlayer(Activity tela, boolean aoVivo, String userAgent) {
        this(tela, aoVivo, userAgent, null);
    }

    /** The criador is for tests; null builds the real engine. */
    VlcPlayer(Activity tela, boolean aoVivo, String userAgent,
            CriacaoFora.Criador<Motor> criador) {
        super(Looper.getMainLooper());
        Context app = tela.getApplicationContext();
        this.aoVivo = aoVivo;
        this.userAgent = userAgent;
        this.criador = criador != null ? criador : () -> criarMotor(app, userAgent);
        Commands.Builder cmds = new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE,
                COMMAND_STOP, COMMAND_RELEASE, COMMAND_SET_SPEED_AND_PITCH, COMMAND_SET_MEDIA_ITEM,
                COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_SET_VIDEO_SURFACE);
        // Ao vivo nao busca: toca sempre na ponta.
        if (!aoVivo) {
            cmds.addAll(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_BACK,
                    COMMAND_SEEK_FORWARD);
        }
        comandos = cmds.build();
    }

    private static Motor criarMotor(Context app, String userAgent) {
        LibVLC vlc = new LibVLC(app);
        try {
            if (userAgent != null) vlc.setUserAgent(userAgent, userAgent);
            return new Motor(vlc, new MediaPlayer(vlc));
        } catch (RuntimeException | Error falha) {
            // Um motor pela metade nao pode vazar o LibVLC.
            vlc.release();
            throw falha;
        }
    }

    /** Runs each time an engine finishes loading and has its media. */
    void aoCarregar(Runnable acao) {
        aoCarregar = acao;
    }

    /** True while an engine is being created, up to LIMITE_CARGA_MS. */
    boolean carregandoMotor() {
        return criacao.pendenteAte(SystemClock.elapsedRealtime(), LIMITE_CARGA_MS);
    }

    /** True while an engine error is being probed, before it is reported. */
    boolean classificandoErro() {
        return classificando;
    }

    MediaPlayer.TrackDescription[] audioTracks() {
        return motor == null ? null : motor.mp.getAudioTracks();
    }

    MediaPlayer.TrackDescription[] subtitleTracks() {
        return motor == null ? null : motor.mp.getSpuTracks();
    }

    int selectedTrack(boolean legenda) {
        if (motor == null) return -1;
        return legenda ? motor.mp.getSpuTrack() : motor.mp.getAudioTrack();
    }

    boolean selectTrack(boolean legenda, int id) {
        return motor != null && (legenda ? motor.mp.setSpuTrack(id) : motor.mp.setAudioTrack(id));
    }

    @Override
    protected State getState() {
        // The first frame is told once; SimpleBasePlayer clears it from its own copy as well.
        boolean quadro = primeiroQuadro;
        primeiroQuadro = false;
        State.Builder estado = new State.Builder()
                .setAvailableCommands(comandos)
                .setPlayWhenReady(tocar, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(item == null ? STATE_IDLE : fase)
                .setPlayerError(erro)
                .setPlaybackParameters(new PlaybackParameters(velocidade))
                .setSeekBackIncrementMs(SALTO_MS)
                .setSeekForwardIncrementMs(SALTO_MS)
                .setVideoSize(tamanho)
                .setNewlyRenderedFirstFrame(quadro)
                .setContentPositionMs(posicaoMs);
        if (item != null) {
            estado.setPlaylist(ImmutableList.of(new MediaItemData.Builder(item)
                    .setMediaItem(item)
                    .setIsSeekable(!aoVivo)
                    .setIsDynamic(aoVivo)
                    .setLiveConfiguration(aoVivo ? item.liveConfiguration : null)
                    .setDurationUs(aoVivo || duracaoMs == C.TIME_UNSET ? C.TIME_UNSET
                            : duracaoMs * 1000)
                    .build()));
        }
        return estado.build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(
            List<MediaItem> itens, int indice, long inicioMs) {
        item = itens.isEmpty() ? null : itens.get(0);
        posicaoMs = inicioMs == C.TIME_UNSET ? 0 : inicioMs;
        pendenteMs = posicaoMs;
        duracaoMs = C.TIME_UNSET;
        reabriu = false;
        // A new item while open replaces the engine's media; no item at all stops it.
        if (fase != STATE_IDLE) {
            if (item == null) handleStop();
            else abrir();
        }
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        if (item == null || fase != STATE_IDLE) return FEITO;
        erro = null;
        abrir();
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean tocar) {
        this.tocar = tocar;
        if (motor != null && (fase == STATE_BUFFERING || fase == STATE_READY)) {
            if (tocar) motor.mp.play();
            else motor.mp.pause();
        }
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleSeek(int indice, long posicao, int comando) {
        if (aoVivo || posicao == C.TIME_UNSET) return FEITO;
        posicaoMs = posicao;
        pendenteMs = posicao;
        if (fase == STATE_ENDED) {
            // libVLC nao volta de um fim: abre de novo e busca ao tocar.
            abrir();
        } else if (motor != null && comecou) {
            motor.mp.setTime(posicao);
            pendenteMs = 0;
        }
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleSetPlaybackParameters(PlaybackParameters parametros) {
        velocidade = parametros.speed;
        if (motor != null) motor.mp.setRate(velocidade);
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleSetVideoOutput(Object saida) {
        // Only a SurfaceView, which is what PlayerView hands out by default.
        trocarVista(saida instanceof SurfaceView ? (SurfaceView) saida : null);
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleClearVideoOutput(Object saida) {
        if (saida == null || saida == vista) trocarVista(null);
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        criacao.cancelar();
        liberarMotor();
        fase = STATE_IDLE;
        return FEITO;
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        criacao.cancelar();
        liberarMotor();
        trocarVista(null);
        return FEITO;
    }

    /** Drops the current engine and asks for a new one; only the newest request is delivered. */
    private void abrir() {
        liberarMotor();
        fase = STATE_BUFFERING;
        criacao.pedir(SystemClock.elapsedRealtime(), criador, new CriacaoFora.Receptor<Motor>() {
            @Override public void pronto(Motor novo) {
                ligar(novo);
            }

            @Override public void falhou(Throwable causa) {
                falhar(ErroVlc.codigo(causa), causa);
            }
        });
    }

    private void ligar(Motor novo) {
        motor = novo;
        novo.mp.setEventListener(evento -> {
            if (motor == novo) aoEvento(novo, evento);
        });
        ligarVideo();
        Media midia = new Media(novo.vlc, item.localConfiguration.uri);
        novo.mp.setMedia(midia);
        // O MediaPlayer segura a sua propria referencia.
        midia.release();
        novo.mp.setRate(velocidade);
        if (tocar) novo.mp.play();
        else fase = STATE_READY;
        invalidateState();
        if (aoCarregar != null) aoCarregar.run();
    }

    private void aoEvento(Motor dono, MediaPlayer.Event evento) {
        // While the error is probed, or once it is out, nothing else moves the state.
        if (classificando || erro != null) return;
        switch (evento.type) {
            case MediaPlayer.Event.Opening:
                fase = STATE_BUFFERING;
                break;
            case MediaPlayer.Event.Buffering:
                fase = comecou && evento.getBuffering() >= 100f ? STATE_READY : STATE_BUFFERING;
                break;
            case MediaPlayer.Event.Playing:
                comecou = true;
                fase = STATE_READY;
                if (pendenteMs > 0) dono.mp.setTime(pendenteMs);
                pendenteMs = 0;
                // Pausado durante a abertura: o libVLC so pausa uma entrada que ja toca.
                if (!tocar) dono.mp.pause();
                break;
            case MediaPlayer.Event.TimeChanged:
                posicaoMs = evento.getTimeChanged();
                long duracao = dono.mp.getLength();
                duracaoMs = duracao > 0 ? duracao : C.TIME_UNSET;
                break;
            case MediaPlayer.Event.EndReached:
                // Uma transmissao ao vivo que acabou e reaberta uma vez, com motor novo.
                if (aoVivo && FilaNativa.precisaReabrir(STATE_ENDED, reabriu)) {
                    reabriu = true;
                    abrir();
                } else {
                    fase = STATE_ENDED;
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                classificar();
                break;
            default:
                return;
        }
        invalidateState();
    }

    /**
     * libVLC 3 says only that it failed. The probe asks the server the same URL, with the same user
     * agent, on its own thread, so a slow server never holds up the engine thread.
     */
    private void classificar() {
        classificando = true;
        int minha = geracao;
        String url = item.localConfiguration.uri.toString();
        Thread sonda = new Thread(() -> {
            int codigo = sondar(url, userAgent);
            principal.post(() -> {
                if (minha != geracao) return;
                classificando = false;
                falhar(codigo, null);
            });
        }, "vlc-sonda");
        sonda.setDaemon(true);
        sonda.start();
    }

    static int sondar(String url, String userAgent) {
        // Without HTTP there is nobody to ask: the failure stays the engine's own.
        if (!url.toLowerCase(Locale.ROOT).startsWith("http")) return ErroVlc.REDE_VLC;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(PRAZO_SONDA_MS);
            con.setReadTimeout(PRAZO_SONDA_MS);
            if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
            int status = con.getResponseCode();
            // A server that serves the URL puts the failure on VLC itself (container or codec),
            // which still allows the switch to Media3.
            return status >= 400 ? ErroVlc.http(status) : ErroVlc.REDE_VLC;
        } catch (IOException | RuntimeException falha) {
            return ErroVlc.codigo(falha);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private void falhar(int codigo, Throwable causa) {
        erro = new PlaybackException("VLC falhou: " + codigo, causa, codigo);
        fase = STATE_IDLE;
        invalidateState();
    }

    /** Detaches the engine on the main thread and releases it on the engine thread. */
    private void liberarMotor() {
        geracao++;
        classificando = false;
        comecou = false;
        Motor velho = motor;
        motor = null;
        if (velho == null) return;
        velho.mp.setEventListener(null);
        velho.mp.getVLCVout().detachViews();
        LIBERADOR.liberar(velho);
    }

    private void trocarVista(SurfaceView nova) {
        if (vista != null) vista.removeOnLayoutChangeListener(janela);
        vista = nova;
        if (nova != null) nova.addOnLayoutChangeListener(janela);
        ligarVideo();
    }

    private void ligarVideo() {
        if (motor == null) return;
        IVLCVout vout = motor.mp.getVLCVout();
        vout.detachViews();
        if (vista == null) return;
        vout.setVideoView(vista);
        vout.attachViews(this::novoLayout);
        medirJanela();
    }

    private void medirJanela() {
        if (motor != null && vista != null && vista.getWidth() > 0) {
            motor.mp.getVLCVout().setWindowSize(vista.getWidth(), vista.getHeight());
        }
    }

    /**
     * libVLC's vout asks for a layout once it knows the picture. PlayerView sizes its surface
     * from the VideoSize, and its shutter opens on the first frame.
     */
    private void novoLayout(IVLCVout vout, int largura, int altura,
            int visivelLargura, int visivelAltura, int sarNum, int sarDen) {
        if (visivelLargura <= 0 || visivelAltura <= 0) return;
        float proporcao = sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1f;
        tamanho = new VideoSize(visivelLargura, visivelAltura, 0, proporcao);
        primeiroQuadro = true;
        invalidateState();
    }
}
