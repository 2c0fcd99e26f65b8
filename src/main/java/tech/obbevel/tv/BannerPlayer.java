package tech.obbevel.tv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player de vídeo nativo (Media3 ExoPlayer) numa FrameLayout atrás da WebView
 * transparente, posicionado no retângulo que o site pede. Notifica o site
 * pelos eventos entregues à {@link Saida}.
 */
final class BannerPlayer {

    private static final String TAG = "BtBanner";

    /** Destino dos eventos enviados ao site. */
    interface Saida {
        void evento(JSObject evento);
    }

    /** Intervalo do relógio que publica o tempo do vídeo. */
    private static final long TICK_MS = 500L;

    private final Activity act;
    private final WebView web;
    private final String corFundoWeb;
    private final Saida saida;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Mantém o ao vivo perto da ponta: no HLS volta à velocidade normal e pula
     * para a ponta quando o atraso pede; fora dele ajusta a velocidade pela
     * folga do buffer. Roda a cada segundo enquanto a mídia é ao vivo.
     */
    private final Runnable acompanharAoVivo = new Runnable() {
        @Override
        public void run() {
            if (player == null || parado || !vivo) {
                return;
            }
            ExoPlayer p = player;
            boolean ehHls = p.isCurrentMediaItemLive();
            // -1 when the player does not report the item as live. The value is only logged.
            long atraso = ehHls ? p.getCurrentLiveOffset() : -1L;
            long adiantado = p.getBufferedPosition() - p.getCurrentPosition();
            // No speed or edge correction while paused or buffering.
            if (p.getPlayWhenReady() && p.getPlaybackState() != Player.STATE_BUFFERING) {
                if (ehHls) {
                    // Speed is reset only if this runnable raised it in the other branch, so a
                    // speed set elsewhere is left alone.
                    if (aceleradoPorNos) {
                        p.setPlaybackSpeed(1.0f);
                        aceleradoPorNos = false;
                    }
                    if (AoVivoPonta.pularParaPonta(atraso)) {
                        p.seekToDefaultPosition();
                    }
                } else {
                    float atual = p.getPlaybackParameters().speed;
                    float alvo = AoVivoPonta.velocidadeTs(adiantado, atual);
                    if (alvo != atual) {
                        p.setPlaybackSpeed(alvo);
                        // Marks the speed as ours only when it differs from 1.0.
                        aceleradoPorNos = alvo != 1.0f;
                    }
                }
            }
            // Registro do atraso, no máximo a cada 5 s.
            long agora = SystemClock.elapsedRealtime();
            if (agora - ultimoLogAoVivo >= 5000L) {
                ultimoLogAoVivo = agora;
                Log.i("BTV_ATRASO", "hls=" + ehHls
                        + " atraso_ms=" + atraso
                        + " adiantado_ms=" + adiantado
                        + " vel=" + p.getPlaybackParameters().speed);
            }
            // The loop reschedules itself every second. The guard at the top ends it by returning
            // without posting again.
            handler.postDelayed(this, 1000L);
        }
    };

    private long ultimoLogAoVivo;
    // A velocidade atual foi mudada por acompanharAoVivo.
    private boolean aceleradoPorNos;

    /** Escada de retentativas da reconexão do ao vivo. */
    private final ReconexaoAoVivo reconexao = new ReconexaoAoVivo();

    // Tamanho real do quadro; base do encaixe no retângulo (mantém o aspecto).
    private int videoL;
    private int videoA;
    private float videoPixel = 1f;
    private int videoRot;

    private FrameLayout host;   // fundo preto + vista, atrás da WebView no mesmo pai
    private PlayerView vista;
    private ExoPlayer player;
    // Fábrica HTTP do player atual; guarda o User-Agent.
    private DefaultHttpDataSource.Factory fabricaHttp;
    // User-Agent com que o player atual foi montado.
    private String playerUa;
    // Qual pipeline (ao vivo x sob demanda) o player atual usa. Trocar de um
    // para outro exige recriar o ExoPlayer.
    private boolean playerVivo;
    private int sessao = -1;          // sessão atual
    private boolean vivo;             // a mídia atual é ao vivo
    private boolean parado;           // activity parada
    private boolean falhou;           // erro já anunciado para a sessão atual
    private long inicioPedido;        // posição inicial pedida (conferida após o prepare)
    private boolean conferiuInicio;   // a posição inicial já foi conferida
    private boolean retanguloDesconhecido = true;
    private double retanguloX;        // último retângulo do site, em px CSS
    private double retanguloY;
    private double retanguloLargura;
    private double retanguloAltura;
    private double retanguloDpr;
    private boolean cheia;
    private boolean reconexaoPendente;

    // Fontes da mídia: a principal e as alternativas.
    private final List<String> fontes = new ArrayList<>();
    // Rótulo de cada fonte, parelho de `fontes`.
    private final List<String> rotulos = new ArrayList<>();
    private int fonte;                // fonte em uso
    private int fonteManual = -1;     // qualidade escolhida no card, ou -1 para automática
    private final TrocaQualidade trocaQualidade = new TrocaQualidade();

