// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (libvlc-all 3.6.0). The real class drives
// libVLC's native engine, which ships only as Android native libraries and cannot load on the JVM
// test host, so the build compiles against this stand-in. It keeps the real signatures of the
// members VlcPlayer and PlayerActivity call, and does plain work behind them: play() opens the
// media's URL with the user agent given to LibVLC on a background thread, and events come from the
// HTTP status, the bytes read and a clock. What only a decoder would know, the tracks and the
// video size, it reports as none. Events reach the listener on the main looper, as libVLC's do.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;

        public final int type;
        private final long arg1;
        private final float argf1;

        protected Event(int type) {
            this(type, 0L, 0f);
        }

        protected Event(int type, long arg1) {
            this(type, arg1, 0f);
        }

        protected Event(int type, float argf1) {
            this(type, 0L, argf1);
        }

        private Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        private TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int PRAZO_MS = 8_000;
    private static final long TIQUE_MS = 250L;

    private final LibVLC vlc;
    private final Handler principal = new Handler(Looper.getMainLooper());
    // No decoder, so no picture: the vout takes the views and never asks for a layout.
    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoView(SurfaceView videoSurfaceView) {}
        @Override public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {}
        @Override public void detachViews() {}
        @Override public void setWindowSize(int width, int height) {}
    };

    private volatile EventListener ouvinte;
    // stop and release bump the generation. Events of an older reading are dropped on delivery.
    private volatile int geracao;
    private volatile HttpURLConnection conexao;
    private volatile boolean pausado;
    private volatile float taxa = 1f;
    private volatile long tempoMs;
    private Media media;
    private boolean lendo;
    private boolean liberado;

    public MediaPlayer(ILibVLC libVLC) {
        vlc = (LibVLC) libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(IMedia media) {
        this.media = (Media) media;
    }

    public synchronized void setEventListener(EventListener listener) {
        ouvinte = listener;
    }

    public synchronized void play() {
        pausado = false;
        if (lendo || media == null || liberado) return;
        lendo = true;
        int minha = geracao;
        Uri uri = media.uri;
        String agente = vlc.agenteHttp;
        Thread leitura = new Thread(() -> ler(minha, uri, agente), "libvlc-stand-in");
        leitura.setDaemon(true);
        leitura.start();
    }

    public void pause() {
        pausado = true;
    }

    public synchronized void stop() {
        geracao++;
        lendo = false;
        tempoMs = 0;
        HttpURLConnection aberta = conexao;
        if (aberta != null) aberta.disconnect();
    }

    public long setTime(long time) {
        tempoMs = time;
        return time;
    }

    public synchronized long getLength() {
        // A byte stream tells no duration: 0 is libVLC's "unknown", -1 its "no media".
        return media == null ? -1 : 0;
    }

    public void setRate(float rate) {
        taxa = rate;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public synchronized void release() {
        stop();
        liberado = true;
        ouvinte = null;
    }

    public synchronized boolean isReleased() {
        return liberado;
    }

    private void ler(int minha, Uri uri, String agente) {
        avisar(minha, new Event(Event.Opening));
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conexao = con;
            if (minha != geracao) return;
            con.setConnectTimeout(PRAZO_MS);
            con.setReadTimeout(PRAZO_MS);
            if (agente != null) con.setRequestProperty("User-Agent", agente);
            if (con.getResponseCode() >= 400) {
                avisar(minha, new Event(Event.EncounteredError));
                return;
            }
            InputStream corpo = con.getInputStream();
            byte[] bloco = new byte[16 * 1024];
            boolean tocando = false;
            long antes = System.nanoTime();
            long avisado = -TIQUE_MS;
            while (minha == geracao && corpo.read(bloco) >= 0) {
                // The first bytes end the buffering. From then on the clock, at the rate asked,
                // is the playback time; it stands still while paused.
                if (!tocando) {
                    tocando = true;
                    avisar(minha, new Event(Event.Buffering, 100f));
                    avisar(minha, new Event(Event.Playing));
                }
                while (pausado && minha == geracao) {
                    Thread.sleep(TIQUE_MS);
                    antes = System.nanoTime();
                }
                long agora = System.nanoTime();
                tempoMs += (long) ((agora - antes) / 1_000_000L * taxa);
                antes = agora;
                if (tempoMs - avisado >= TIQUE_MS) {
                    avisado = tempoMs;
                    avisar(minha, new Event(Event.TimeChanged, tempoMs));
                }
            }
            avisar(minha, new Event(Event.EndReached));
        } catch (IOException | RuntimeException | InterruptedException falha) {
            avisar(minha, new Event(Event.EncounteredError));
        } finally {
            if (con != null) con.disconnect();
            synchronized (this) {
                if (minha == geracao) lendo = false;
            }
        }
    }

    private void avisar(int sessao, Event evento) {
        principal.post(() -> {
            EventListener atual = ouvinte;
            if (atual != null && sessao == geracao) atual.onEvent(evento);
        });
    }
}
