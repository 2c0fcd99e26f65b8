package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sessao.ServidorSessao;

/** Job 21: a sessão do Play pulsa no servidor (o stand-in, que sempre recusa) e o corte fecha o player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class SessaoTest {

    /** Toca, liga a sessão na base dada e espera o corte fechar o player; devolve o resultado do play. */
    private static JSONObject cortadaEm(String base) throws Exception {
        Pagina p = new Pagina();
        String play = p.chamar("BtPlayer", "play",
            new JSONObject().put("url", Pagina.video()).put("title", "Filme").toString());
        ActivityController<PlayerActivity> player = p.abrirPlayer();
        String sessao = p.chamar("BtPlayer", "sessao", new JSONObject().put("sessao", "s-1")
            .put("base", base).put("dispositivo", "tv-1").put("chave", "k")
            .put("pulsoS", 3).toString());
        assertTrue(p.resposta(sessao).getJSONObject("data").getBoolean("ok"));
        Pagina.esperar(() -> player.get().isFinishing() ? true : null);
        p.devolver(player);
        return p.resposta(play).getJSONObject("data");
    }

    @Test
    public void sessaoCortadaFechaOPlayerEVoltaNoResultado() throws Exception {
        ServidorSessao servidor = new ServidorSessao(0);
        try {
            // Pulso (sessao_desconhecida) -> novo registro -> 409 sem vaga -> corte.
            JSONObject r = cortadaEm(servidor.base());
            assertEquals("outro_aparelho", r.getString("sessaoCortada"));
            assertTrue(r.has("posMs") && r.has("durMs"));
        } finally {
            servidor.parar();
        }
    }

    /** Registro novo que falha (503) é tentado de novo um pulso depois; o segundo, sem vaga, corta. */
    @Test
    public void registroQueFalhaTentaDeNovo() throws Exception {
        AtomicInteger registros = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/assistir/", t -> {
            boolean pulso = t.getRequestURI().getPath().endsWith("/pulso");
            byte[] b = (pulso ? "{\"cortado\":true,\"motivo\":\"sessao_desconhecida\"}" : "{}").getBytes();
            t.sendResponseHeaders(pulso ? 200 : registros.getAndIncrement() == 0 ? 503 : 409, b.length);
            try (OutputStream out = t.getResponseBody()) {
                out.write(b);
            }
        });
        s.start();
        try {
            JSONObject r = cortadaEm("http://127.0.0.1:" + s.getAddress().getPort());
            assertEquals("outro_aparelho", r.getString("sessaoCortada"));
            assertEquals(2, registros.get());
        } finally {
            s.stop(0);
        }
    }
}
