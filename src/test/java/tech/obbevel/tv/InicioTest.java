package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 1: o app abre. Também é o comando de início do README: imprime o que subiu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class InicioTest {

    @Test
    public void abreAPaginaComOsPluginsEOWebViewDoApp() throws Exception {
        Pagina p = new Pagina();
        String url = shadowOf(p.web).getLastLoadedUrl();
        System.out.println("página: " + url);
        System.out.println("WebView: " + p.web.getClass().getName()
            + ", chrome: " + shadowOf(p.web).getWebChromeClient().getClass().getName());
        StringBuilder plugins = new StringBuilder();
        for (String nome : new String[] {"BtPlayer", "BtUpdater", "BtApp"}) {
            assertNotNull(nome, p.main.getBridge().getPlugin(nome));
            plugins.append(plugins.length() == 0 ? "" : ", ").append(nome);
        }
        System.out.println("plugins: " + plugins);
        assertEquals("https://app.site-two.example/", url);
        assertTrue(p.web instanceof WebViewTeclado);
        assertTrue(shadowOf(p.web).getWebChromeClient() instanceof PosterVazio);
        assertNotNull(shadowOf(p.web).getJavascriptInterface("BtReinicio"));
        // capacitor.plugins.json está nos assets: nenhum erro ao carregar a lista de plugins.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("Error loading plugins"));
        // A página responde pela ponte: BtApp.licencas devolve o aviso da libVLC.
        String id = p.chamar("BtApp", "licencas", "{}");
        assertTrue(p.resposta(id).getJSONObject("data").getString("licenca").contains("LESSER"));
    }
}
