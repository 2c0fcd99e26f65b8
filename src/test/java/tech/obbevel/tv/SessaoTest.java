package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void sessaoCortadaFechaOPlayerEVoltaNoResultado() throws Exception {
        ServidorSessao servidor = new ServidorSessao(0);
        try {
            Pagina p = new Pagina();
            String play = p.chamar("BtPlayer", "play",
                new JSONObject().put("url", Pagina.video()).put("title", "Filme").toString());
            ActivityController<PlayerActivity> player = p.abrirPlayer();
            String sessao = p.chamar("BtPlayer", "sessao", new JSONObject().put("sessao", "s-1")
                .put("base", servidor.base()).put("dispositivo", "tv-1").put("chave", "k")
                .put("pulsoS", 3).toString());
            assertTrue(p.resposta(sessao).getJSONObject("data").getBoolean("ok"));
            // Pulso (sessao_desconhecida) -> novo registro -> 409 sem vaga -> corte.
            Pagina.esperar(() -> player.get().isFinishing() ? true : null);
            p.devolver(player);
            JSONObject r = p.resposta(play).getJSONObject("data");
            assertEquals("outro_aparelho", r.getString("sessaoCortada"));
            assertTrue(r.has("posMs") && r.has("durMs"));
        } finally {
            servidor.parar();
        }
    }
}
