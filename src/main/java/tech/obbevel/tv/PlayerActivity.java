/*
 * Plays one video or live channel full screen from the URL and options in its launch Intent, on an
 * ExoPlayer or a VlcPlayer engine, and moves to another engine through ReservaVideo when opening
 * fails or the start deadline passes. Main-thread Handlers drive the repeating work: progress each
 * second, live-edge tracking, the skip-intro check and the next-episode countdown. onStop cancels
 * most of it, and onStart re-arms it and reopens the engine from a RetomadaVideo snapshot. Each
 * engine gets its own Ouvinte, which drops events once that engine is replaced. The screen
 * finishes itself only in closeWithResult, which writes position, timing, session and channel into
 * the result Intent and then releases the engine.
 */
package tech.obbevel.tv;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Extra keys shared by the launch Intent and the result Intent. EXTRA_CANAL is read as the
     * starting channel index and written back as the current one. EXTRA_POS_MS, EXTRA_DUR_MS,
     * EXTRA_TOCOU_MS, EXTRA_ESPERA_MS, EXTRA_NEXT, EXTRA_ERRO, EXTRA_SESSAO and
     * EXTRA_SESSAO_CORTADA are only ever written into the result.
     */
    public static final String EXTRA_ABERTURA_ID = "aberturaId";
    public static final String EXTRA_ALT_ROTULOS = "altRotulos";
    public static final String EXTRA_ALT_URLS = "altUrls";
    public static final String EXTRA_AVISAR_ERRO = "avisarErro";
    public static final String EXTRA_CANAIS_NOMES = "canaisNomes";
    public static final String EXTRA_CANAIS_URLS = "canaisUrls";
    public static final String EXTRA_CANAL = "canal";
    public static final String EXTRA_DUR_MS = "durMs";
    public static final String EXTRA_ERRO = "erro";
    public static final String EXTRA_ESPERA_MS = "esperaMs";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_NEXT = "next";
    public static final String EXTRA_NEXT_START_MS = "nextStartMs";
    public static final String EXTRA_NEXT_TITLE = "nextTitle";
    public static final String EXTRA_NEXT_URL = "nextUrl";
    public static final String EXTRA_PEDIDO_EM = "pedidoEm";
    public static final String EXTRA_POS_MS = "posMs";
    public static final String EXTRA_ROTULO = "rotulo";
    public static final String EXTRA_SESSAO = "sessao";
    public static final String EXTRA_SESSAO_CORTADA = "sessaoCortada";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_TIMEOUT_S = "timeoutS";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TOCOU_MS = "tocouMs";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_USER_AGENT = "userAgent";

    /**
     * The screen that is currently open, used by marcaDaAbertura and by the access deadline check.
     * onCreate sets it. closeWithResult and onDestroy clear it only while it still points at this
     * instance, so an older screen being torn down does not clear a newer one.
     */
    static PlayerActivity active;
    /**
     * Each Handler runs on the main looper and holds one family of delayed tasks. That lets a
     * whole family be cancelled with removeCallbacksAndMessages(null) without touching the others.
     */
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    // Prazo de acesso vencido: avisa o plugin.
    private final Runnable accessExpired = () -> {
        // The deadline only reaches the plugin while this is still the active screen and is not
        // closing. Nothing here closes the screen by itself.
        if (active == this && !isFinishing() && BtPlayerPlugin.instance != null) {
            BtPlayerPlugin.instance.prazoVencido();
        }
    };
    /**
     * Returned as "authError". It is set by stopAccess, or when an ACESSO failure ends playback on
     * a launch that carried an expiresIn deadline.
     */
    private boolean accessError = false;
    /**
     * Set only by fail() and returned as EXTRA_ERRO, so a channel failure that only shows a
     * message on screen leaves it false.
     */
    private boolean falhouTocar = false;

    private PlayerView playerView;
    /**
     * The current engine, either an ExoPlayer or a VlcPlayer. It is null between liberarMotorAtual
     * and the next assignment, and after release. Callbacks compare a captured reference against
     * it to tell whether their engine is still the current one.
     */
    private Player player;
    /**
     * Views from the custom layout. All of them become null when onCreate falls back to a bare
     * PlayerView, so every use null-checks them.
     */
    private View playPause, timeBar, timeText, rewButton, ffwdButton, botaoAjustes;
    private DefaultHttpDataSource.Factory http;
    private MemoriaMotor memoriaMotor;
    /**
     * Key for MemoriaMotor: the URL passed to novoItem, or the channel URL applied in onStop.
     */
    private String identidadeItem;
    /**
     * Becomes true the first time the current item actually plays. Until then the start deadline
     * and the wait-for-provider path stay armed.
     */
    private boolean itemComecou;
    /**
     * Snapshot taken in onStop and consumed once in onStart to reopen the same source at the saved
     * position.
     */
    private RetomadaVideo retomada;

    // ── Canal do "assistir agora" ───────────────────────────────────────────
    // Lista de canais vinda do app; enquanto ativa, as setas podem trocar de
    // canal na hora.
    private boolean liveExtra = false;
    /**
     * Null unless the launch is live. Channel arrows, the channel notice and the channel index in
     * the result all depend on it.
     */
    private TrocaCanal trocaCanal;
    private TextView tituloView, avisoCanal;
    /**
     * canalPendente is true between an arrow press and the delayed sintonizar. trocouCanal stays
     * true once any channel switch has been applied, and it changes how a final failure is
     * handled.
     */
    private boolean canalPendente = false, trocouCanal = false;
    private final Handler canalHandler = new Handler(Looper.getMainLooper());
    private ReservaVideo reserva;
    private final Handler aoVivoHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once a second for a live ExoPlayer. When the engine reports the item as live (the hls
     * branch), it drops any speed this loop set and may seek to the default live position when
     * AoVivoPonta.pularParaPonta accepts the offset. Otherwise it asks AoVivoPonta.velocidadeTs
     * for a speed from the buffered lead. For example, buffered 8000 ms and position 5000 ms give
     * adiantado 3000. Speed is only touched while playing and not buffering.
     */
    private final Runnable acompanharAoVivo = new Runnable() {
        @Override public void run() {
            if (finishing || stopped || !liveExtra || !(player instanceof ExoPlayer)) return;
            ExoPlayer ep = (ExoPlayer) player;
            boolean hls = ep.isCurrentMediaItemLive();
            long atraso = hls ? ep.getCurrentLiveOffset() : -1L;
            long adiantado = ep.getBufferedPosition() - ep.getCurrentPosition();
            if (ep.getPlayWhenReady() && ep.getPlaybackState() != Player.STATE_BUFFERING) {
                if (hls) {
                    if (aceleradoPorNos) {
                        ep.setPlaybackSpeed(1f);
                        aceleradoPorNos = false;
                    }
                    if (AoVivoPonta.pularParaPonta(atraso)) ep.seekToDefaultPosition();
                } else {
                    float atual = ep.getPlaybackParameters().speed;
                    float nova = AoVivoPonta.velocidadeTs(adiantado, atual);
                    if (nova != atual) {
                        ep.setPlaybackSpeed(nova);
                        // Records whether the current non-1x speed came from this loop, so the hls
                        // branch knows it may reset it.
                        aceleradoPorNos = nova != 1f;
                    }
                }
            }
            long agora = SystemClock.elapsedRealtime();
            // The diagnostic log is throttled to one line every 5 seconds, although the loop runs
            // every second. atraso is logged as -1 outside the hls branch.
            if (agora - ultimoLogAoVivo >= 5_000L) {
                ultimoLogAoVivo = agora;
                Log.i("BTV_ATRASO",
                    "hls=" + hls + " atraso_ms=" + atraso
                        + " adiantado_ms=" + adiantado + " vel=" + ep.getPlaybackParameters().speed);
            }
            aoVivoHandler.postDelayed(this, 1_000L);
        }
    };
    private boolean aceleradoPorNos = false;
    private long ultimoLogAoVivo = 0L;
    /**
     * Runnables kept as fields so removeCallbacks can match the exact instance that was posted.
     */
    private final Runnable sintonizarRun = this::sintonizar;
    private final Runnable esconderAvisoRun = this::esconderAvisoCanal;
    private final Runnable canalEstourouRun = this::tempoInicialEsgotado;
    private final Handler inicioHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by armarPrazoInicial on inicioHandler. It runs tempoInicialEsgotado when the item has
     * not started in time.
     */
    private final Runnable inicioEstourou = this::tempoInicialEsgotado;
    private final ForcaVlc forcaVlc = new ForcaVlc(false);
    private SharedPreferences reinicioPrefs;
    /**
     * Generation counter. Each Ouvinte records the generation it was created in, and invalidar is
     * called whenever the engine is released or the channel changes, so late events from an old
     * engine fail Ouvinte.valido().
     */
    private final DonoVideo donoVideo = new DonoVideo();
    /**
     * Replaced in onCreate with the launch start position, and with a zero one for each new
     * channel.
     */
    private ProgressoPlayer progresso = new ProgressoPlayer(0);
    private final Handler progressoHandler = new Handler(Looper.getMainLooper());
    /**
     * One-second progress loop. It is started in onStart, stops itself when finishing or stopped,
     * and is also cleared in onStop and closeWithResult.
     */
    private final Runnable progressoRun = new Runnable() {
        @Override public void run() {
            if (finishing || stopped) return;
            atualizarProgresso();
            progressoHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Clock of the previous progress tick and whether playback was running then. Both are passed
     * to ProgressoPlayer.tick so it can measure time actually played between ticks.
     */
    private long ultimoTick = 0L;
    private boolean estavaTocando = false;
    private static final int HIDE_MS = 4000;
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    // Com um dialog aberto o auto-hide nao esconde os controles.
    private boolean dialogOpen = false;
    /**
     * Runs after HIDE_MS unless armHide restarts it first.
     */
    private final Runnable hideRun = this::hideIfPlaying;
    // Botao "Pular abertura".
    private TextView pularBotao;
    private TextView seloMotor;
    private final PularAbertura pularAbertura = new PularAbertura();
    /**
     * Shows whether the OK press began on the skip button. Releasing OK then only skips when the
     * press started there and not on some other control.
     */
    private boolean okNoPular = false; // sabe se o pressionar do OK comecou em cima do botao de pular.
    private String aberturaId = null;
    /**
     * Static lock and storage for the intro mark, because marcaDaAbertura may be called off the UI
     * thread and before any screen exists. The times stay -1 until a mark arrives, and the stored
     * mark outlives closed screens. lerMarcaGuardada checks the id before using it.
     */
    private static final Object MARCA_TRAVA = new Object();
    private static String marcaId = null;
    private static double marcaInicioS = -1, marcaFimS = -1;
    private final Handler pularHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks the skip button every 250 ms. onStart starts it only when PularAbertura reports
     * itself active.
     */
    private final Runnable pularRun = new Runnable() {
        @Override public void run() {
            if (finishing || stopped) return;
            olharPular();
            pularHandler.postDelayed(this, 250L);
        }
    };
    /**
     * Fallback posted 2.5 s after onCreate while a mark is still pending. It tells PularAbertura
     * to go on without one.
     */
    private final Runnable prazoMarcaRun = () -> {
        pularAbertura.semMarca();
        olharPular();
    };

    // ── "Proximo episodio": contagem no fim do video ──
    private boolean hasNext = false;
    private TextView nextCard;
    private final ContagemProximo contagemProximo = new ContagemProximo();
    private boolean stopped = false; // entre onStop e onStart
    private final Handler proximoHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks the countdown once a second. When tick() reports the end, the screen closes asking for
     * the next episode.
     */
    private final Runnable proximoRun = new Runnable() {
        @Override public void run() {
            if (finishing || stopped || !contagemProximo.ativa()) return;
            if (contagemProximo.tick()) {
                closeWithResult(false, true);
                return;
            }
            atualizarCartaoProximo();
            proximoHandler.postDelayed(this, 1_000L);
        }
    };

    // ── Ajustes ─────────────────────────────────────────────────────────────
    private boolean pipMode = false;     // janelinha de cantinho ligada
    private float speed = 1.0f;          // velocidade atual
    /**
     * Index 2 (1x) is the default selection in showSpeed when the current speed is not in the
     * list.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * fontes and rotulos are parallel lists: index 0 is the launch URL, alternatives follow, and
     * fonte indexes the one playing. A channel switch collapses both to a single entry with an
     * empty label.
     */
    private final List<String> fontes = new ArrayList<>();
    private final List<String> rotulos = new ArrayList<>();
    private int fonte = 0;
    private final TrocaQualidade trocaQualidade = new TrocaQualidade();
    /**
     * True once the current source reached READY. It is cleared whenever the source changes or the
     * screen stops, so avaliarTravada does not count the startup buffering of a new source as a
     * stall.
     */
    private boolean fontePronta = false;
    private final Handler trocaHandler = new Handler(Looper.getMainLooper());
    private final Runnable travaRun = this::avaliarTravada;

    private static final long SEEK_MS = 10_000L;

    private boolean finishing = false;
    private boolean liveMode = false;
    private View durationView;
    private TextView liveBadge;
    private View nextButton;
    private PrimeiroQuadro primeiroQuadro = new PrimeiroQuadro(0, 0);
    private final PulsoSessao pulsoSessao = new PulsoSessao();
    private SessaoPlay sessaoPlay = null;
    private String sessaoCortada = null;
    /**
     * abriuEm is the creation time that SessaoPlay.deveEsperarProvedor measures from. posAbertura
     * is the start position of the last abrirMotor call, reused when the same source is reopened
     * after a provider wait.
     */
    private long abriuEm = 0, posAbertura = 0;
    /**
     * Time of the last "changing device" toast. It keeps repeated provider waits to one toast
     * every 6 seconds.
     */
    private long avisouTrocaEm = 0;
    private boolean fitMode = false;

    public void atualizarPrazo(double segundos) {
        // Replaces any pending deadline. Zero or negative closes at once as an access error, and
        // for example 1.5 s posts the expiry 1500 ms later.
        accessHandler.removeCallbacks(accessExpired);
        if (segundos <= 0.0) stopAccess();
        else accessHandler.postDelayed(accessExpired, (long) (segundos * 1_000));
    }
    public void stopAccess() { accessError = true; closeWithResult(true, false); }

    private void armarPrazoInicial() {
        // Both start timers are cleared first, so calling this repeatedly never stacks two
        // deadlines. A new one is armed only when ReservaVideo.aguardarInicio says the current
        // state still needs one.
        inicioHandler.removeCallbacks(inicioEstourou);
        canalHandler.removeCallbacks(canalEstourouRun);
        if (finishing || reserva == null || player == null
            || !reserva.aguardarInicio(stopped, itemComecou, player.getPlayWhenReady())) return;
        // The delay comes from TrocaCanal.limiteInicioMs using EXTRA_TIMEOUT_S, or 0 when that
        // extra is absent.
        inicioHandler.postDelayed(inicioEstourou,
            TrocaCanal.limiteInicioMs(getIntent().getIntExtra(EXTRA_TIMEOUT_S, 0)));
    }
    private void tempoInicialEsgotado() {
        // While the VLC engine is still classifying an error, the deadline is ignored and the
        // error is left to that path.
        if (player instanceof VlcPlayer
            && ((VlcPlayer) player).classificandoErro()) return;
        if (player instanceof VlcPlayer
            && ((VlcPlayer) player).carregandoMotor()) {
            // Uma abertura em andamento nao esgota o prazo.
            armarPrazoInicial();
            return;
        }
        // The conditions are checked again because playback may have started or the screen stopped
        // since the timer was posted. The next engine is tried with reason TEMPO_INICIAL, and only
        // when none is left does playback fail for good.
        if (finishing || reserva == null || player == null
            || !reserva.aguardarInicio(stopped, itemComecou, player.getPlayWhenReady())) return;
        if (!tentarReserva(ReservaVideo.Motivo.TEMPO_INICIAL, 0)) falhaFinal();
    }
    // Abre um item novo com uma reserva de motores nova.
    private void novoItem(String itemId, long inicio) {
        // Sets the memory key and a fresh engine reserve, then opens at the requested position
        // with play on. Outside live the remembered engine is not consulted, so only the fixed-VLC
        // setting shapes the first engine.
        identidadeItem = itemId;
        itemComecou = false;
        // Em ao vivo, comeca pelo motor lembrado para este item.
        reserva = new ReservaVideo(forcaVlc.motorInicial(vlcFixo(),
            liveExtra ? memoriaMotor.ler(itemId) : null));
        abrirMotor(itemId, inicio, true);
    }
    private void abrirMotor(String url, long inicio, boolean tocar) {
        // Opening steps in order: clear the pending start, stall and countdown timers, mark the
        // source not ready, release the old engine, build the new one, attach it to the view and a
        // listener, apply live mode, set play state, prepare. Releasing first means the two
        // engines never coexist.
        posAbertura = inicio;
        inicioHandler.removeCallbacks(inicioEstourou);
        trocaHandler.removeCallbacks(travaRun);
        cancelarProximo();
        fontePronta = false;
        itemComecou = false;
        playerView.setControllerAutoShow(
            ControlesPlayer.autoShow(liveExtra, false));
        liberarMotorAtual();
        try {
            if (reserva.motor() == ReservaVideo.Motor.VLC) {
                // The VLC engine gets its item and speed here, while ExoPlayer gets them inside
                // novoPlayer. When the VLC engine finishes loading it re-arms the deadline, but
                // only if it is still current.
                VlcPlayer motor = new VlcPlayer(this, liveExtra,
                    ReceitaPlayer.userAgent(getIntent().getStringExtra(EXTRA_USER_AGENT)));
                motor.aoCarregar(() -> {
                    if (player == motor && !finishing) armarPrazoInicial();
                });
                player = motor;
                motor.setMediaItem(itemDaFonte(url));
                player.setPlaybackSpeed(speed);
            } else {
                player = novoPlayer(url);
            }
            playerView.setPlayer(player);
            // Live always starts at the default position, so a saved position only applies to
            // on-demand items greater than zero.
            if (!liveExtra && inicio > 0) player.seekTo(inicio);
            player.addListener(new Ouvinte(player));
            applyLiveMode();
            // setPlayWhenReady and prepare can lead into callbacks that replace the engine or
            // start closing the screen. The checks against the captured reference stop work on an
            // engine that is no longer current.
            Player atual = player;
            // A stopped screen prepares the engine paused, and onStart reopens it with the saved
            // play state.
            atual.setPlayWhenReady(tocar && !stopped);
            if (atual != this.player || finishing) return;
            atual.prepare();
            if (atual == this.player && !finishing) {
                armarPrazoInicial();
                armarAcompanhamentoAoVivo();
            }
            atualizarSeloMotor();
        } catch (RuntimeException | LinkageError erro) {
            if (!tentarReserva(reserva.motor() == ReservaVideo.Motor.VLC
                ? ReservaVideo.motivoMedia3(ErroVlc.codigo(erro))
                : ReservaVideo.Motivo.OUTRO, 0)) falhaFinal();
        }
    }

    // VLC fixo so vale quando o ForcaVlc permite a escolha do motor.
    private boolean vlcFixo() {
        // Stored in the "teste_motor" preferences. It is read fresh on each call, so
        // alternarVlcFixo takes effect on the next engine choice.
        return forcaVlc.permitido()
            && getSharedPreferences("teste_motor", MODE_PRIVATE).getBoolean("vlc_fixo", false);
    }
    // Atalho oculto do controle: alterna entre VLC fixo e escolha automatica.
    private void alternarVlcFixo() {
        // The preference is saved and announced even when nothing is playing. With an engine and
        // sources present, the reserve is rebuilt with the new choice and the current source
        // reopens at the current position (0 for live) with the same play state.
        boolean novo = !vlcFixo();
        getSharedPreferences("teste_motor", MODE_PRIVATE).edit().putBoolean("vlc_fixo", novo).apply();
        Toast.makeText(this, novo ? "Motor VLC ligado (fixo)" : "Motor automatico",
            Toast.LENGTH_SHORT).show();
        if (finishing || stopped || reserva == null || player == null || fontes.isEmpty()) return;
        // Mesmo roteiro da reserva: guarda posicao e estado, troca o motor.
        boolean tocar = player.getPlayWhenReady();
        observarProgresso();
        long inicio = liveExtra ? 0 : progresso.posicao();
        reserva = new ReservaVideo(forcaVlc.motorInicial(novo,
            liveExtra ? memoriaMotor.ler(identidadeItem) : null));
        abrirMotor(fontes.get(fonte), inicio, tocar);
    }
    private void atualizarSeloMotor() {
        // The badge is created once, on first need, and added to the PlayerView's parent at the
        // top-end corner. It is visible only while the engine is a VlcPlayer, and is never created
        // unless ForcaVlc allows engine choice.
        if (!forcaVlc.permitido() || playerView == null) return;
        if (seloMotor == null) {
            seloMotor = new TextView(this);
            seloMotor.setText("VLC");
            seloMotor.setTextColor(Color.WHITE);
            seloMotor.setTextSize(12);
            seloMotor.setPadding(14, 4, 14, 4);
            seloMotor.setBackgroundColor(0x99E65100);
            seloMotor.setFocusable(false);
            seloMotor.setClickable(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
            lp.setMargins(0, 12, 16, 0);
            ((ViewGroup) playerView.getParent()).addView(seloMotor, lp);
        }
        seloMotor.setVisibility(player instanceof VlcPlayer ? View.VISIBLE : View.GONE);
    }

    private boolean tentarReserva(ReservaVideo.Motivo motivo, int codigoOrigem) {
        if (finishing || stopped || reserva == null) return false;
        ReservaVideo.Motor origem = reserva.motor();
        // Play state and position are captured before trocar so the next engine continues the same
        // way. With no engine at all it defaults to playing.
        boolean tocar = player == null || player.getPlayWhenReady();
        observarProgresso();
        long inicio = liveExtra ? 0 : progresso.posicao();
        // False from trocar means no engine is left. The method logs and returns false, and the
        // caller decides whether to fail.
        if (!reserva.trocar(motivo)) {
            Log.w("BtPlayer", "reserva encerrada motor=" + origem
                + " motivo=" + motivo + " codigo=" + codigoOrigem);
            return false;
        }
        Log.i("BtPlayer", "reserva motor=" + origem + " destino=" + reserva.motor()
            + " motivo=" + motivo + " codigo=" + codigoOrigem);
        // Mesmo item, na mesma posicao.
        abrirMotor(fontes.get(fonte), inicio, tocar);
        return true;
    }

    // Liga o pulso da sessao; se a sessao for cortada, fecha o player.
    void receberSessao(SessaoPlay s) {
        // Clears the pending slot so a later onCreate does not take the same session again. When
        // the session is cut, the engine is stopped and the screen closes, with the cut id later
        // put in the result. A session received while stopped is told right away that the screen
        // is in the background.
        if (s == null || finishing) return;
        SessaoPlay.pendente = null;
        sessaoPlay = s;
        pulsoSessao.ligar(s, cortada -> {
            if (finishing) return;
            sessaoCortada = cortada;     // a sala fechou esta janela
            if (player != null) player.stop();
            closeWithResult(false, false);
        });
        if (stopped) pulsoSessao.frente(false);
    }

    // Se a sessao pede para esperar o provedor, reabre a mesma fonte em 2s.
    private boolean esperarProvedor(int codigoHttp) {
        // Only applies before the item has started, with no channel switch and at least one
        // source. A true return means the error is handled and the caller must stop there.
        if (finishing || stopped || trocouCanal || itemComecou || fontes.isEmpty()) return false;
        long agora = SystemClock.elapsedRealtime();
        if (!SessaoPlay.deveEsperarProvedor(sessaoPlay, codigoHttp, agora, abriuEm)) return false;
        if (agora - avisouTrocaEm > 6_000L) {
            avisouTrocaEm = agora;
            Toast.makeText(this, "Trocando de aparelho\u2026", Toast.LENGTH_LONG).show();
        }
        String url = fontes.get(fonte);
        long pos = posAbertura;
        // Posted on canalHandler so that closing the screen removes it. If the screen is stopped,
        // or the channel was changed, when it fires, nothing is reopened.
        canalHandler.postDelayed(() -> {
            // The reopen also gives up when a channel switch is pending, since sintonizar will
            // open another URL.
            if (!finishing && !stopped && !canalPendente && !trocouCanal) abrirMotor(url, pos, true);
        }, SessaoPlay.TENTAR_PROVEDOR_MS);
        return true;
    }

    // Fracasso definitivo: depois de trocar de canal so avisa na tela; senao fecha o player.
    private void falhaFinal() {
        // Ends the reserve and clears all start and stall timers so none of them fires again.
        // After a channel switch the screen stays open with the engine stopped and a notice, so
        // the user can still change channel. Otherwise fail() closes the screen.
        if (reserva != null) reserva.encerrar();
        inicioHandler.removeCallbacks(inicioEstourou);
        canalHandler.removeCallbacks(canalEstourouRun);
        trocaHandler.removeCallbacks(travaRun);
        if (trocouCanal) {
            if (player != null) player.stop();
            mostrarAvisoCanal("Não foi possível tocar este canal");
        } else fail();
    }

    private boolean aoVivo() {
        // Live counts if the launch said so, if live mode was detected, or if the current engine
        // reports a live item.
        return liveExtra || liveMode
            || (player != null && player.isCurrentMediaItemLive());
    }

    private void observarProgresso() {
        if (player == null) return;
        // While the engine holds an error, the position goes through observarErro, so
        // ProgressoPlayer can handle it apart from normal playback.
        if (player.getPlayerError() != null) {
            progresso.observarErro(player.getCurrentPosition(), player.getDuration());
        } else progresso.observar(player.getCurrentPosition(), player.getDuration());
    }
    private void enviarProgresso() {
        // Progress reaches the plugin only for on-demand items.
        if (!aoVivo() && BtPlayerPlugin.instance != null) {
            BtPlayerPlugin.instance.progresso(progresso.posicao(), progresso.duracao());
        }
    }
    private void atualizarProgresso() {
        if (finishing) return;
        long agora = SystemClock.elapsedRealtime();
        observarProgresso();
        // The restart record gets a heartbeat each tick, with position 0 for live.
        // ProgressoPlayer.tick decides whether this tick also sends progress, given the elapsed
        // time (never negative) and whether the last tick was playing.
        if (reinicioPrefs != null) {
            Reinicio.batida(reinicioPrefs, aoVivo() ? 0 : progresso.posicao(),
                progresso.duracao(), pulsoSessao.sessao(), System.currentTimeMillis(), false);
        }
        if (progresso.tick(aoVivo(), estavaTocando, Math.max(0L, agora - ultimoTick))) {
            enviarProgresso();
        }
        ultimoTick = agora;
        // Computed after the tick so the next tick knows whether this interval was spent playing.
        estavaTocando = player != null && player.isPlaying() && !stopped;
    }

    private void hideIfPlaying() {
        // Controls stay up while paused or while a dialog is open. After hiding them, focus moves
        // to a visible skip button so the next OK triggers it.
        if (playerView != null && player != null && player.isPlaying()
            && !dialogOpen && !finishing) {
            playerView.hideController();
            if (pularBotao != null && pularBotao.getVisibility() == View.VISIBLE) {
                pularBotao.requestFocus();
            }
        }
    }

    private void armHide() {
        // Restarts the 4-second countdown. Any earlier pending hide is dropped first.
        hideHandler.removeCallbacks(hideRun);
        hideHandler.postDelayed(hideRun, HIDE_MS);
    }

    // Marca entregue pelo app: guarda e avisa a tela aberta, se houver.
    static void marcaDaAbertura(String slug, double inicioS, double fimS) {
        // The mark is stored under the lock first, so a screen created later still finds it in
        // onCreate. active is read once into a local, so the null check and the call see the same
        // screen, and the delivery runs on that screen's UI thread.
        synchronized (MARCA_TRAVA) {
            marcaId = slug; marcaInicioS = inicioS; marcaFimS = fimS;
        }
        PlayerActivity a = active;
        if (a != null) a.runOnUiThread(a::lerMarcaGuardada);
    }

    // Entrega a marca guardada ao PularAbertura, se for a do item aberto.
    private void lerMarcaGuardada() {
        // The mark is used only while PularAbertura still waits for one and only when its id
        // matches this item. Accepting it also cancels the 2.5 s fallback.
        if (aberturaId == null || !pularAbertura.pendente()) return;
        double i, f;
        synchronized (MARCA_TRAVA) {
            if (!aberturaId.equals(marcaId)) return;
            i = marcaInicioS; f = marcaFimS;
        }
        pularHandler.removeCallbacks(prazoMarcaRun);
        pularAbertura.marca(i, f);
        olharPular();
    }

    private void olharPular() {
        if (pularBotao == null || player == null || finishing) return;
        // Negative positions are clamped to 0 and an unknown duration is passed as -1. The button
        // is redrawn only when PularAbertura reports a change.
        long agora = SystemClock.elapsedRealtime();
        long dur = player.getDuration();
        if (pularAbertura.posicao(Math.max(0, player.getCurrentPosition()),
                dur == C.TIME_UNSET ? -1L : dur, agora)) desenharPular();
    }

    private void desenharPular() {
        if (pularBotao == null) return;
        boolean mostrar = pularAbertura.visivel();
        // Returning when the desired state already matches avoids restarting the fade on every 250
        // ms check.
        if (mostrar == (pularBotao.getVisibility() == View.VISIBLE)) return; // sem repetir so para repintar.
        if (mostrar) {
            // Showing fades in over 180 ms from alpha 0. The button takes focus only when the
            // controls are not fully shown, so focus is not pulled out of the controls.
            pularBotao.animate().cancel();
            pularBotao.setAlpha(0f);
            pularBotao.setVisibility(View.VISIBLE);
            pularBotao.animate().alpha(1f).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
            if (playerView == null || !playerView.isControllerFullyVisible()) {
                pularBotao.requestFocus();
            }
        } else {
            // When the hidden button held focus, focus goes to the controls' first target if they
            // are fully visible, otherwise to the PlayerView. Without this, focus would sit on a
            // gone view.
            boolean focado = pularBotao.hasFocus();
            pularBotao.animate().cancel();
            pularBotao.setVisibility(View.GONE);
            pularBotao.setAlpha(1f);
            if (focado && playerView != null) {
                // Devolve o foco aos controles, se visiveis; senao ao PlayerView.
                View alvo = playerView.isControllerFullyVisible() ? focoInicial() : null;
                if (alvo != null) {
                    alvo.requestFocus();
                } else {
                    playerView.requestFocus();
                }
            }
        }
    }

    private void pularAgora() {
        // A negative target means there is nothing to skip.
        long destino = pularAbertura.pular();
        desenharPular();
        if (destino < 0 || player == null) return;
        long dur = player.getDuration();
        // The target is kept 500 ms before the end. For example, duration 90000 and target 95000
        // become 89500, so the seek never lands past the end.
        if (dur != C.TIME_UNSET && dur > 0) destino = Math.min(destino, dur - 500L);
        player.seekTo(Math.max(0, destino));
        if (!player.getPlayWhenReady()) player.setPlayWhenReady(true);
    }

    // Avisa o PularAbertura de uma tecla ou toque do usuario.
    private void tocouNoPlayer() {
        // The button is redrawn only when PularAbertura reports that the interaction changed it.
        if (pularAbertura.interagiu(SystemClock.elapsedRealtime())) desenharPular();
    }

    /**
     * Setup order: register as active, record the open and any pending session, start the
     * first-frame timer, build the layout (falling back to a bare PlayerView), configure controls
     * and resize mode, read the extras, wire buttons and back handling, then build the sources and
     * open the first item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = this;
        reinicioPrefs = getSharedPreferences(Reinicio.ARQUIVO, MODE_PRIVATE);
        // The restart record logs an open only on a fresh start, not when the screen is recreated
        // with saved state.
        if (savedInstanceState == null) {
            Reinicio.playerAbriu(reinicioPrefs, System.currentTimeMillis());
        }
        abriuEm = SystemClock.elapsedRealtime();
        // A sessao pode ter chegado antes desta tela nascer.
        SessaoPlay pre = SessaoPlay.pendente;
        if (pre != null) receberSessao(pre);
        // Measures from the request time the caller passed in (0 when absent) and from this
        // creation time.
        primeiroQuadro = new PrimeiroQuadro(
            getIntent().getLongExtra(EXTRA_PEDIDO_EM, 0), SystemClock.elapsedRealtime());
        // A value of -1 means the launch had no access deadline.
        double expiresIn = getIntent().getDoubleExtra("expiresIn", -1.0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Layout proprio do app, com PlayerView cru de fallback quando falha.
        ImageButton back;
        TextView title;
        View settings;
        View pip;
        TextView subtitleLine;
        // Any exception while binding the custom layout, including the forced one below, switches
        // to a bare PlayerView and nulls every custom view field. The rest of the code checks
        // those fields for null.
        try {
            setContentView(R.layout.btv_player_activity);
            playerView = findViewById(R.id.btv_player_view);
            nextCard = findViewById(R.id.btv_next_card);
            nextCard.setBackgroundResource(R.drawable.btv_next_card);
            playPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
            timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            timeText = playerView.findViewById(androidx.media3.ui.R.id.exo_time);
            rewButton = playerView.findViewById(androidx.media3.ui.R.id.exo_rew_with_amount);
            ffwdButton = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd_with_amount);
            liveBadge = playerView.findViewById(R.id.btv_live_badge);
            nextButton = playerView.findViewById(R.id.btv_next);
            back = playerView.findViewById(R.id.btv_back);
            title = playerView.findViewById(R.id.btv_title);
            settings = playerView.findViewById(R.id.btv_settings);
            pip = playerView.findViewById(R.id.btv_pip);
            subtitleLine = playerView.findViewById(R.id.btv_subtitle_line);
            avisoCanal = findViewById(R.id.btv_canal_aviso);
            pularBotao = findViewById(R.id.btv_pular);
            durationView = playerView.findViewById(androidx.media3.ui.R.id.exo_duration);
            FocoBotao.aplicarBola(playPause);
            for (View b : new View[] {rewButton, ffwdButton, nextButton, back, settings, pip})
                FocoBotao.aplicar(b);
            if (timeBar instanceof DefaultTimeBar) FocoBotao.aplicarBarra((DefaultTimeBar) timeBar);
            // Missing controls throw on purpose, so a half-bound layout drops to the fallback.
            if (back == null || title == null || settings == null || pip == null
                || subtitleLine == null || nextButton == null)
                throw new IllegalStateException("controles btv ausentes");
        } catch (RuntimeException erro) {
            Log.e("BtPlayer", "layout proprio falhou, usando o padrao", erro);
            playerView = new PlayerView(this);
            setContentView(playerView);
            ffwdButton = null;
            rewButton = null;
            timeText = null;
            timeBar = null;
            playPause = null;
            liveBadge = null;
            nextButton = null;
            nextCard = null;
            durationView = null;
            avisoCanal = null;
            pularBotao = null;
            back = null;
            title = null;
            settings = null;
            pip = null;
            subtitleLine = null;
        }
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerShowTimeoutMs(HIDE_MS);
        playerView.setControllerAnimationEnabled(false);
        playerView.setControllerHideOnTouch(true);

        // Modo de tela lembrado: false = Preencher (corta as bordas), true =
        // Encaixar. Sem escolha salva, o padrao depende de ser TV.
        SharedPreferences prefs = getSharedPreferences("btv_player", MODE_PRIVATE);
        // Without a saved choice, null is passed so PreferenciaTela decides from whether the
        // device is a TV.
        fitMode = PreferenciaTela.encaixar(
            prefs.contains("tela_encaixar")
                ? prefs.getBoolean("tela_encaixar", false) : null, ehTv());
        playerView.setResizeMode(fitMode ? AspectRatioFrameLayout.RESIZE_MODE_FIT
            : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String titleExtra = getIntent().getStringExtra(EXTRA_TITLE);
        long startMs = getIntent().getLongExtra(EXTRA_START_MS, 0);
        progresso = new ProgressoPlayer(startMs);

        // Lista de canais (so em ao vivo).
        liveExtra = getIntent().getBooleanExtra(EXTRA_LIVE, false);
        // A channel list exists only for live. The start index is -1 when EXTRA_CANAL is absent.
        trocaCanal = liveExtra ? new TrocaCanal(
            getIntent().getStringArrayListExtra(EXTRA_CANAIS_URLS),
            getIntent().getStringArrayListExtra(EXTRA_CANAIS_NOMES),
            getIntent().getIntExtra(EXTRA_CANAL, -1)) : null;
        playerView.setControllerAutoShow(
            ControlesPlayer.autoShow(liveExtra, false));
        // Proximo episodio na contagem automatica so quando o host mandou URL dele.
        String proxUrl = getIntent().getStringExtra(EXTRA_NEXT_URL);
        // A blank or whitespace-only next URL counts as no next episode.
        hasNext = (proxUrl != null && !proxUrl.trim().isEmpty());
        // Pular abertura: sem id da abertura o botao nunca aparece. Em ao vivo nao ha.
        aberturaId = liveExtra ? null : getIntent().getStringExtra(EXTRA_ABERTURA_ID);
        // An empty id is treated like a missing one. The skip logic is enabled only when there is
        // both an id and a button to show.
        if (aberturaId != null && aberturaId.isEmpty()) aberturaId = null;
        pularAbertura.novo(aberturaId != null && pularBotao != null, true);
        if (pularBotao != null) {
            pularBotao.setOnClickListener(v -> pularAgora());
            if (aberturaId != null) {
                lerMarcaGuardada(); // a marca pode ja ter chegado.
                if (pularAbertura.pendente()) pularHandler.postDelayed(prazoMarcaRun, 2_500); // sem marca no prazo, segue sem ela.
            }
        }

        // back is non-null only when the whole custom layout bound, so the other custom views used
        // here are non-null too.
        if (back != null) {
            tituloView = title;
            title.setText(titleExtra == null ? "" : titleExtra);
            // Subtitulo fixo, acompanha o titulo. Some quando vazio.
            String sub = getIntent().getStringExtra(EXTRA_SUBTITLE);
            // The subtitle is trimmed, and hidden when blank.
            boolean temSub = sub != null && !sub.trim().isEmpty();
            subtitleLine.setText(temSub ? sub.trim() : "");
            subtitleLine.setVisibility(temSub ? View.VISIBLE : View.GONE);
            back.setOnClickListener(v -> closeWithResult(false, false));
            settings.setOnClickListener(v -> showSettings());
            botaoAjustes = settings;
            if (pipSupported()) {
                pip.setVisibility(View.VISIBLE);
                pip.setOnClickListener(v -> enterPip());
            }
            // Botao "Proximo episodio".
            nextButton.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            nextButton.setOnClickListener(v -> closeWithResult(false, true));
        }

        // Each time the controls appear the hide timer restarts. Focus is moved in a posted task
        // so it runs after layout; it checks again that the controls are still fully visible, and
        // it does not move focus that is already inside the PlayerView.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) vis -> {
            if (vis == View.VISIBLE) armHide();
            if (vis == View.VISIBLE) {
                View foco = focoInicial();
                if (foco != null) playerView.post(() -> {
                    View alvo = focoInicial();
                    if (alvo == null || !playerView.isControllerFullyVisible()) return;
                    View atual = getCurrentFocus();
                    if (atual == null || !isInside(playerView, atual)) alvo.requestFocus();
                });
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // While a dialog is open, back never just hides the controls, and ControlesPlayer
                // decides whether visible controls absorb the press. Any other back closes with no
                // error and no next episode.
                if (playerView != null && !dialogOpen
                    && ControlesPlayer.voltarSoEscondeControles(
                    playerView.isControllerFullyVisible())) {
                    // Voltar so esconde os controles; cancela o auto-hide pendente.
                    hideHandler.removeCallbacks(hideRun);
                    playerView.hideController();
                    return;
                }
                closeWithResult(false, false);
            }
        });

        // A missing or empty URL closes the screen as a failure before any engine or source list
        // is built.
        if (url == null || url.isEmpty()) {
            fail();
            return;
        }
        // Cross-protocol redirects are allowed, so an http source may redirect to https and back.
        // The user agent comes from the launch extra through ReceitaPlayer.
        http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .setUserAgent(ReceitaPlayer.userAgent(getIntent().getStringExtra(EXTRA_USER_AGENT)));
        memoriaMotor = new MemoriaMotor(getSharedPreferences("motores_video", MODE_PRIVATE));
        fontes.add(url);
        String rotPrincipal = getIntent().getStringExtra(EXTRA_ROTULO);
        rotulos.add(rotPrincipal == null ? "" : rotPrincipal);
        // Fontes alternativas; sem rotulo proprio ficam com rotulo vazio.
        ArrayList<String> alts = getIntent().getStringArrayListExtra(EXTRA_ALT_URLS);
        ArrayList<String> altsRot = getIntent().getStringArrayListExtra(EXTRA_ALT_ROTULOS);
        // Alternative labels are matched by index, and a missing or null label becomes "".
        if (alts != null) for (int i = 0; i < alts.size(); i++) {
            fontes.add(alts.get(i));
            rotulos.add(altsRot != null && i < altsRot.size()
                && altsRot.get(i) != null ? altsRot.get(i) : "");
        }
        // Mantem o ultimo quadro na tela enquanto o player e trocado.
        playerView.setKeepContentOnPlayerReset(true);
        // If opening failed and closed the screen, the remaining setup is skipped.
        novoItem(url, startMs);
        if (finishing) return;
        // Em canal a tela entra limpa e os controles so surgem num toque de D-pad.
        if (!ControlesPlayer.mostrarNoInicio(liveExtra)) playerView.hideController();
        // Prazo de acesso, em segundos relativos.
        if (expiresIn >= 0) atualizarPrazo(expiresIn);
    }

    // Para onde o foco vai dentro dos controles: no play/pause quando a barra
    // existe (caminho normal), nos ajustes como degradacao do PlayerView cru.
    private View focoInicial() {
        // The play/pause button is hidden in live mode, so live focus falls back to the settings
        // button. In the fallback layout both are null.
        if (playPause != null && playPause.getVisibility() == View.VISIBLE)
            return playPause;
        return botaoAjustes;
    }

    // A view contem o foco atual? Evita roubar um foco que ja esta nos controles.
    private static boolean isInside(View raiz, View foco) {
        // Walks up the parent chain from the focused view. It stops at the first parent that is
        // not a View, such as the view root.
        for (View v = foco; v != null;
             v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == raiz) return true;
        }
        return false;
    }

    private void applyLiveMode() {
        // Live mode hides every seek control, the time text, the duration and play/pause, and
        // shows the live badge.
        liveMode = liveExtra || (player != null && player.isCurrentMediaItemLive());
        int off = liveMode ? View.GONE : View.VISIBLE;
        playerView.setShowRewindButton(!liveMode);
        playerView.setShowFastForwardButton(!liveMode);
        if (rewButton != null) rewButton.setVisibility(off);
        if (ffwdButton != null) ffwdButton.setVisibility(off);
        if (timeBar != null) timeBar.setVisibility(off);
        if (timeText != null) timeText.setVisibility(off);
        if (durationView != null) durationView.setVisibility(off);
        if (liveBadge != null) liveBadge.setVisibility(liveMode ? View.VISIBLE : View.GONE);
        if (playPause != null) playPause.setVisibility(off);
    }

    private boolean ehTv() {
        // Counted as a TV when any of these holds: leanback support, the Fire TV feature, no
        // touchscreen, or a television UI mode.
        PackageManager pm = getPackageManager();
        UiModeManager modo = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return pm.hasSystemFeature("android.software.leanback")
            || pm.hasSystemFeature("amazon.hardware.fire_tv")
            || !pm.hasSystemFeature("android.hardware.touchscreen")
            || modo != null && modo.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private ExoPlayer novoPlayer(String url) {
        // The buffer policy depends on live, and seek steps are 10 s both ways. The true argument
        // to setAudioAttributes lets the player manage audio focus, and becoming-noisy handling
        // pauses when the audio output is unplugged.
        ExoPlayer exo = new ExoPlayer.Builder(this)
            .setLoadControl(BufferPlayer.criar(liveExtra))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
            .setSeekBackIncrementMs(SEEK_MS).setSeekForwardIncrementMs(SEEK_MS).build();
        exo.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        exo.setHandleAudioBecomingNoisy(true);
        exo.setMediaItem(itemDaFonte(url));
        if (speed != 1f) exo.setPlaybackSpeed(speed);
        return exo;
    }

    private MediaItem itemDaFonte(String url) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // HLS declarado pela extensao da URL.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            // The check looks for ".m3u8" anywhere in the lowercased URL, so a query string after
            // the extension still selects HLS. Other URLs are left for the source factory to
            // detect.
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Live items carry the live settings from AoVivoPonta.
        if (liveExtra) item.setLiveConfiguration(AoVivoPonta.configuracao());
        return item.build();
    }

    private void armarAcompanhamentoAoVivo() {
        // Any running loop is removed before posting, so only one loop runs. The first run happens
        // immediately, and only for a live ExoPlayer; VLC is never tracked.
        aoVivoHandler.removeCallbacks(acompanharAoVivo);
        if (stopped || finishing || !liveExtra || !(player instanceof ExoPlayer)) return;
        aoVivoHandler.post(acompanharAoVivo);
    }

    private void avisarPrimeiroQuadro() {
        // Negative values from PrimeiroQuadro.tocou are not reported.
        long tocouMs = primeiroQuadro.tocou(SystemClock.elapsedRealtime());
        if (tocouMs >= 0 && BtPlayerPlugin.instance != null) {
            BtPlayerPlugin.instance.tocando(tocouMs);
        }
    }

    // Contagem automatica so fora do ao vivo, com proximo episodio e a tela em primeiro plano.
    private boolean podeAvancarSozinho() {
        // Checks both the launch flag and the detected live mode, so a stream that turns out live
        // never counts down.
        return hasNext && !liveExtra && !liveMode && !finishing && !stopped;
    }

    // Mostra o cartao "Proximo episodio em Ns", atualizado a cada segundo.
    private void iniciarProximo() {
        // Nothing is shown when there is no card or when iniciar declines. The first update runs
        // at once, and ticks start one second later.
        if (nextCard == null || !contagemProximo.iniciar()) return;
        atualizarCartaoProximo();
        nextCard.setVisibility(View.VISIBLE);
        proximoHandler.postDelayed(proximoRun, 1_000L);
    }

    private void atualizarCartaoProximo() {
        String segundos = contagemProximo.texto();
        // "Próximo episódio em " is 20 characters long, so the yellow span starts at 20. For
        // example, the text "10" covers offsets 20 to 22. The second line is grey at 18sp,
        // starting after the newline.
        String topo = "Próximo episódio em " + segundos + " s";
        SpannableString texto = new SpannableString(
            topo + "\nOK: assistir agora · Voltar: sair");
        texto.setSpan(new ForegroundColorSpan(0xFFFFD54F), 20, 20 + segundos.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new ForegroundColorSpan(0xFFCCCCCC), topo.length() + 1, texto.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new AbsoluteSizeSpan(18, true), topo.length() + 1, texto.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (nextCard != null) nextCard.setText(texto);
    }

    private void cancelarProximo() {
        // Removes everything on proximoHandler; only proximoRun is ever posted there.
        proximoHandler.removeCallbacksAndMessages(null);
        contagemProximo.cancelar();
        if (nextCard != null) nextCard.setVisibility(View.GONE);
    }

    private void avaliarTravada() {
        // Runs on state changes and every 250 ms while a live source stalls with alternatives
        // present. TrocaQualidade.observar returns a source index to switch to, or a negative
        // number to keep waiting.
        trocaHandler.removeCallbacks(travaRun);
        if (finishing || stopped || player == null) return;
        boolean tocando = aoVivo() && fontePronta;
        boolean buffering = player.getPlaybackState() == Player.STATE_BUFFERING;
        int alvo = trocaQualidade.observar(tocando, buffering,
            player.getPlayWhenReady(), SystemClock.elapsedRealtime(), fonte, rotulos);
        if (alvo >= 0) trocarFonte(alvo, true);
        else if (aoVivo() && fontePronta && buffering && player.getPlayWhenReady()
            && fontes.size() > 1) trocaHandler.postDelayed(travaRun, 250L);
    }

    // Troca de fonte reconstroi o player; a troca automatica avisa que a qualidade caiu.
    private void trocarFonte(int alvo, boolean automatica) {
        // Out-of-range or same-source targets are ignored. A new source goes on from the same
        // position and play state (live goes to its default position).
        if (finishing || stopped || player == null || alvo == fonte
            || alvo < 0 || alvo >= fontes.size()) return;
        // Stall tracking restarts so the new source gets its own startup time. Live reopens at 0
        // (the default position), and on-demand items reopen at the current position.
        trocaHandler.removeCallbacks(travaRun);
        fontePronta = false;
        trocaQualidade.reiniciar();
        fonte = alvo;
        abrirMotor(fontes.get(alvo), aoVivo() ? 0L : player.getCurrentPosition(),
            player.getPlayWhenReady());
        applyLiveMode();
        // The label is read after fonte changes, so the toast names the new source. An automatic
        // switch always shows the lighter-quality message.
        String rotulo = rotulos.get(fonte);
        Toast.makeText(this, automatica
            ? "Qualidade mais leve por causa da internet"
            : rotulo.isEmpty() ? getString(R.string.btv_quality_changed_plain)
                : getString(R.string.btv_quality_changed, rotulo), Toast.LENGTH_SHORT).show();
    }

    // Dialog de escolha de qualidade entre as fontes disponiveis.
    private void showQuality() {
        // Unlabelled sources show a numbered option, counting from 1.
        String[] nomes = new String[fontes.size()];
        for (int i = 0; i < nomes.length; i++) {
            String rotulo = i < rotulos.size() ? rotulos.get(i) : "";
            nomes[i] = rotulo.isEmpty() ? getString(R.string.btv_quality_option, i + 1) : rotulo;
        }
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.btv_quality)
            .setSingleChoiceItems(nomes, fonte, (d, which) -> {
                d.dismiss();
                if (which != fonte) trocarFonte(which, false);
            }).create();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    // Um botao de ajustes unico: abre um dialog com Trilhas de audio/legenda, Qualidade, Tela (Preencher/Encaixar) e Velocidade.
    private void showSettings() {
        // The menu and its actions are built as parallel lists, so the clicked index picks the
        // matching action. Tracks appear always for VLC, and for ExoPlayer only when audio or text
        // groups exist. Quality needs two or more sources, and speed is hidden in live mode.
        if (player == null || playerView == null) return;
        List<String> itens = new ArrayList<>();
        List<Runnable> acoes = new ArrayList<>();
        Tracks tracks = player.getCurrentTracks();
        if (player instanceof VlcPlayer || hasTracks(tracks, C.TRACK_TYPE_AUDIO)
            || hasTracks(tracks, C.TRACK_TYPE_TEXT)) {
            itens.add(getString(R.string.btv_tracks));
            acoes.add(this::showTracks);
        }
        if (fontes.size() > 1) {
            String rotulo = fonte < rotulos.size() ? rotulos.get(fonte) : "";
            itens.add(getString(R.string.btv_quality) + ": "
                + (rotulo.isEmpty() ? getString(R.string.btv_quality_option, fonte + 1) : rotulo));
            acoes.add(this::showQuality);
        }
        itens.add(getString(R.string.btv_screen) + ": "
            + getString(fitMode ? R.string.btv_fit : R.string.btv_fill));
        // The screen action restores the timeout itself, because no second dialog opens to do it.
        acoes.add(() -> { toggleAspect(); restoreControllerTimeout(); });
        if (!liveMode) {
            itens.add(getString(R.string.btv_speed) + ": " + speedLabel(speed));
            acoes.add(this::showSpeed);
        }
        dialogOpen = true;
        // A timeout of 0 keeps the controls up. Only cancelling this menu restores it; a chosen
        // action leads to a dialog that restores it on dismiss.
        playerView.setControllerShowTimeoutMs(0); // dialog aberto: a tela nao some
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.btv_settings)
            .setItems(itens.toArray(new String[0]),
                (d, which) -> acoes.get(which).run()).create();
        dialog.setOnCancelListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    // Alterna Preencher (corta as bordas) e Encaixar (mostra a imagem inteira com barras) e lembra a escolha.
    private void toggleAspect() {
        // The choice is saved under "tela_encaixar", which onCreate reads next time. The controls
        // are shown again so the change is visible.
        fitMode = PreferenciaTela.alternar(fitMode);
        getSharedPreferences("btv_player", MODE_PRIVATE).edit()
            .putBoolean("tela_encaixar", fitMode).apply();
        playerView.setResizeMode(fitMode ? AspectRatioFrameLayout.RESIZE_MODE_FIT
            : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        Toast.makeText(this, fitMode ? R.string.btv_fit : R.string.btv_fill,
            Toast.LENGTH_SHORT).show();
        playerView.showController();
    }

    private String speedLabel(float s) {
        // For example, 2.0 shows "2x" and 1.25 shows "1,25x" with a comma decimal.
        if (s == 1f) return getString(R.string.btv_speed_normal);
        int inteiro = (int) s;
        return (s == inteiro ? String.valueOf(inteiro)
            : String.valueOf(s).replace('.', ',')) + "x";
    }

    private void showSpeed() {
        if (player == null) { restoreControllerTimeout(); return; }
        String[] nomes = new String[SPEEDS.length];
        // The default is index 2 (1x). Exact float comparison works because speed only ever takes
        // values from SPEEDS.
        int atual = 2;
        for (int i = 0; i < SPEEDS.length; i++) {
            nomes[i] = speedLabel(SPEEDS[i]);
            if (SPEEDS[i] == speed) atual = i;
        }
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.btv_speed)
            .setSingleChoiceItems(nomes, atual, (d, which) -> {
                // The chosen speed is kept, so the next engine built by abrirMotor gets it too.
                speed = SPEEDS[which];
                if (player != null) player.setPlaybackSpeed(speed);
                d.dismiss();
            }).create();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    // Tem PiP no aparelho? (API 26+ e recurso do sistema; fora de TV).
    private boolean pipSupported() {
        // PiP needs API 26+ and the system feature. It is offered off TV only, and when the UI
        // mode service is missing the device is not treated as a TV.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        if (!getPackageManager().hasSystemFeature("android.software.picture_in_picture")) return false;
        UiModeManager modo = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return modo == null || modo.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // Liga o picture-in-picture com a proporcao do video (cai 16:9 se for extrema).
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null || playerView == null) return;
        try {
            // Video ratios outside 0.42 to 2.39 fall back to 16:9. For example, 1920x1080 (1.78)
            // is kept as is, while 3000x1000 (3.0) uses 16:9.
            Rational aspecto = new Rational(16, 9);
            VideoSize vs = player.getVideoSize();
            if (vs.width > 0 && vs.height > 0) {
                double ratio = (double) vs.width / vs.height;
                if (ratio >= 0.42 && ratio <= 2.39) aspecto = new Rational(vs.width, vs.height);
            }
            // A RuntimeException from entering the mode is logged and shown as a short toast
            // instead of closing the screen.
            playerView.hideController();
            enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(aspecto).build());
        } catch (RuntimeException erro) {
            Log.w("BtPlayer", "janelinha falhou", erro);
            Toast.makeText(this, R.string.btv_pip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * In the small window the controls are disabled. Leaving it shows them and restarts the hide
     * timer, and pipMode lets onStop close the screen when the small window is dismissed.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean ativo, Configuration config) {
        super.onPictureInPictureModeChanged(ativo, config);
        pipMode = ativo;
        if (playerView != null) {
            playerView.setUseController(!ativo);     // sem controles na janelinha
            if (!ativo) { playerView.showController(); armHide(); }
        }
    }

    private boolean hasTracks(Tracks tracks, int type) {
        // An empty group of the right type does not count.
        for (Tracks.Group group : tracks.getGroups())
            if (group.getType() == type && group.length > 0) return true;
        return false;
    }

    // Abre o dialog de trilhas. Se tiver so um tipo (so audio ou so legenda),
    // vai direto; se tiver os dois, pergunta qual.
    private void showTracks() {
        // VLC has its own track dialogs. With only audio or only text the list is skipped and that
        // dialog opens directly, and with neither a toast is shown and the controls' timeout is
        // left alone.
        if (player == null) return;
        if (player instanceof VlcPlayer) { showVlcTracks(); return; }
        Tracks tracks = player.getCurrentTracks();
        List<String> nomes = new ArrayList<>();
        List<Integer> tipos = new ArrayList<>();
        if (hasTracks(tracks, C.TRACK_TYPE_AUDIO)) {
            nomes.add(getString(R.string.btv_audio));
            tipos.add(C.TRACK_TYPE_AUDIO);
        }
        if (hasTracks(tracks, C.TRACK_TYPE_TEXT)) {
            nomes.add(getString(R.string.btv_subtitle));
            tipos.add(C.TRACK_TYPE_TEXT);
        }
        if (nomes.isEmpty()) {
            Toast.makeText(this, R.string.btv_no_tracks, Toast.LENGTH_SHORT).show();
            return;
        }
        // Mantem os controles na tela com o dialog aberto (timeout zerado).
        dialogOpen = true;
        playerView.setControllerShowTimeoutMs(0);
        if (nomes.size() == 1) { openTrackDialog(nomes.get(0), tipos.get(0)); return; }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btv_tracks)
            .setItems(nomes.toArray(new String[0]),
                (d, which) -> openTrackDialog(nomes.get(which), tipos.get(which)))
            .create();
        dialog.setOnCancelListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    // Trilhas do VLC: dialogs proprios de audio e legenda, com as faixas do motor.
    private void showVlcTracks() {
        // The engine is captured so that, if it was replaced while a dialog was open, the choice
        // is not applied to the new one.
        final VlcPlayer motor = (VlcPlayer) player;
        dialogOpen = true;
        playerView.setControllerShowTimeoutMs(0); // dialog aberto: a tela nao some
        AlertDialog pergunta = new AlertDialog.Builder(this).setTitle(R.string.btv_tracks)
            .setItems(new String[] {
                getString(R.string.btv_audio), getString(R.string.btv_subtitle)
            }, (d, which) -> {
                // Index 0 is audio and index 1 is subtitles.
                if (player != motor) {
                    restoreControllerTimeout(); return;
                }
                // true = legenda.
                boolean legenda = which == 1;
                MediaPlayer.TrackDescription[] pistas =
                    legenda ? motor.subtitleTracks() : motor.audioTracks();
                // An empty or null track list shows a toast and restores the controls instead of
                // opening an empty dialog.
                if (pistas == null || pistas.length == 0) {
                    Toast.makeText(this, R.string.btv_no_tracks, Toast.LENGTH_SHORT).show();
                    restoreControllerTimeout();
                    return;
                }
                String[] itens = new String[pistas.length];
                int atual = -1;
                for (int i = 0; i < pistas.length; i++) {
                    // Track id -1 is shown as the off option. When no id matches the selected
                    // track, atual stays -1 and no item is checked.
                    itens[i] = pistas[i].id == -1 ? "Desativar" : pistas[i].name;
                    if (pistas[i].id == motor.selectedTrack(legenda)) atual = i;
                }
                AlertDialog escolha = new AlertDialog.Builder(this)
                    .setTitle(legenda ? R.string.btv_subtitle : R.string.btv_audio)
                    .setSingleChoiceItems(itens, atual, (dg, escolhido) -> {
                        // A failed selection shows a toast. The dialog closes either way, and its
                        // dismissal restores the controls.
                        if (player == motor && !motor.selectTrack(legenda, pistas[escolhido].id)) {
                            Toast.makeText(this, "Não foi possível selecionar a faixa",
                                Toast.LENGTH_SHORT).show();
                        }
                        dg.dismiss();
                    }).create();
                escolha.setOnDismissListener(dg -> restoreControllerTimeout());
                escolha.show();
            }).create();
        pergunta.setOnCancelListener(d -> restoreControllerTimeout());
        pergunta.show();
    }

    private void openTrackDialog(String title, int type) {
        if (player == null) { restoreControllerTimeout(); return; }
        // Adaptive selections are disabled so one specific track is picked, and only subtitles get
        // an off option.
        TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(
            this, title, player, type);
        builder.setAllowAdaptiveSelections(false);
        builder.setShowDisableOption(type == C.TRACK_TYPE_TEXT);
        Dialog dialog = builder.build();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    private void restoreControllerTimeout() {
        // Clears the dialog flag, then restores the 4-second timeout, shows the controls and
        // restarts the hide timer. Every dialog path ends here.
        dialogOpen = false;
        if (playerView != null) {
            playerView.setControllerShowTimeoutMs(HIDE_MS);
            playerView.showController();
            armHide();
        }
    }

    /**
     * Key handling order: the VLC shortcut, OK on the skip button, the next-episode countdown,
     * channel arrows, then the first key that only reveals the controls. Each stage may consume
     * the event before the later ones see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (forcaVlc.permitido()) {
            // The hidden engine shortcut is checked before everything else. Any key it claims
            // (anything but NADA) is consumed, even when it does not toggle.
            int tecla = forcaVlc.tecla(keyCode, event.getAction(), event.getRepeatCount(),
                event.getEventTime() - event.getDownTime());
            // Only an ALTERNAR result toggles the engine.
            if (tecla == ForcaVlc.ALTERNAR) alternarVlcFixo();
            if (tecla != ForcaVlc.NADA) return true;
        }
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean noPular = pularBotao != null && pularBotao.getVisibility() == View.VISIBLE
            && pularBotao.hasFocus();
        if (ok && event.getAction() == KeyEvent.ACTION_DOWN) {
            // True on the first press made on the button. It stays true during repeats only while
            // focus stays there, so holding OK that began elsewhere never skips.
            okNoPular = noPular && event.getRepeatCount() == 0 || okNoPular && noPular;
        }
        // Every key press counts as interaction for the skip button's visibility rules.
        if (event.getAction() == KeyEvent.ACTION_DOWN) tocouNoPlayer();
        // OK sobre o botao de pular: pula ao soltar.
        if (ok && noPular && okNoPular) {
            // Both down and up are consumed so the button's own click does not also fire, and the
            // skip happens once, on release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                okNoPular = false;
                pularAgora();
            }
            return true;
        }
        // Releasing OK anywhere else clears the flag.
        if (ok && event.getAction() == KeyEvent.ACTION_UP) okNoPular = false;
        // Durante a contagem do proximo episodio: Voltar sai, OK assiste agora, setas nao fazem nada.
        if (contagemProximo.ativa()) {
            // Only the first press acts, so holding a key does not close twice. The keys are
            // consumed on both down and up.
            boolean voltar = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
            boolean confirmar = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            boolean seta = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (voltar || confirmar || seta) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (voltar) closeWithResult(false, false);
                    else if (confirmar) closeWithResult(false, true);
                }
                return true;
            }
        }
        // Channel arrows work only with an active list, an engine and no open dialog.
        // TrocaCanal.direcao gets the controls' visibility, so it can leave arrows to the controls
        // when they are shown. Every down event switches, including repeats from a held key.
        if (trocaCanal != null && trocaCanal.ativo() && playerView != null && player != null
            && !finishing && !dialogOpen) {
            int direcao = TrocaCanal.direcao(keyCode, playerView.isControllerFullyVisible());
            if (direcao != 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) trocarCanal(direcao);
                return true;
            }
        }
        // Any other key press restarts the hide timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) armHide();
        // Com os controles escondidos, a primeira tecla so os mostra.
        if (playerView != null && player != null && !finishing && !playerView.isControllerFullyVisible()
            && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            // While the controls are hidden, a press shows them and focuses the first target.
            // Arrow and OK keys are then consumed so they do not also seek or toggle play, while
            // other keys still reach the view.
            boolean navegacao = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                playerView.showController();
                View foco = focoInicial();
                if (foco != null) foco.requestFocus();
            }
            if (navegacao) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial touch of a gesture counts as interaction.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) tocouNoPlayer();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The system bars are hidden again each time the window regains focus, and a swipe shows
        // them only briefly.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat barras = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
            barras.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            barras.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void trocarCanal(int delta) {
        // The name and notice update at once. The old engine's events are invalidated and its
        // reserve and start timer stopped, so nothing falls back on the channel being left.
        trocaCanal.andar(delta);
        canalPendente = true;
        donoVideo.invalidar();
        trocaHandler.removeCallbacks(travaRun);
        inicioHandler.removeCallbacks(inicioEstourou);
        if (reserva != null) reserva.encerrar();
        mostrarAvisoCanal(null);
        if (tituloView != null) tituloView.setText(trocaCanal.nome());
        // Resposta visual no ato; a troca de URL e adiada um pouco.
        canalHandler.removeCallbacks(sintonizarRun);
        // Each press resets the 350 ms delay. For example, three presses 100 ms apart tune only
        // once, 350 ms after the third, landing on the last channel.
        canalHandler.removeCallbacks(canalEstourouRun);
        canalHandler.postDelayed(sintonizarRun, 350L);
    }

    // Troca a URL do player para o canal em pendencia.
    private void sintonizar() {
        // The source list collapses to the channel URL with no alternatives, and progress starts
        // from zero. novoItem then builds a new reserve, using the engine remembered for that URL.
        if (finishing || stopped || player == null || trocaCanal == null) return;
        canalPendente = false;
        String url = trocaCanal.url();
        // A null URL from TrocaCanal leaves the current engine untouched.
        if (url == null) return;
        trocouCanal = true;
        progresso = new ProgressoPlayer(0); // cada canal conta seu proprio progresso
        inicioHandler.removeCallbacks(inicioEstourou);
        canalHandler.removeCallbacks(canalEstourouRun);
        trocaHandler.removeCallbacks(travaRun);
        trocaQualidade.reiniciar();
        fontes.clear(); rotulos.clear();
        fontes.add(url); rotulos.add("");
        fonte = 0; fontePronta = false;
        novoItem(url, 0L);
    }

    // Aviso de canal: nome em destaque e a posicao na lista. Sem layout proprio, um Toast.
    private void mostrarAvisoCanal(String posicao) {
        // A null position shows the channel's place in the list, and a blank name shows "Canal".
        // In the fallback layout only a toast with the name appears.
        if (trocaCanal == null) return;
        String nome = trocaCanal.nome().trim().isEmpty() ? "Canal" : trocaCanal.nome().trim();
        if (posicao == null) posicao = trocaCanal.posicao();
        if (avisoCanal == null) {
            Toast.makeText(this, nome, Toast.LENGTH_SHORT).show();
            return;
        }
        SpannableString texto = new SpannableString(nome + "\n" + posicao);
        texto.setSpan(new StyleSpan(Typeface.BOLD), 0, nome.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new ForegroundColorSpan(0xFFC7CCD3), nome.length() + 1, texto.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new AbsoluteSizeSpan(16, true), nome.length() + 1, texto.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        avisoCanal.setText(texto);
        // Each call restarts the 2-second hide timer. The fade-in starts from 0 only when the
        // notice was hidden, so repeated presses do not flicker.
        canalHandler.removeCallbacks(esconderAvisoRun);
        avisoCanal.animate().cancel();
        if (avisoCanal.getVisibility() != View.VISIBLE) {
            avisoCanal.setAlpha(0f); avisoCanal.setVisibility(View.VISIBLE);
        }
        avisoCanal.animate().alpha(1f).setDuration(150).start();
        canalHandler.postDelayed(esconderAvisoRun, 2_000L);
    }

    private void esconderAvisoCanal() {
        if (avisoCanal == null) return;
        avisoCanal.animate().cancel();
        // The view becomes GONE only after the 150 ms fade ends. A later mostrarAvisoCanal cancels
        // the animation, so the end action does not hide a notice shown again.
        avisoCanal.animate().alpha(0f).setDuration(150)
            .withEndAction(() -> avisoCanal.setVisibility(View.GONE)).start();
    }

    // Nao conseguiu tocar o conteudo escolhido: fecha com erro.
    private void fail() {
        // The toast can be turned off with EXTRA_AVISAR_ERRO=false. The close is marked as a
        // player error either way.
        falhouTocar = true;
        if (getIntent().getBooleanExtra(EXTRA_AVISAR_ERRO, true)) {
            Toast.makeText(this, "Não foi possível tocar este canal", Toast.LENGTH_LONG).show();
        }
        closeWithResult(true, false);
    }

    private void closeWithResult(boolean erroPlayer, boolean proximo) {
        // The finishing flag makes this run once; later calls return at once.
        if (finishing) return;
        finishing = true;
        cancelarProximo();
        accessHandler.removeCallbacksAndMessages(null);
        progressoHandler.removeCallbacksAndMessages(null);
        inicioHandler.removeCallbacksAndMessages(null);
        canalHandler.removeCallbacksAndMessages(null);
        // Position is captured before the engine is released, so the result and the restart record
        // carry the final values.
        if (erroPlayer && player != null) {
            progresso.observarErro(player.getCurrentPosition(), player.getDuration());
        } else observarProgresso();
        long posicao = progresso.posicao();
        long duracao = progresso.duracao();
        if (reserva != null) reserva.encerrar();
        if (active == this) active = null;
        Intent resultado = new Intent();
        resultado.putExtra("authError", accessError);
        resultado.putExtra(EXTRA_ERRO, falhouTocar);
        resultado.putExtra(EXTRA_POS_MS, posicao);
        resultado.putExtra(EXTRA_DUR_MS, duracao);
        resultado.putExtra(EXTRA_TOCOU_MS, primeiroQuadro.tocouMs());
        resultado.putExtra(EXTRA_ESPERA_MS,
            primeiroQuadro.esperaMs(SystemClock.elapsedRealtime()));
        if (proximo) resultado.putExtra(EXTRA_NEXT, true);
        // The channel index is returned only when a channel list is active.
        if (trocaCanal != null && trocaCanal.ativo()) {
            resultado.putExtra(EXTRA_CANAL, trocaCanal.indice());
        }
        String sessaoAtual = pulsoSessao.sessao();
        pulsoSessao.desligar();
        // A cut session is returned under its own key and is left out of the restart record.
        // Otherwise the current session, if any, goes in both.
        if (sessaoCortada != null) {           // a sala fechou a janela
            resultado.putExtra(EXTRA_SESSAO_CORTADA, sessaoCortada);
        } else if (sessaoAtual != null) {
            resultado.putExtra(EXTRA_SESSAO, sessaoAtual);
        }
        // The result is always RESULT_OK; errors travel in the extras.
        setResult(Activity.RESULT_OK, resultado);
        if (reinicioPrefs != null) Reinicio.playerFechou(reinicioPrefs,
            posicao, duracao, proximo,
            sessaoCortada != null ? null : sessaoAtual, System.currentTimeMillis());
        releasePlayer();
        finish();
    }

    private void releasePlayer() {
        // Stops the live loop and stall tracking, then releases the engine.
        aoVivoHandler.removeCallbacks(acompanharAoVivo);
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        liberarMotorAtual();
    }

    private void liberarMotorAtual() {
        // The generation is invalidated and player set to null before release, so listener
        // callbacks raised during release are ignored.
        donoVideo.invalidar();
        Player destruir = player;
        player = null;
        if (destruir != null) {
            // The view is detached first, so it never holds a released engine.
            playerView.setPlayer(null);
            destruir.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // A snapshot from onStop reopens the same URL and position. When it was paused, the
        // controls show so the paused state is visible.
        pulsoSessao.frente(true);
        if (!finishing && retomada != null) {
            RetomadaVideo salvo = retomada;
            retomada = null;
            abrirMotor(salvo.url, salvo.posicao, salvo.tocar);
            if (!salvo.tocar) playerView.showController();
        }
        // fontePronta is recomputed from the engine rather than kept, since onStop cleared it.
        fontePronta = player != null
            && player.getPlaybackState() == Player.STATE_READY;
        ultimoTick = SystemClock.elapsedRealtime();
        armarAcompanhamentoAoVivo();
        estavaTocando = player != null && player.isPlaying();
        progressoHandler.removeCallbacksAndMessages(null);
        // The progress loop is cleared before posting, so only one runs. The skip check resumes
        // only while PularAbertura is active.
        progressoHandler.postDelayed(progressoRun, 1_000L);
        pularHandler.removeCallbacks(pularRun);
        if (pularAbertura.ativo()) pularHandler.postDelayed(pularRun, 250L);
        armarPrazoInicial();
        // A video that ended while in the background starts its countdown on return.
        if (player != null && player.getPlaybackState() == Player.STATE_ENDED
            && podeAvancarSozinho()) iniciarProximo();
    }

    @Override
    protected void onStop() {
        // A final progress tick and, when ProgressoPlayer.salvarNoStop allows, one send happen
        // before the loops stop.
        atualizarProgresso();
        if (!finishing && ProgressoPlayer.salvarNoStop(aoVivo())) enviarProgresso();
        progressoHandler.removeCallbacksAndMessages(null);
        aoVivoHandler.removeCallbacks(acompanharAoVivo);
        pularHandler.removeCallbacks(pularRun);
        estavaTocando = false;
        stopped = true;
        pulsoSessao.frente(false);
        inicioHandler.removeCallbacksAndMessages(null);
        canalHandler.removeCallbacks(canalEstourouRun);
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        fontePronta = false;
        cancelarProximo();
        super.onStop();
        // Stopping while in the small window means it was closed, so the screen finishes instead
        // of waiting to resume.
        if (pipMode && !finishing) {
            // Janelinha fechada: encerra o player.
            closeWithResult(false, false);
            return;
        }
        if (player == null) return;
        // A pending channel switch is applied to the snapshot, so returning opens the new channel.
        // canalPendente is only set by trocarCanal, which requires trocaCanal, so trocaCanal.url()
        // is non-null-safe here.
        boolean novoCanal = canalPendente;
        canalHandler.removeCallbacks(sintonizarRun);
        String url = novoCanal ? trocaCanal.url() : fontes.get(fonte);
        if (novoCanal) {
            canalPendente = false;
            trocouCanal = true;
            fontes.clear();
            rotulos.clear();
            fontes.add(url);
            rotulos.add("");
            fonte = 0;
            identidadeItem = url;
            reserva = new ReservaVideo(forcaVlc.motorInicial(
                vlcFixo(), memoriaMotor.ler(url)));
            progresso = new ProgressoPlayer(0);
        }
        // The snapshot gets the URL, position, whether to ignore the position (channel switch or
        // live) and whether to play (always after a channel switch). releasePlayer is passed for
        // RetomadaVideo.parar to run.
        retomada = RetomadaVideo.parar(url, player.getCurrentPosition(),
            novoCanal || aoVivo(), novoCanal || player.getPlayWhenReady(),
            this::releasePlayer);
    }

    @Override
    protected void onDestroy() {
        // Clears every handler and timer owned by this screen, stops the skip logic and session
        // pulse, and releases the engine, whether or not closeWithResult already ran.
        progressoHandler.removeCallbacksAndMessages(null);
        stopped = true;
        inicioHandler.removeCallbacksAndMessages(null);
        canalHandler.removeCallbacks(canalEstourouRun);
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        fontePronta = false;
        cancelarProximo();
        if (active == this) active = null;
        pularHandler.removeCallbacksAndMessages(null);
        pularAbertura.parar();
        pulsoSessao.encerrar();
        hideHandler.removeCallbacksAndMessages(null);
        accessHandler.removeCallbacksAndMessages(null);
        canalHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * One listener per engine. The generation is recorded when the listener is created, and
     * jaComecouATocar marks the first real play of that engine.
     */
    private class Ouvinte implements Player.Listener {
        private final long geracao = donoVideo.atual();
        private boolean jaComecouATocar = false;
        private final Player dono;
        Ouvinte(Player dono) { this.dono = dono; }

        /**
         * Events pass only for the current engine, in its own generation, on an open screen in the
         * foreground.
         */
        private boolean valido() {
            // O dono identifica o motor e a geracao descarta eventos de motores antigos.
            return dono == player && donoVideo.aceita(geracao)
                && !finishing && !stopped;
        }

        /**
         * Error order: recover a live ExoPlayer that fell behind the live window in place, then
         * wait for the provider on HTTP errors, then try the next engine, and only then fail.
         */
        @Override public void onPlayerError(PlaybackException erro) {
            if (!valido()) return;
            if (RecuperacaoAoVivo.recuperar(dono instanceof ExoPlayer
                && erro.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                new RecuperacaoAoVivo.Acoes() {
                @Override public void buscarPosicaoPadrao() { dono.seekToDefaultPosition(); }
                @Override public void preparar() { dono.prepare(); }
            })) return;
            // Stall tracking is reset so the next engine starts clean.
            trocaHandler.removeCallbacks(travaRun);
            trocaQualidade.reiniciar();
            if (dono instanceof ExoPlayer && esperarProvedor(BannerPlayer.codigoHttp(erro))) return;
            ReservaVideo.Motivo motivo = dono instanceof ExoPlayer
                ? ErroExoPlayer.motivo(erro.errorCode, erro)
                : ReservaVideo.motivoMedia3(erro.errorCode);
            if (tentarReserva(motivo, erro.errorCode)) return;
            // An access failure is flagged as an auth error only when the launch carried an access
            // deadline.
            if (motivo == ReservaVideo.Motivo.ACESSO
                && getIntent().getDoubleExtra("expiresIn", -1.0) >= 0.0) {
                accessError = true;
            }
            falhaFinal();
        }

        @Override public void onRenderedFirstFrame() { if (valido()) avisarPrimeiroQuadro(); }
        @Override public void onTimelineChanged(Timeline t, int motivo) {
            if (valido()) applyLiveMode();
        }
        /**
         * Any state other than ENDED cancels the countdown, so seeking back from the end stops it.
         * READY marks the source usable for stall checks.
         */
        @Override public void onPlaybackStateChanged(int estado) {
            if (!valido()) return;
            applyLiveMode();
            pularAbertura.carregando(
                estado == Player.STATE_BUFFERING, SystemClock.elapsedRealtime());
            if (estado == Player.STATE_ENDED) {
                if (podeAvancarSozinho()) iniciarProximo();
            } else cancelarProximo();
            if (estado == Player.STATE_READY) fontePronta = true;
            avaliarTravada();
        }
        /**
         * Pause changes feed the skip button, the session pulse, stall tracking and the start
         * deadline, which is re-armed or dropped according to play state.
         */
        @Override public void onPlayWhenReadyChanged(boolean emReproducao, int motivo) {
            if (valido() && pularAbertura.pausa(
                !emReproducao, SystemClock.elapsedRealtime())) desenharPular();
            if (valido()) pulsoSessao.pausado(!emReproducao);
            if (valido()) { avaliarTravada(); armarPrazoInicial(); }
        }
        @Override public void onIsPlayingChanged(boolean emReproducao) {
            if (valido()) atualizarProgresso();
            // Real playback ends both start timers. VLC reports its first frame here instead of
            // through onRenderedFirstFrame.
            if (valido() && emReproducao) canalHandler.removeCallbacks(canalEstourouRun);
            if (valido() && emReproducao) {
                if (dono instanceof VlcPlayer) avisarPrimeiroQuadro();
                itemComecou = true;
                // On the first play of this engine only, the engine that worked is remembered for
                // live, except when VLC is fixed. Controls are then allowed to show themselves
                // automatically.
                if (!jaComecouATocar) {
                    jaComecouATocar = true;
                    // Em ao vivo lembra o motor que funcionou, salvo com VLC fixo.
                    if (liveExtra && reserva != null
                        && (!forcaVlc.permitido() || !vlcFixo())) {
                        memoriaMotor.salvar(identidadeItem, reserva.motor());
                    }
                    inicioHandler.removeCallbacks(inicioEstourou);
                    playerView.setControllerAutoShow(
                        ControlesPlayer.autoShow(liveExtra, true));
                }
                // Playing again cancels any countdown and restarts the hide timer.
                cancelarProximo();
                armHide();
            }
        }
    }
}
