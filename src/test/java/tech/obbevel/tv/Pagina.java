package tech.obbevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Faz o papel da página web: abre a MainActivity, chama os plugins pela ponte do Capacitor como o
 * JS chama e lê as respostas e eventos que voltam por evaluateJavascript.
 */
final class Pagina {

    /** ShadowWebView que guarda todos os scripts (e callbacks), não só o último. */
    @Implements(WebView.class)
    public static class WebViewGravada extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> retornos = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> retorno) {
            synchronized (scripts) {
                scripts.add(script);
                retornos.add(retorno);
            }
            super.evaluateJavascript(script, retorno);
        }
    }

    private static final AtomicInteger ids = new AtomicInteger();

    final ActivityController<MainActivity> tela;
    final MainActivity main;
    final WebView web;
    final MessageHandler ponte;

    Pagina() {
        synchronized (WebViewGravada.scripts) {
            WebViewGravada.scripts.clear();
            WebViewGravada.retornos.clear();
        }
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        tela = Robolectric.buildActivity(MainActivity.class).setup();
        main = tela.get();
        web = main.getBridge().getWebView();
        ponte = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    }

    /** Chamada de plugin como o JS faz; devolve o callbackId. */
    String chamar(String plugin, String metodo, String opcoes) throws Exception {
        String id = plugin + "." + metodo + "." + ids.incrementAndGet();
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", metodo)
            .put("options", new JSONObject(opcoes));
        ponte.postMessage(msg.toString());
        return id;
    }

    /** O intent que o BtPlayer.play pediu ao sistema; abre a PlayerActivity com ele. */
    ActivityController<PlayerActivity> abrirPlayer() throws Exception {
        Intent pedido = esperar(() -> shadowOf(main).peekNextStartedActivityForResult() == null
            ? null : shadowOf(main).getNextStartedActivityForResult().intent);
        pedidoPlayer = pedido;
        // O player cobre a tela principal.
        tela.pause().stop();
        return Robolectric.buildActivity(PlayerActivity.class, pedido).setup();
    }

    private Intent pedidoPlayer;

    /** Entrega o resultado do player fechado à MainActivity, como o sistema, e a traz de volta. */
    void devolver(ActivityController<PlayerActivity> player) {
        Activity a = player.get();
        shadowOf(main).receiveResult(pedidoPlayer, shadowOf(a).getResultCode(),
            shadowOf(a).getResultIntent());
        player.pause().stop().destroy();
        tela.restart().resume();
        rodar(0);
    }

    /** Serve o vídeo curto de teste (10 min, 16x16) num servidor local; devolve a URL. */
    static String video() throws Exception {
        byte[] mp4;
        try (InputStream in = Pagina.class.getResourceAsStream("/midia/video.mp4")) {
            mp4 = in.readAllBytes();
        }
        return servir(200, mp4) + "/video.mp4";
    }

    /** Servidor HTTP em 127.0.0.1 que responde a tudo com o status e o corpo dados. */
    static String servir(int status, byte[] corpo) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", troca -> {
            // Range "bytes=N-" como o ExoPlayer pede ao buscar.
            String faixa = troca.getRequestHeaders().getFirst("Range");
            int de = faixa == null || status != 200 ? 0
                : Integer.parseInt(faixa.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (faixa != null && status == 200) {
                troca.getResponseHeaders().set("Content-Range",
                    "bytes " + de + "-" + (corpo.length - 1) + "/" + corpo.length);
            }
            int n = corpo.length - de;
            troca.sendResponseHeaders(faixa != null && status == 200 ? 206 : status, n == 0 ? -1 : n);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo, de, n);
            }
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** Registra um ouvinte de evento do plugin; os eventos voltam com o id devolvido. */
    String ouvir(String plugin, String evento) throws Exception {
        return chamar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** Primeira resposta ao id (resolve/reject), esperando até 10 s. */
    JSONObject resposta(String id) throws Exception {
        return esperar(() -> {
            List<JSONObject> r = respostas(id);
            return r.isEmpty() ? null : r.get(0);
        });
    }

    /** Todas as respostas já chegadas ao id, em ordem. */
    static List<JSONObject> respostas(String id) throws Exception {
        List<JSONObject> saida = new ArrayList<>();
        List<String> copia;
        synchronized (WebViewGravada.scripts) {
            copia = new ArrayList<>(WebViewGravada.scripts);
        }
        for (String s : copia) {
            int i = s.indexOf("fromNative(");
            if (i < 0) continue;
            JSONObject o = new JSONObject(s.substring(i + 11, s.lastIndexOf(')')));
            if (id.equals(o.optString("callbackId"))) saida.add(o);
        }
        return saida;
    }

    /** Responde, como a página, ao último script do app que contém o trecho. */
    static void responder(String trecho, String resposta) {
        ValueCallback<String> alvo = null;
        synchronized (WebViewGravada.scripts) {
            for (int i = 0; i < WebViewGravada.scripts.size(); i++) {
                if (WebViewGravada.scripts.get(i).contains(trecho)) alvo = WebViewGravada.retornos.get(i);
            }
        }
        if (alvo == null) throw new AssertionError("nenhum script com " + trecho);
        alvo.onReceiveValue(resposta);
        rodar(0);
    }

    interface Condicao<T> {
        T valor() throws Exception;
    }

    /** Roda o looper principal em passos de 10 ms até a condição dar valor (10 s no máximo). */
    static <T> T esperar(Condicao<T> condicao) throws Exception {
        for (int i = 0; i < 1000; i++) {
            T v = condicao.valor();
            if (v != null) return v;
            rodar(10);
            Thread.sleep(5);
        }
        throw new AssertionError("tempo esgotado");
    }

    /** Avança o relógio do looper principal e roda o que venceu. */
    static void rodar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        SystemClock.uptimeMillis();
    }
}
