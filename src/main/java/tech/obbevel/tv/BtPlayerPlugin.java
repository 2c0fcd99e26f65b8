package tech.obbevel.tv;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Ponte JS → player. Abre a PlayerActivity em tela cheia e controla o mini-player.
 * Progresso volta por evento "progresso" (notifyListeners),
 * fim por resolve do PluginCall.
 */
@CapacitorPlugin(name = "BtPlayer")
public class BtPlayerPlugin extends Plugin {

    /** Mini-player nativo. Toda mexida nele pela ponte passa pela UI thread. */
    private BannerPlayer banner;

    /** Instancia viva no processo, para o player falar de volta com a ponte JS. */
    static BtPlayerPlugin instance;

    /** Existe um Play aberto em tela cheia (ate `playerResult`). So com ele
     * aberto a sessao e aceita. */
    private static volatile boolean playAberto;

    @Override
    public void load() {
        instance = this;
        // Sair da pagina derruba o mini. load roda dentro do construtor da Bridge e o
        // Bridge.Builder troca a lista de ouvintes logo depois: registra ja com a Bridge pronta.
        bridge.executeOnMainThread(() -> bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                fecharBanner();
            }
        }));
    }

    /** Roda na thread de UI um trecho da ponte do banner. Cria o banner
     * quando pedido e ainda inexistente; sem banner o trecho nao roda.
     * RuntimeException vira reject da chamada. */
    private void noBanner(PluginCall call, boolean criar, Runnable runnable) {
        bridge.executeOnMainThread(() -> {
            try {
                // The banner is created on the UI thread inside this block, so creation and use
                // never race between bridge calls.
                if (banner == null && criar) {
                    banner = new BannerPlayer(getActivity(), bridge.getWebView(),
                        bridge.getConfig().getBackgroundColor(),
                        data -> notifyListeners("banner", data));
                }
                if (banner != null) runnable.run();
                // The call resolves even when there is no banner and the step was skipped, so
                // tocar, pausar and the like succeed silently before any abrir.
                if (call != null) call.resolve();
            } catch (RuntimeException e) {
                Log.e("BtBanner", "ponte do banner falhou", e);
                // getMessage() may be null, which gives the text "banner: null".
                if (call != null) call.reject("banner: " + e.getMessage());
            }
        });
    }

    private void fecharBanner() {
        bridge.executeOnMainThread(() -> {
            // The field is read once into a local. fechar leaves the field set, so a later abrir
            // reuses the same instance.
            BannerPlayer b = banner;
            if (b == null) return;
            try {
                b.fechar();
            } catch (RuntimeException e) {
                Log.e("BtBanner", "fechar falhou", e);
            }
        });
    }

    /** Campo numerico do pedido (x/y/w/h/dpr do ret&acirc;ngulo etc.);
     * ausente vira NaN. */
    private static double num(PluginCall call, String chave) {
        return call.getData().optDouble(chave, Double.NaN);
    }

    @PluginMethod
    public void bannerAbrir(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url obrigat\u00f3ria");
            return;
        }
        int sessao = call.getData().optInt("s", 0);
        long startMs = LeituraJs.ms(call.getData(), "startMs");
        // Boolean.TRUE.equals turns a null value into false.
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        String userAgent = call.getString("userAgent", "");
        int timeoutS = call.getData().optInt("timeoutS", 0);
        String rotulo = call.getString("rotulo", "");

        // Alternativas já resolvidas no JS (fallback): só entram as com url.
        ArrayList<String> altUrls = new ArrayList<>();
        ArrayList<String> altRotulos = new ArrayList<>();
        JSArray alts = call.getArray("alternativas");
        if (alts != null) {
            for (int i = 0; i < alts.length(); i++) {
                JSONObject a = alts.optJSONObject(i);
                String u = a == null ? "" : a.optString("url", "").trim();
                if (!u.isEmpty()) {
                    altUrls.add(u);
                    // The label is added together with its url, so both lists stay the same length
                    // and matching indices pair up.
                    altRotulos.add(a.optString("rotulo", ""));
                }
            }
        }

        // Retangulo do site so aplicado com a chave `w` presente.
        boolean comViewport = call.getData().has("w");
        double x = num(call, "x");
        double y = num(call, "y");
        double w = num(call, "w");
        double h = num(call, "h");
        double dpr = num(call, "dpr");

        // Opening creates the banner if needed. Tocar, pausar, buscar, parar, faixa, qualidade and
        // fechar pass false and never create one.
        noBanner(call, true, () -> {
            if (comViewport) banner.retangulo(x, y, w, h, dpr);
            banner.abrir(sessao, url.trim(), startMs, live, userAgent, timeoutS, rotulo,
                altUrls, altRotulos);
        });
    }

    @PluginMethod
    public void bannerRetangulo(PluginCall call) {
        double x = num(call, "x");
        double y = num(call, "y");
        double w = num(call, "w");
        double h = num(call, "h");
        double dpr = num(call, "dpr");
        noBanner(call, true, () -> banner.retangulo(x, y, w, h, dpr));
    }

    @PluginMethod
    public void bannerTocar(PluginCall call) {
        noBanner(call, false, () -> banner.tocar());
    }

    @PluginMethod
    public void bannerPausar(PluginCall call) {
        noBanner(call, false, () -> banner.pausar());
    }

    @PluginMethod
    public void bannerBuscar(PluginCall call) {
        long ms = LeituraJs.ms(call.getData(), "ms");
        noBanner(call, false, () -> banner.buscar(ms));
    }

    @PluginMethod
    public void bannerParar(PluginCall call) {
        noBanner(call, false, () -> banner.parar());
    }

    @PluginMethod
    public void bannerTelaCheia(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        boolean girar = Boolean.TRUE.equals(call.getBoolean("girar", false));
        noBanner(call, true, () -> banner.telaCheia(on, girar));
    }

    @PluginMethod
    public void bannerFaixa(PluginCall call) {
        String tipo = call.getString("tipo", "");
        int i = call.getData().optInt("i", -1);
        noBanner(call, false, () -> banner.escolherFaixa(tipo, i));
    }

    @PluginMethod
    public void bannerQualidade(PluginCall call) {
        int i = call.getData().optInt("i", -1);
        noBanner(call, false, () -> banner.qualidade(i));
    }

    @PluginMethod
    public void bannerFechar(PluginCall call) {
        noBanner(call, false, () -> banner.fechar());
    }

    /** Activity parou: o mini acompanha. */
    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        BannerPlayer b = banner;
        if (b != null) b.aoParar();
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        BannerPlayer b = banner;
        if (b != null) b.aoVoltar();
    }

    /** Plugin destruido: fecha o mini e solta a referencia. */
    @Override
    protected void handleOnDestroy() {
        BannerPlayer b = banner;
        if (b != null) {
            // The banner is closed before the reference is dropped. The parent's teardown runs
            // last.
            b.fechar();
            banner = null;
        }
        super.handleOnDestroy();
    }

    void progresso(long posMs, long durMs) {
        JSObject o = new JSObject();
        o.put("posMs", posMs);
        o.put("durMs", durMs);
        notifyListeners("progresso", o);
    }

    /** Prazo do stream venceu dentro do proprio Play: avisa o site. */
    void prazoVencido() {
        notifyListeners("prazoVencido", new JSObject());
    }

    /** Evento "tocando" para o site, com a posicao em ms. */
    void tocando(long posMs) {
        JSObject o = new JSObject();
        o.put("ms", posMs);
        notifyListeners("tocando", o);
    }

    @PluginMethod
    public void atualizarPrazo(PluginCall call) {
        // Prazo novo vindo do site: se o Play esta aberto, repassa.
        double expiresIn = call.getDouble("expiresIn", 0.0);
        // The active activity is read once into a local, so the null check and the later use see
        // the same instance.
        PlayerActivity a = PlayerActivity.active;
        if (a != null) {
            // A missing expiresIn arrives here as 0.0, while play uses -1 for a missing value.
            a.runOnUiThread(() -> a.atualizarPrazo(expiresIn));
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        PlayerActivity a = PlayerActivity.active;
        if (a != null) {
            a.runOnUiThread(() -> a.stopAccess());
        }
        // O mini acompanha -> para.
        noBanner(null, false, () -> banner.parar());
        // This resolves right away, before the queued UI-thread work has run.
        call.resolve();
    }

    @PluginMethod
    public void abertura(PluginCall call) {
        // Marca do "Pular abertura" do site, guardada para o Play.
        String id = call.getString("id", "");
        double inicio = call.getDouble("inicio", -1.0);
        double fim = call.getDouble("fim", -1.0);
        // A null id is passed on as an empty string.
        PlayerActivity.marcaDaAbertura(id != null ? id : "", inicio, fim);
        call.resolve();
    }

    /** Existe um Play aberto em tela cheia. */
    static boolean playAberto() {
        return playAberto;
    }

    /** Sessao do Play. So e aceita com um Play aberto em tela cheia e
     * dados validos; o resultado volta em `ok`. */
    @PluginMethod
    public void sessao(PluginCall call) {
        String id = call.getString("sessao", "");
        String base = call.getString("base", "");
        String dispositivo = call.getString("dispositivo", "");
        String chave = call.getString("chave", "");
        JSObject out = new JSObject();
        // A refused session resolves with ok false and is never rejected.
        if (!playAberto || !SessaoPlay.valida(id, base, dispositivo, chave)) {
            out.put("ok", false);
            call.resolve(out);
            return;
        }
        // The default of 10 is applied again if the value comes back null.
        Integer pulso = call.getInt("pulsoS", 10);
        // Contexto do conteudo, repassado como JSON.
        JSObject conteudo = call.getObject("conteudo");
        // A missing esperaMs reads as NaN, and the Java cast of NaN to long gives 0.
        SessaoPlay s = new SessaoPlay(id, base, dispositivo, chave,
            pulso == null ? 10 : pulso,
            (long) num(call, "esperaMs"),
            call.getString("tipo", "principal"),
            conteudo == null ? null : conteudo.toString(),
            SystemClock.elapsedRealtime());
        // Kept for a Play that has not picked up the session yet. An already open Play also gets
        // it right away.
        SessaoPlay.pendente = s;
        // Play ja aberto recebe a sessao na hora.
        PlayerActivity a = PlayerActivity.active;
        if (a != null) a.runOnUiThread(() -> a.receberSessao(s));
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Sessao pendente de um Play anterior nao vale para este.
        SessaoPlay.pendente = null;
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url obrigat\u00f3ria");
            return;
        }
        String title = call.getString("title", "");
        long startMs = LeituraJs.ms(call.getData(), "startMs");

        Intent i = new Intent(getContext(), PlayerActivity.class);
        i.putExtra("url", url.trim());
        i.putExtra("title", title != null ? title : "");
        String subtitle = call.getString("subtitle", "");
        i.putExtra("subtitle", subtitle != null ? subtitle : "");
        i.putExtra("startMs", startMs);
        // elapsedRealtime is monotonic and counts deep sleep, so time since the request is not
        // affected by wall-clock changes.
        i.putExtra("pedidoEm", SystemClock.elapsedRealtime());
        i.putExtra("live",
            Boolean.TRUE.equals(call.getBoolean("live", false)));
        JSObject next = call.getObject("next");
        if (next != null) {
            String nUrl = next.getString("url");
            if (nUrl != null && !nUrl.trim().isEmpty()) {
                i.putExtra("nextUrl", nUrl.trim());
                String nTitle = next.getString("title");
                i.putExtra("nextTitle", nTitle != null ? nTitle : "");
                // The next start is sent only together with a usable next url.
                i.putExtra("nextStartMs", LeituraJs.ms(next, "startMs"));
            }
        }
        i.putExtra("rotulo", call.getString("rotulo", ""));
        // Fallback: alternativas já resolvidas no JS, só as com url.
        JSArray alts = call.getArray("alternativas");
        if (alts != null && alts.length() > 0) {
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> rotulos = new ArrayList<>();
            for (int k = 0; k < alts.length(); k++) {
                JSONObject a = alts.optJSONObject(k);
                String u = a == null ? "" : a.optString("url", "").trim();
                if (!u.isEmpty()) {
                    urls.add(u);
                    rotulos.add(a.optString("rotulo", ""));
                }
            }
            // The lists are sent only when at least one alternative had a url.
            if (!urls.isEmpty()) {
                i.putStringArrayListExtra("altUrls", urls);
                i.putStringArrayListExtra("altRotulos", rotulos);
            }
        }
        // Canais (TV ao vivo): lista e indice do canal atual, so com mais de um.
        JSArray canais = call.getArray("canais");
        Integer canalIdx = call.getInt("canal", -1);
        // Channel extras are sent only with at least two channels and an index inside the list.
        // With 3 channels, canal 2 is sent and canal 3 sends nothing.
        if (canais != null && canais.length() > 1 && canalIdx != null
            && canalIdx >= 0 && canalIdx < canais.length()) {
            ArrayList<String> cUrls = new ArrayList<>();
            ArrayList<String> cNomes = new ArrayList<>();
            for (int k = 0; k < canais.length(); k++) {
                JSONObject a = canais.optJSONObject(k);
                // Unlike alternativas, entries without a url are kept as empty strings, so list
                // positions keep matching the channel index.
                cUrls.add(a == null ? "" : a.optString("url", "").trim());
                cNomes.add(a == null ? "" : a.optString("title", ""));
            }
            i.putStringArrayListExtra("canaisUrls", cUrls);
            i.putStringArrayListExtra("canaisNomes", cNomes);
            i.putExtra("canal", canalIdx.intValue());
        }
        // User-Agent por conteudo. Vazio = nao enviado.
        String userAgent = call.getString("userAgent", "");
        if (userAgent != null && !userAgent.isEmpty()) {
            i.putExtra("userAgent", userAgent);
        }
        Integer timeoutS = call.getInt("timeoutS", 0);
        if (timeoutS != null && timeoutS > 0) {
            i.putExtra("timeoutS", timeoutS.intValue());
        }
        // Espelha a decisao do JS de avisar falha.
        i.putExtra("avisarErro",
            !Boolean.FALSE.equals(call.getBoolean("avisarErro", true)));
        // Prazo do stream; -1 quando o site nao manda.
        double expiresIn = call.getDouble("expiresIn", -1.0);
        i.putExtra("expiresIn", expiresIn);
        // Marcas da abertura: so VOD — ao vivo nao tem abertura.
        JSObject abertura = call.getObject("abertura");
        String aberturaId = abertura == null ? null : abertura.getString("id");
        if (aberturaId != null && !aberturaId.isEmpty()
                && !Boolean.TRUE.equals(call.getBoolean("live", false))) {
            i.putExtra("aberturaId", aberturaId);
        }
        // O mini para antes de abrir a tela cheia.
        playAberto = true;
        BannerPlayer b = banner;
        if (b != null) {
            // Stopped on the UI thread, where the mini lives. A failure to stop the mini is logged
            // and does not stop the full-screen Play from opening.
            bridge.executeOnMainThread(() -> {
                try {
                    b.parar();
                } catch (RuntimeException e) {
                    Log.e("BtBanner", "parar antes da tela cheia falhou", e);
                }
            });
        }

        // The name must match the @ActivityCallback method below.
        startActivityForResult(call, i, "playerResult");
    }

    @ActivityCallback
    private void playerResult(PluginCall call, ActivityResult result) {
        // Both are cleared before the early returns, so a finished Play stops accepting sessions
        // even when no result is delivered.
        playAberto = false;
        SessaoPlay.pendente = null;
        // With no saved call there is nowhere to resolve the result.
        if (call == null) return;
        // Pagina morta: nao ha a quem entregar o resultado.
        if (MainActivity.paginaMorta) return;
        Reinicio.resultadoEntregue(getContext().getSharedPreferences(Reinicio.ARQUIVO, Context.MODE_PRIVATE));
        Intent data = result.getData();
        long posMs = 0;
        long durMs = 0;
        boolean next = false;
        if (data != null) {
            posMs = data.getLongExtra("posMs", 0);
            durMs = data.getLongExtra("durMs", 0);
            next = data.getBooleanExtra("next", false);
        }
        JSObject out = new JSObject();
        // authError is sent only when true, while erro is always sent.
        if (data != null && data.getBooleanExtra("authError", false)) {
            out.put("authError", true);
        }
        out.put("erro", data != null && data.getBooleanExtra("erro", false));
        out.put("posMs", posMs);
        // tocouMs/esperaMs so quando a activity os mandou.
        if (data != null && data.hasExtra("tocouMs")) {
            // -1 is returned only if the extra is present but not a long.
            out.put("tocouMs", data.getLongExtra("tocouMs", -1L));
            out.put("esperaMs", data.getLongExtra("esperaMs", 0L));
        }
        out.put("durMs", durMs);
        // next is sent only when true.
        if (next) out.put("next", true);
        // Canal em que o Play terminou.
        if (data != null && data.hasExtra("canal")) {
            out.put("canal", data.getIntExtra("canal", -1));
        }
        // "sessaoCortada" tem prioridade sobre "sessao".
        if (data != null && data.hasExtra("sessaoCortada")) {
            out.put("sessaoCortada", data.getStringExtra("sessaoCortada"));
        } else if (data != null && data.hasExtra("sessao")) {
            out.put("sessao", data.getStringExtra("sessao"));
        }
        call.resolve(out);
    }
}