    // Faixas de áudio/legenda disponíveis nesta mídia ([grupo, índice do formato]).
    private final List<int[]> faixasAudio = new ArrayList<>();
    private final List<int[]> faixasTexto = new ArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() != Player.STATE_IDLE && !parado) {
                enviar("tempo");
            }
            // Keeps ticking while idle or stopped but sends nothing. It stops only once the player
            // is gone.
            handler.postDelayed(this, TICK_MS);
        }
    };

    // Tempo limite para a reprodução começar; estourou, falha com "tempo".
    private long timeoutMs;
    private boolean comecou;           // o vídeo realmente começou a tocar
    private final Runnable inicioEstourou = () -> {
        // Fails only if playback still has not started and is still wanted, so a pause by the user
        // does not count as a timeout.
        if (player != null && !comecou && !falhou && !parado && player.getPlayWhenReady()) {
            falhar("tempo");
        }
    };

    // Não retenta as respostas HTTP que BannerCalculos trata como recusa da linha.
    private static final class PoliticaDeErros extends DefaultLoadErrorHandlingPolicy {
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
            if (BannerCalculos.recusaDaLinha(codigoHttp(info.exception))) {
                // C.TIME_UNSET tells the load policy not to retry, so a refusal code reaches
                // onPlayerError at once instead of after the default retries.
                return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(info);
        }
    }

    // Último recorte enviado ao site, para não repetir o mesmo valor.
    private String recorteEnviado = "";

    // Reaplica o retângulo quando a WebView ou o host mudam de posição ou tamanho.
    private final View.OnLayoutChangeListener seguirWeb = (v, l, t, r, b, ol, ot, or, ob) -> {
        if (l != ol || t != ot || r != or || b != ob) {
            // Posted so the new geometry is read after the layout pass finishes.
            handler.post(this::aplicarRetangulo);
        }
    };

    BannerPlayer(Activity act, WebView web, String corFundoWeb, Saida saida) {
        this.act = act;
        this.web = web;
        this.corFundoWeb = corFundoWeb;
        this.saida = saida;
    }

    boolean aberto() {
        return host != null;
    }

    /** Abre a mídia da sessão, recriando o player se o pipeline mudou. */
    void abrir(int s, String url, long posMs, boolean vivo, String ua, int timeoutS,
               String rotulo, List<String> extras, List<String> rotulosExtras) {
        garantirVista();
        // The LoadControl is chosen at build time by BufferPlayer.criar(vivo). Moving between live
        // and on demand therefore needs a fresh player, not just a new item.
        if (player != null && playerVivo != vivo) {
            soltarPlayer();
        }
        String agente = ReceitaPlayer.userAgent(ua);
        // Changing the User-Agent on the factory affects only data sources it creates afterwards.
        // That covers the prepare below without rebuilding the player.
        if (player != null && !agente.equals(playerUa) && fabricaHttp != null) {
            fabricaHttp.setUserAgent(agente);
            playerUa = agente;
        }
        if (player == null) {
            criarPlayer(vivo, agente);
        }
        sessao = s;
        this.vivo = vivo;
        falhou = false;
        // Ao vivo começa sempre pela ponta.
        inicioPedido = vivo ? 0L : posMs;
        conferiuInicio = inicioPedido <= 0L;
        fontes.clear();
        rotulos.clear();
        fontes.add(url);
        rotulos.add(rotulo == null ? "" : rotulo);
        if (extras != null) {
            for (int i = 0; i < extras.size(); i++) {
                fontes.add(extras.get(i));
                // Sem rótulo vira vazio, não null.
                rotulos.add(rotulosExtras != null && i < rotulosExtras.size()
                        && rotulosExtras.get(i) != null ? rotulosExtras.get(i) : "");
            }
        }
        fonte = 0;
        fonteManual = -1;
        fontePronta = false;
        trocaQualidade.reiniciar();
        handler.removeCallbacks(travaRun);
        handler.removeCallbacks(reconectarRun);
        handler.removeCallbacks(reabrirRun);
        aberturaPendente = false;
        tentouAbertura = false;
        reconexaoPendente = false;
        reconexao.zerar();
        videoRot = 0;
        videoA = 0;
        videoL = 0;
        videoPixel = 1f;
        comecou = false;
        // Seconds become milliseconds, so 20 becomes 20000. An invalid value gives 0, and
        // armarInicio then arms no limit.
        timeoutMs = ReceitaPlayer.timeoutValido(timeoutS) ? timeoutS * 1000L : 0L;
        armarInicio();
        MediaItem item = item(url);
        if (!vivo && posMs > 0) {
            player.setMediaItem(item, posMs);
        } else {
            // resetPosition=true starts at the default position, which for live media is the live
            // edge.
            player.setMediaItem(item, true);
        }
        player.prepare();
        player.setPlayWhenReady(!parado);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        handler.removeCallbacks(acompanharAoVivo);
        if (this.vivo) {
            handler.post(acompanharAoVivo);
        }
        enviar("estado");
    }

    /** Arma o limite de abertura da sessão atual (não mexe nele com reabertura pendente). */
    private void armarInicio() {
        // While a reopen is pending, the start limit stays disarmed. reabrirRun clears
        // aberturaPendente before calling back here, so the limit restarts with the reopen.
        if (aberturaPendente) {
            return;
        }
        handler.removeCallbacks(inicioEstourou);
        if (timeoutMs <= 0 || comecou || falhou) {
            return;
        }
        handler.postDelayed(inicioEstourou, timeoutMs);
    }

    void parar() {
        handler.removeCallbacks(inicioEstourou);
        handler.removeCallbacks(travaRun);
        handler.removeCallbacks(reconectarRun);
        handler.removeCallbacks(reabrirRun);
        aberturaPendente = false;
        reconexaoPendente = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(acompanharAoVivo);
        trocaQualidade.reiniciar();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        if (vista != null) {
            vista.setKeepScreenOn(false);
        }
    }

    /**
     * Comando do usuário com reabertura pendente: cancela a reabertura e
     * anuncia a falha guardada. Sem reabertura pendente o comando segue.
     */
    private boolean cancelarRetryPorAcao() {
        // A play, pause or seek while a reopen is waiting turns the wait into the stored failure
        // and swallows the command.
        if (!aberturaPendente) {
            return false;
        }
        handler.removeCallbacks(reabrirRun);
        aberturaPendente = false;
        falhar(motivoAbertura);
        return true;
    }

    void tocar() {
        if (player == null) {
            return;
        }
        if (cancelarRetryPorAcao()) {
            return;
        }
        // Player terminado recomeça do início.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        if (vivo && !player.getPlayWhenReady()) {
            player.seekToDefaultPosition(); // ao vivo pausado volta para a ponta
        }
        player.play();
    }

    void pausar() {
        if (player != null && !cancelarRetryPorAcao()) {
            player.pause();
        }
    }

    /** Busca na mídia sob demanda; o destino fica no máximo 500 ms antes do
     *  fim. No ao vivo não faz nada. */
    void buscar(long posMs) {
        if (player == null || vivo) {
            return;
        }
        if (cancelarRetryPorAcao()) {
            return;
        }
        long dur = player.getDuration();
        // Clamps the target to 0 and to 500 ms before the end. With dur 60000 and posMs 70000, the
        // seek goes to 59500. With dur 300 it goes to 0.
        long destino = Math.max(0, posMs);
        if (dur != C.TIME_UNSET && dur > 0) {
            destino = Math.min(destino, Math.max(0, dur - 500L));
        }
        player.seekTo(destino);
        enviar("tempo");
    }

    /** Reposiciona o vídeo: retângulo do site em px CSS e o dpr. */
    void retangulo(double x, double y, double largura, double altura, double dpr) {
        retanguloX = x;
        retanguloY = y;
        retanguloLargura = largura;
        retanguloAltura = altura;
        retanguloDpr = dpr;
        retanguloDesconhecido = false;
        aplicarRetangulo();
    }

    private void aplicarRetangulo() {
        // Without a rectangle from the site, only full screen can place the video.
        if (vista == null || host == null || (retanguloDesconhecido && !cheia)) {
            return;
        }
        // Retângulo em pixels do host, se o site já mandou um.
        int[] coberta = !retanguloDesconhecido
                ? BannerCalculos.emPixels(retanguloX, retanguloY, retanguloLargura,
                        retanguloAltura, retanguloDpr,
                        web.getLeft() - host.getLeft(), web.getTop() - host.getTop())
                : null;
        int[] q = BannerCalculos.encaixar(
                BannerCalculos.area(cheia, coberta, host.getWidth(), host.getHeight()),
                videoL, videoA, videoPixel, videoRot);
        // A null fit, for example zero video size or empty area, hides the view instead of drawing
        // it wrong.
        if (q == null) {
            vista.setVisibility(View.INVISIBLE);
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vista.getLayoutParams();
        // Só redimensiona quando o tamanho muda.
        if (lp.width != q[2] || lp.height != q[3]) {
            lp.width = q[2];
            lp.height = q[3];
            vista.setLayoutParams(lp);
        }
        // Position is set by translation, so moves do not trigger a relayout. Only a size change
        // does.
        vista.setTranslationX(q[0]);
        vista.setTranslationY(q[1]);
        vista.setVisibility(View.VISIBLE);
    }

    /**
     * Liga/desliga a tela cheia. Com autoRotate, ligar força paisagem e
     * desligar força retrato até o aparelho voltar a ficar em pé, quando
     * a orientação original é devolvida.
     */
    void telaCheia(boolean ligar, boolean autoRotate) {
        boolean mudou = cheia != ligar;
        cheia = ligar;
        // Immersive mode is applied again on every enable, even if already on, while the rectangle
        // is recomputed only on a real change.
        if (mudou || ligar) {
            imersivo(ligar);
        }
        if (mudou) {
            aplicarRetangulo();
        }
        enviarRecorte();
        if (!autoRotate) {
            return;
        }
        // Only the first call saves the orientation, so a later call cannot overwrite it with the
        // forced landscape.
        if (orientacaoOriginal == null) {
            orientacaoOriginal = act.getRequestedOrientation();
        }
        // Drops any watcher left from an earlier exit before forcing a new orientation.
        pararSensor();
        if (ligar) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            vigiarVoltaEmPe();
        }
    }

    /** Esconde as barras do sistema e ocupa o recorte da tela; desligar restaura. */
    private void imersivo(boolean ligar) {
        Window win = act.getWindow();
        WindowInsetsControllerCompat ctrl =
                WindowCompat.getInsetsController(win, win.getDecorView());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = win.getAttributes();
            // The cutout mode is saved once on enable and cleared on disable, so toggling twice
            // still restores the true original.
            if (ligar && recorteOriginal == null) {
                recorteOriginal = attrs.layoutInDisplayCutoutMode;
            }
            int modo = ligar
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : (recorteOriginal != null ? recorteOriginal
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
            // setAttributes runs only on a real change, since each call relayouts the window.
            if (attrs.layoutInDisplayCutoutMode != modo) {
                attrs.layoutInDisplayCutoutMode = modo;
                win.setAttributes(attrs);
            }
            if (!ligar) {
                recorteOriginal = null;
            }
        }
        // Lets content draw under the system bars while in full screen.
        WindowCompat.setDecorFitsSystemWindows(win, !ligar);
        if (ligar) {
            ctrl.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ctrl.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            ctrl.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private Integer recorteOriginal; // modo de recorte salvo antes da tela cheia

    /** Envia ao site o recorte da tela em dp (zeros fora da tela cheia), sem repetir o último. */
    private void enviarRecorte() {
        if (host == null) {
            return;
        }
        int esq = 0;
        int dir = 0;
        int topo = 0;
        int base = 0;
        if (cheia) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(host);
            if (insets != null) {
                Insets c = insets.getInsets(
                        WindowInsetsCompat.Type.displayCutout());
                float densidade = act.getResources().getDisplayMetrics().density;
                // Guards the division. A 96 px cutout at density 3.0 becomes 32 dp.
                if (densidade > 0f) {
                    esq = Math.round(c.left / densidade);
                    dir = Math.round(c.right / densidade);
                    topo = Math.round(c.top / densidade);
                    base = Math.round(c.bottom / densidade);
                }
            }
        }
        // recorteEnviado starts as "" and fechar resets it, so the first inset report after
        // opening always goes out.
        String chave = esq + "," + dir + "," + topo + "," + base;
        if (chave.equals(recorteEnviado)) {
            return;
        }
        recorteEnviado = chave;
        JSObject j = estado("recorte");
        j.put("esq", esq);
        j.put("dir", dir);
        j.put("topo", topo);
        j.put("base", base);
        saida.evento(j);
    }

    // Orientação pedida antes da tela cheia e o sensor que a devolve quando
    // o aparelho volta a ficar em pé.
    private Integer orientacaoOriginal;
    private OrientationEventListener sensor;

    private void vigiarVoltaEmPe() {
        sensor = new OrientationEventListener(act) {
            @Override
            public void onOrientationChanged(int grau) {
                if (BannerCalculos.emPe(grau)) {
                    restaurarOrientacao();
                }
            }
        };
        // Without an orientation reading, the original orientation returns immediately so the
        // screen does not stay locked to portrait.
        if (sensor.canDetectOrientation()) {
            sensor.enable();
        } else {
            // Sem leitura do sensor: restaura já.
            restaurarOrientacao();
        }
    }

    private void pararSensor() {
        if (sensor != null) {
            sensor.disable();
            sensor = null;
        }
    }

    private void restaurarOrientacao() {
        pararSensor();
        if (orientacaoOriginal != null) {
            act.setRequestedOrientation(orientacaoOriginal);
            orientacaoOriginal = null;
        }
    }

    /** Escolhe a faixa de áudio ou de legenda pelo índice da lista do card;
     *  legenda com índice negativo desliga as legendas. */
    void escolherFaixa(String tipo, int indice) {
        if (player == null) {
            return;
        }
        boolean audio = "audio".equals(tipo);
        int tipoMedia = audio ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        List<int[]> mapa = audio ? faixasAudio : faixasTexto;
        // A negative index turns off the whole text track type. For audio, a negative index is
        // ignored by the range check below.
        if (!audio && indice < 0) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
            return;
        }
        if (indice < 0 || indice >= mapa.size()) {
            return;
        }
        int[] mapeado = mapa.get(indice);
        List<Tracks.Group> grupos = player.getCurrentTracks().getGroups();
        // The card's index map can be older than the current tracks, so group, type and index are
        // checked again.
        if (mapeado[0] >= grupos.size()) {
            return;
        }
        Tracks.Group grupo = grupos.get(mapeado[0]);
        if (grupo.getType() != tipoMedia || mapeado[1] >= grupo.length) {
            return;
        }
        // Clears any earlier disable so choosing a subtitle turns subtitles back on.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(tipoMedia, false)
                .setOverrideForType(new TrackSelectionOverride(
                        grupo.getMediaTrackGroup(), mapeado[1]))
                .build());
    }

    /** Qualidade escolhida no card: índice da fonte, ou -1 para automática. */
    void qualidade(int i) {
        if (i < 0) {
            fonteManual = -1;
            trocaQualidade.reiniciar();
            // Going back to automatic restarts stall watching, which manual choice had stopped.
            avaliarTravada(); // a automática retoma a vigilância da trava
            return;
        }
        if (i >= fontes.size()) {
            return;
        }
        fonteManual = i;
        handler.removeCallbacks(travaRun);
        trocaQualidade.reiniciar();
        if (i != fonte) {
            trocarFonte(i, false);
        }
    }

    /** Vigia a trava na qualidade automática: pode trocar de fonte e, enquanto
        o ao vivo bufferiza com outra fonte disponível, reavalia a cada 250 ms. */
    private void avaliarTravada() {
        handler.removeCallbacks(travaRun);
        // Stall watching applies only to automatic quality with the activity running.
        if (player == null || parado || fonteManual >= 0) {
            return;
        }
        boolean bufferizando = player.getPlaybackState() == Player.STATE_BUFFERING;
        boolean naPonta = vivo || player.isCurrentMediaItemLive();
        int alvo = trocaQualidade.observar(
                naPonta && fontePronta, bufferizando,
                player.getPlayWhenReady(), SystemClock.elapsedRealtime(),
                fonte, rotulos);
        if (alvo >= 0) {
            trocarFonte(alvo, true);
            return;
        }
        // Polls every 250 ms only while these conditions hold. Otherwise the next state or intent
        // callback calls this again.
        if (naPonta && fontePronta && bufferizando && player.getPlayWhenReady()
                && fontes.size() > 1) {
            handler.postDelayed(travaRun, 250L);
        }
    }

    /** Troca para a fonte i e avisa o site se a troca foi automática. */
    private void trocarFonte(int i, boolean automatica) {
        // The same source or an out-of-range index is a no-op.
        if (player == null || i == fonte || i < 0 || i >= fontes.size()) {
            return;
        }
        handler.removeCallbacks(travaRun);
        // The new source is not judged for stalls until it reaches READY.
        fontePronta = false;
        trocaQualidade.reiniciar();
        fonte = i;
        // The local is used by the callbacks below, so they keep acting on this player.
        ExoPlayer p = player;
        // On demand goes on from the same position; live starts at its default position.
        long posicao = vivo || p.isCurrentMediaItemLive() ? C.TIME_UNSET : p.getCurrentPosition();
        TrocaQualidade.trocar(new TrocaQualidade.PlayerSequencial() {
            @Override
            public void parar() {
                p.stop();
            }

            @Override
            public void definirFonte(String url) {
                p.setMediaItem(item(url), posicao);
            }

            @Override
            public void preparar() {
                p.prepare();
            }

            @Override
            public void tocar() {
                p.setPlayWhenReady(!parado);
            }
        }, fontes.get(i));
        JSObject j = estado("qualidade");
        j.put("automatica", automatica);
        j.put("rotulo", rotulos.get(i));
        saida.evento(j);
    }

    // Se o player queria tocar quando a activity parou.
    private boolean tocavaAntesDeParar;

    /** Activity parada: pausa, lembra se tocava e desarma os relógios. */
    void aoParar() {
        parado = true;
        handler.removeCallbacks(acompanharAoVivo);
        if (player != null) {
            // Saves the intent before pause(), because pause clears it.
            tocavaAntesDeParar = player.getPlayWhenReady();
            player.pause();
            enviar("estado");
        }

        handler.removeCallbacks(travaRun);
        handler.removeCallbacks(acompanharAoVivo);
        handler.removeCallbacks(inicioEstourou);
        handler.removeCallbacks(reconectarRun);
        handler.removeCallbacks(reabrirRun);
        trocaQualidade.reiniciar();
    }

    /** Activity de volta: retoma a reprodução e o que ficou pendente. */
    void aoVoltar() {
        // Acts only after aoParar, so a resume without a stop is ignored.
        if (!parado) {
            return;
        }
        parado = false;
        if (vivo && player != null) {
            handler.removeCallbacks(acompanharAoVivo);
            handler.post(acompanharAoVivo);
        }
        // Retomar volta para a ponta.
        if (player != null && ControlesPlayer.retomarAoVoltar(
                vivo || player.isCurrentMediaItemLive(), tocavaAntesDeParar)) {
            player.seekToDefaultPosition();
            player.play();
        }
        tocavaAntesDeParar = false;

        // Reconexão que ficou pendente enquanto parado roda agora.
        if (reconexaoPendente && player != null && !falhou) {
            handler.removeCallbacks(reconectarRun);
            handler.post(reconectarRun);
        }

        // Reabertura pendente volta a esperar 5 s.
        if (aberturaPendente && player != null && !falhou) {
            handler.removeCallbacks(reabrirRun);
            // The full 5 s wait starts again, since aoParar removed the earlier post.
            handler.postDelayed(reabrirRun, BannerCalculos.ESPERA_REABRIR_MS);
        }

        // Reafirma o modo imersivo da tela cheia.
        if (cheia) {
            imersivo(true);
        }

        if (player != null) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }
        // Re-arms the start limit that aoParar removed, with the full timeout.
        armarInicio();
    }

    void fechar() {
        // Clears every pending post on this handler, including layout and inset posts.
        handler.removeCallbacksAndMessages(null);
        restaurarOrientacao();
        if (cheia) {
            // autoRotate false leaves orientation alone, because it was restored just above.
            telaCheia(false, false);
        }
        recorteEnviado = "";
        soltarPlayer();
        if (host != null) {
            ViewGroup pai = (ViewGroup) host.getParent();
            if (pai != null) {
                pai.removeView(host);
            }
            host = null;
            vista = null;
        }
        web.removeOnLayoutChangeListener(seguirWeb);
        // Devolve o fundo da WebView, que ficou transparente enquanto aberto.
        try {
            // parseColor throws IllegalArgumentException on an unrecognised color, and black is
            // then used.
            web.setBackgroundColor(corFundoWeb != null && !corFundoWeb.isEmpty()
                    ? Color.parseColor(corFundoWeb) : Color.BLACK);
        } catch (IllegalArgumentException erro) {
            web.setBackgroundColor(Color.BLACK);
        }
        sessao = -1;
        retanguloDesconhecido = true;
        fontes.clear();
        rotulos.clear();
        faixasAudio.clear();
        faixasTexto.clear();
    }

    // ---- interno ----

    /** Monta o host com a PlayerView atrás da WebView, se ainda não montado. */
    private void garantirVista() {
        if (host != null) {
            return;
        }
        ViewGroup pai = (ViewGroup) web.getParent();
        if (pai == null) {
            // The host must be a sibling of the WebView, so a detached WebView cannot host the
            // player.
            throw new IllegalStateException("WebView sem pai");
        }
        FrameLayout raiz = new FrameLayout(act);
        raiz.setBackgroundColor(Color.BLACK);
        raiz.setClickable(false);
        raiz.setFocusable(false);
        raiz.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        PlayerView pv = (PlayerView) LayoutInflater.from(act).inflate(R.layout.btv_banner_player, raiz, false);
        pv.setUseController(false);
        pv.setFocusable(false);
        // Escondida até o retângulo ser aplicado.
        pv.setVisibility(View.INVISIBLE);
        // Starts at 1x1. aplicarRetangulo sets the real size.
        raiz.addView(pv, new FrameLayout.LayoutParams(1, 1));
        // Index 0 puts the host below the WebView in drawing order.
        pai.addView(raiz, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host = raiz;
        vista = pv;
        // A WebView fica transparente para o vídeo aparecer por trás dela.
        web.setBackgroundColor(Color.TRANSPARENT);
        web.addOnLayoutChangeListener(seguirWeb);
        raiz.addOnLayoutChangeListener(seguirWeb);
        ViewCompat.setOnApplyWindowInsetsListener(raiz, (v, insets) -> {
            handler.post(this::enviarRecorte);
            // Insets are returned unconsumed so the rest of the tree still receives them.
            return insets;
        });
        aplicarRetangulo();
    }

    /** Monta o ExoPlayer com o buffer do pipeline (ao vivo ou sob demanda). */
    private void criarPlayer(boolean vivo, String ua) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setUserAgent(ua);

        ExoPlayer.Builder b = new ExoPlayer.Builder(act);
        b.setLoadControl(BufferPlayer.criar(vivo));

        ExoPlayer novo = b.setMediaSourceFactory(new DefaultMediaSourceFactory(http)
                        .setLoadErrorHandlingPolicy(new PoliticaDeErros()))
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build();
        // true lets the player manage audio focus itself.
        novo.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses when the audio output becomes noisy, such as when headphones are unplugged.
        novo.setHandleAudioBecomingNoisy(true);
        novo.addListener(new Ouvinte(novo));
        player = novo;
        fabricaHttp = http;
        playerVivo = vivo;
        playerUa = ua;
        if (vista != null) {
            vista.setPlayer(novo);
        }
    }

    /** Solta o player; a próxima abertura cria outro. */
    private void soltarPlayer() {
        // Every posted task reads player, so all are cancelled before release.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(acompanharAoVivo);
        handler.removeCallbacks(inicioEstourou);
        handler.removeCallbacks(travaRun);
        handler.removeCallbacks(reconectarRun);
        handler.removeCallbacks(reabrirRun);
        aberturaPendente = false;
        reconexaoPendente = false;
        fabricaHttp = null;
        trocaQualidade.reiniciar();
        if (player != null) {
            if (vista != null) {
                vista.setPlayer(null);
                vista.setKeepScreenOn(false);
            }
            player.release();
            player = null;
        }
    }

    private MediaItem item(String url) {
        // URL .m3u8 recebe o tipo HLS; o ao vivo recebe a configuração de ponta.
        MediaItem.Builder b = new MediaItem.Builder().setUri(url);
        // Case-insensitive and anywhere in the URL, so a query string after .m3u8 still matches.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            b.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        if (vivo) {
            b.setLiveConfiguration(AoVivoPonta.configuracao());
        }
        return b.build();
    }

    /** Anuncia a falha uma única vez por sessão e para o player. */
    private void falhar(String motivo) {
        // Only one failure is announced per session. abrir resets falhou.
        if (falhou) {
            return;
        }
        falhou = true;
        handler.removeCallbacks(inicioEstourou);
        handler.removeCallbacks(travaRun);
        handler.removeCallbacks(reconectarRun);
        handler.removeCallbacks(reabrirRun);
        aberturaPendente = false;
        reconexaoPendente = false;
        // The event is built before stop(), so its pos and estado describe the player as it was
        // when the failure happened.
        JSObject j = estado("erro");
        j.put("motivo", motivo);
        if (player != null) {
            player.stop();
        }
        saida.evento(j);
    }

    private void enviar(String tipo) {
        saida.evento(estado(tipo));
    }

    private boolean tentouAbertura;
    // Reabertura agendada depois de uma falha de abertura.
    private boolean aberturaPendente;
    // Motivo da falha de abertura, anunciado se a reabertura for cancelada.
    private String motivoAbertura = "";

    private final Runnable travaRun = this::avaliarTravada;

    /** Reconecta o ao vivo pela ponta, mantendo a intenção de tocar. */
    private final Runnable reconectarRun = () -> {
        // Cleared first so aoVoltar does not run this again.
        reconexaoPendente = false;
        if (player == null || falhou) {
            return;
        }
        // Keeps the play intent across stop and prepare, but never plays while the activity is
        // stopped.
        boolean deviaTocar = player.getPlayWhenReady();
        player.stop();
        player.seekToDefaultPosition();
        player.prepare();
        player.setPlayWhenReady(deviaTocar && !parado);
    };

    /** Refaz a abertura: pela ponta no ao vivo ou na posição pedida. */
    private final Runnable reabrirRun = () -> {
        aberturaPendente = false;
        // If playback started, or the failure was already announced, while waiting, the reopen is
        // dropped.
        if (player == null || falhou || comecou) {
            return;
        }
        boolean deviaTocar = player.getPlayWhenReady();
        // Live media reopens at the edge, and on-demand media at the asked position.
        long inicio = BannerCalculos.inicioDaReabertura(vivo, inicioPedido);
        conferiuInicio = inicioPedido <= 0;
        // Guards the index in case the source list shrank.
        String url = fontes.get(Math.min(fonte, fontes.size() - 1));
        if (inicio > 0) {
            player.setMediaItem(item(url), inicio);
        } else {
            player.setMediaItem(item(url), true);
        }
        player.prepare();
        player.setPlayWhenReady(deviaTocar && !parado);
        armarInicio();
        enviar("estado");
    };

    // A fonte atual já chegou ao estado pronto.
    private boolean fontePronta;

    private final class Ouvinte implements Player.Listener {
        // Eventos de players já soltos são ignorados.
        private final ExoPlayer dono;

        Ouvinte(ExoPlayer dono) {
            this.dono = dono;
        }

        @Override
        public void onPlaybackStateChanged(int estadoPlayer) {
            // Every listener is tied to the ExoPlayer it was built for. Callbacks from a player
            // already released by soltarPlayer arrive after a new one replaced it, and they must
            // not touch the current session.
            if (dono != player) {
                return;
            }
            if (estadoPlayer == Player.STATE_READY) {
                fontePronta = true;
            }
            // ENDED on live media is a dropped stream. Before the first frame played it fails as
            // "vazio", and after that it fails as "caiu" once the retry ladder refuses.
            if (estadoPlayer == Player.STATE_ENDED
                    && (vivo || dono.isCurrentMediaItemLive()) && !falhou) {
                // Fim no ao vivo é queda: reconecta se já começou, senão falha.
                if (!comecou || !reconectar()) {
                    falhar(comecou ? "caiu" : "vazio");
                    return;
                }
                enviar("estado");
                return;
            } else if (!conferiuInicio
                    && (estadoPlayer == Player.STATE_READY || estadoPlayer == Player.STATE_ENDED)) {
                conferiuInicio = true;
                long dur = dono.getDuration();
                if (dur != C.TIME_UNSET && !BannerCalculos.inicioCabe(inicioPedido, dur)) {
                    // A posição pedida não cabe na mídia: começa do início.
                    dono.seekTo(0);
                    dono.play();
                    return;
                }
            }
            enviar("estado");
            avaliarTravada();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean quer, int razao) {
            if (dono != player) {
                return;
            }
            if (quer) {
                armarInicio();
            }
            enviar("estado");
            avaliarTravada();
        }

        @Override
        public void onIsPlayingChanged(boolean tocando) {
            if (dono != player) {
                return;
            }
            // Tela acesa enquanto o vídeo toca.
            if (vista != null) {
                vista.setKeepScreenOn(tocando);
            }
            if (tocando) {
                // Começou de fato: desarma o limite de abertura.
                comecou = true;
                handler.removeCallbacks(inicioEstourou);
            }
            enviar("estado");
        }

        @Override
        public void onRenderedFirstFrame() {
            if (dono == player) {
                enviar("quadro");
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize s) {
            if (dono != player) {
                return;
            }
            int rot = s.unappliedRotationDegrees;
            // Skips repeated reports of the same size so the rectangle is not recomputed for
            // nothing.
            if (s.width == videoL && s.height == videoA && s.pixelWidthHeightRatio == videoPixel && rot == videoRot) {
                return;
            }
            videoL = s.width;
            videoA = s.height;
            videoPixel = s.pixelWidthHeightRatio;
            videoRot = rot;
            aplicarRetangulo();
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (dono == player) {
                saida.evento(faixas());
            }
        }

        @Override
        public void onPlayerError(PlaybackException ex) {
            if (dono != player) {
                return;
            }
            int http = codigoHttp(ex);
            boolean atrasado = ex.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
            // A network drop counts only after playback has begun and only when no HTTP code is in
            // the cause chain. Failures before the start go to the single reopen below instead.
            boolean quedaDeRede = comecou && http == 0
                    && (ex.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || ex.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || ex.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED);

            // Atraso fora da janela ou queda de rede depois de começar: tenta reconectar.
            if ((atrasado || quedaDeRede) && reconectar()) {
                enviar("estado");
                return;
            }
            // Abertura que falhou: refaz uma vez em 5 s.
            if (BannerCalculos.reabrirAbertura(comecou, tentouAbertura, http,
                    ex.errorCode)) {
                tentouAbertura = true;
                aberturaPendente = true;
                motivoAbertura = BannerCalculos.motivoErro(ex.getErrorCodeName(), http);
                Log.i(TAG, "abertura falhou sem http (" + ex.getErrorCodeName()
                        + "): refaz em 5 s");
                // The start limit is removed so it cannot fire "tempo" during the 5 s wait.
                handler.removeCallbacks(inicioEstourou);
                handler.removeCallbacks(reabrirRun);
                dono.stop();
                // Parado só deixa pendente; aoVoltar agenda.
                if (!parado) {
                    handler.postDelayed(reabrirRun, BannerCalculos.ESPERA_REABRIR_MS);
                }
                enviar("estado");
                return;
            }
            Log.w(TAG, "falhou: " + ex.getErrorCodeName()
                            + (http > 0 ? " http " + http : ""), ex);
            falhar(BannerCalculos.motivoErro(ex.getErrorCodeName(), http));
        }
    }

    /** Código HTTP na cadeia de causas do erro (até 8 níveis), ou 0. */
    static int codigoHttp(Throwable ex) {
        // Walks at most 8 causes so a cyclic or very deep chain cannot loop. A result of 0 means
        // no HTTP status was found, and callers read 0 as "not an HTTP error".
        for (int n = 0; ex != null && n < 8; ex = ex.getCause(), n++) {
            if (ex instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) ex).responseCode;
            }
        }
        return 0;
    }

    /**
     * Queda do ao vivo: agenda a reconexão pela escada (true) ou recusa (false).
     * Parado só deixa a reconexão pendente para aoVoltar.
     */
    private boolean reconectar() {
        if (player == null || falhou || !(vivo || player.isCurrentMediaItemLive())) {
            return false;
        }
        // A negative delay means the retry ladder is exhausted, and the caller then fails the
        // session.
        long delay = reconexao.proxima(SystemClock.elapsedRealtime());
        if (delay < 0) {
            return false;
        }
        Log.i(TAG, "ao vivo caiu: reconecta em " + delay + " ms");
        handler.removeCallbacks(reconectarRun);
        reconexaoPendente = true;
        // While stopped, the reconnection is only flagged. aoVoltar posts it immediately.
        if (!parado) {
            handler.postDelayed(reconectarRun, delay);
        }
        return true;
    }

    /** Lista as faixas de áudio/legenda e as qualidades para o card. */
    private JSObject faixas() {
        JSObject j = estado("faixas");

        JSArray audios = new JSArray();
        JSArray legendas = new JSArray();
        // The maps are rebuilt on every report. Each entry's "i" is its position in the map, and
        // escolherFaixa reads it back.
        faixasAudio.clear();
        faixasTexto.clear();

        Tracks tracks = null;
        boolean legendaOff = false;
        if (player != null) {
            tracks = player.getCurrentTracks();
            legendaOff = player.getTrackSelectionParameters()
                    .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        }
        if (tracks != null) {
            List<Tracks.Group> grupos = tracks.getGroups();
            for (int g = 0; g < grupos.size(); g++) {
                Tracks.Group grupo = grupos.get(g);
                int tipo = grupo.getType();
                if (tipo != C.TRACK_TYPE_AUDIO && tipo != C.TRACK_TYPE_TEXT) {
                    continue;
                }
                boolean audio = tipo == C.TRACK_TYPE_AUDIO;
                for (int k = 0; k < grupo.length; k++) {
                    // Unsupported tracks get no index, so card indices count only supported
                    // tracks.
                    if (!grupo.isTrackSupported(k)) {
                        continue;
                    }
                    Format f = grupo.getTrackFormat(k);
                    List<int[]> mapa = audio ? faixasAudio : faixasTexto;
                    JSObject o = new JSObject();
                    o.put("i", mapa.size());
                    o.put("rotulo", BannerCalculos.rotuloFaixa(f.label, f.language,
                            f.channelCount, mapa.size() + 1, audio));
                    // Legenda com o tipo desligado não conta como ligada.
                    o.put("on", grupo.isTrackSelected(k) && (audio || !legendaOff));
                    mapa.add(new int[]{g, k});
                    (audio ? audios : legendas).put(o);
                }
            }
        }
        j.put("audios", audios);
        j.put("legendas", legendas);

        JSArray qualidades = new JSArray();
        // With a single source, the quality list is sent empty.
        if (fontes.size() > 1) {
            for (int i = 0; i < rotulos.size(); i++) {
                JSObject o = new JSObject();
                o.put("i", i);
                o.put("rotulo", rotulos.get(i).isEmpty()
                        ? "Qualidade " + (i + 1) : rotulos.get(i));
                qualidades.put(o);
            }
        }
        j.put("qualidades", qualidades);
        return j;
    }

    private JSObject estado(String tipo) {
        JSObject j = new JSObject();
        j.put("tipo", tipo);
        j.put("s", sessao);
        if (player != null) {
            long dur = player.getDuration();
            // The position is clamped at 0. An unknown duration is sent as -1.
            j.put("pos", Math.max(0, player.getCurrentPosition()));
            j.put("dur", dur == C.TIME_UNSET ? -1 : dur);
            j.put("buf", Math.max(0, player.getBufferedPosition()));
            // "quer" é a intenção de tocar; "tocando" é o que acontece de fato.
            j.put("quer", player.getPlayWhenReady());
            j.put("tocando", player.isPlaying());
            j.put("estado", BannerCalculos.nomeEstado(player.getPlaybackState()));
            j.put("vivo", vivo || player.isCurrentMediaItemLive());
            // -1 means automatic quality.
            j.put("fonte", fonteManual < 0 ? -1 : fonteManual);
        }
        return j;
    }

}
