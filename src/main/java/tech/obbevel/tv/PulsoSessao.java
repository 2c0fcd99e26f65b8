package tech.obbevel.tv;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mantém viva a sessão de reprodução no servidor com pulsos periódicos; pausa longa encerra a sessão e a retomada registra outra.
 */
final class PulsoSessao {

    interface Ouvinte {
        void cortado(String motivo);
    }

    static final int TEMPO_MS = 5_000;
    /**
     * Every state change and every reply runs on the main thread, so fields are read and written
     * without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService rede = Executors.newSingleThreadExecutor();
    private SessaoPlay sessaoPlay;
    private boolean ligado = false;
    private boolean frente = true;
    private boolean pausado = false;
    private boolean parouPorPausa = false;
    private boolean enviando = false;
    /**
     * Épocas anulam respostas atrasadas após mudança de sessão.
     */
    private int vez = 0;
    private Ouvinte listener;
    /**
     * A single stored instance is needed because removeCallbacks matches by identity, and a fresh
     * method reference would not match.
     */
    private final Runnable pulsoRun = this::pulso;
    /**
     * Pausa longa: encerra a sessão no servidor.
     */
    private final Runnable pausaRun = () -> {
        if (!ligado || sessaoPlay == null || sessaoPlay.sessao == null) return;
        parouPorPausa = true;
        handler.removeCallbacks(pulsoRun);
        // The session is cleared and the epoch bumped before the stop is sent, so a pulse reply
        // already in flight is ignored.
        String s = sessaoPlay.sessao;
        sessaoPlay.sessao = null;
        vez++;
        enviar(sessaoPlay, "/assistir/parar", SessaoPlay.corpoSessao(s), null);
    };

    /**
     * Liga os pulsos (o 1º vem após um período).
     */
    void ligar(SessaoPlay ficha, Ouvinte ouvinte) {
        // Drops callbacks and bumps the epoch first, so replies meant for the previous ficha are
        // discarded.
        desligar();
        sessaoPlay = ficha;
        listener = ouvinte;
        ligado = true;
        parouPorPausa = false;
        agendar(ficha.pulsoS * 1000L);
    }

    /**
     * Para os pulsos e anula respostas atrasadas, sem avisar o servidor.
     */
    void desligar() {
        ligado = false;
        vez++;
        // Removes both the pending pulse and the long-pause timer.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Desliga e encerra o thread de rede.
     */
    void encerrar() {
        desligar();
        rede.shutdownNow();
    }

    /**
     * Sessão atual, ou null se não há.
     */
    String sessao() {
        return sessaoPlay == null ? null : sessaoPlay.sessao;
    }

    /**
     * App em segundo plano para os pulsos; de volta à frente, pulsa na hora.
     */
    void frente(boolean entrou) {
        frente = entrou;
        if (!ligado) return;
        handler.removeCallbacks(pulsoRun);
        // After a long-pause stop there is no session to pulse. Resuming from pause registers a
        // new one instead.
        if (entrou && !parouPorPausa) agendar(0);
    }

    /**
     * Pausa arma o encerramento em 5 min; despausar desarma e, se a sessão já foi encerrada, registra outra.
     */
    void pausado(boolean valor) {
        // Repeating the same value is ignored, so the 5-minute timer is not restarted.
        if (!ligado || sessaoPlay == null || valor == pausado) return;
        pausado = valor;
        handler.removeCallbacks(pausaRun);
        if (valor) {
            handler.postDelayed(pausaRun, 5 * 60_000L);
        } else if (parouPorPausa) {
            parouPorPausa = false;
            registrar("usuario");
        }
    }

    private void agendar(long atraso) {
        handler.removeCallbacks(pulsoRun);
        if (!ligado || !frente || sessaoPlay == null || sessaoPlay.sessao == null) return;
        handler.postDelayed(pulsoRun, atraso);
    }

    private void pulso() {
        // enviando keeps pulses from overlapping while a reply is still pending.
        if (!ligado || sessaoPlay == null || sessaoPlay.sessao == null || enviando) return;
        int minhaVez = vez;
        enviando = true;
        enviar(sessaoPlay, "/assistir/pulso", SessaoPlay.corpoSessao(sessaoPlay.sessao), (codigo, resposta) -> {
            // Cleared before the epoch check, so a stale reply still unblocks the next pulse.
            enviando = false;
            if (minhaVez != vez || !ligado) return;
            SessaoPlay.Decisao decisao = SessaoPlay.pulso(codigo, resposta);
            if (decisao.acao == SessaoPlay.Acao.CORTA) {
                cortar(decisao.motivo);
            } else if (decisao.acao == SessaoPlay.Acao.REGISTRA) {
                sessaoPlay.sessao = null;
                registrar("auto");
            } else {
                agendar(sessaoPlay.pulsoS * 1000L);
            }
        });
    }

    /**
     * Registra uma nova sessão; sem vaga, corta por outro aparelho.
     */
    private void registrar(String motivo) {
        // Pre-increment makes any earlier pending reply, including a pulse, stale.
        int minhaVez = ++vez;
        SessaoPlay ficha = sessaoPlay;
        enviar(ficha, "/assistir/iniciar", SessaoPlay.corpoIniciar(ficha.tipo, motivo, ficha.conteudoJson, ficha.sessao), (codigo, resposta) -> {
            if (minhaVez != vez || !ligado) return;
            String nova = SessaoPlay.sessaoDoIniciar(codigo, resposta);
            if (nova != null) {
                ficha.sessao = nova;
                agendar(ficha.pulsoS * 1000L);
            } else if (SessaoPlay.semVaga(codigo)) {
                cortar("outro_aparelho");
            } else {
                // A network or server failure tries again one pulse later.
                handler.postDelayed(() -> registrar(motivo), ficha.pulsoS * 1000L);
            }
        });
    }

    private void cortar(String motivo) {
        desligar();
        Ouvinte ouvinte = listener;
        if (ouvinte != null) ouvinte.cortado(SessaoPlay.motivoValido(motivo));
    }

    private interface Resposta {
        void chegou(int codigo, String corpo);
    }

    /**
     * POST JSON em segundo plano; a resposta (código 0 em falha) volta na thread principal.
     */
    private void enviar(SessaoPlay ficha, String caminho, String corpo, Resposta resposta) {
        try {
            rede.execute(() -> {
                int codigo = 0;
                String r = "";
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(ficha.base + caminho).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("X-Dispositivo", ficha.dispositivo);
                    c.setRequestProperty("X-Chave", ficha.chave);
                    byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(b);
                    }
                    int status = c.getResponseCode();
                    // For error statuses the body comes from the error stream, which can be null.
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        try (in) {
                            ByteArrayOutputStream st = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            int lim = 65536;
                            // Reading stops once about 64 KiB is collected. The last chunk can
                            // overshoot by up to 4095 bytes.
                            while ((n = in.read(buf)) > 0 && lim > 0) {
                                st.write(buf, 0, n);
                                lim -= n;
                            }
                            r = st.toString("UTF-8");
                        }
                    }
                    // o código só vale se a troca inteira terminou sem erro
                    codigo = status;
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
                if (resposta != null) {
                    int fc = codigo;
                    String fr = r;
                    handler.post(() -> resposta.chegou(fc, fr));
                }
            });
        } catch (Exception e) {
            if (resposta != null) {
                handler.post(() -> resposta.chegou(0, ""));
            }
        }
    }
}
