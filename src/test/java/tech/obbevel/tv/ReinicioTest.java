/*
 * Tests Reinicio, the restart record kept in shared preferences, and the BtReinicio JavaScript
 * bridge that hands the previous run's record to the page. One test seeds a record, builds the
 * page and reads the bridge's JSON, then checks that limpar empties it and that the record
 * restarts for the current process. The other tests call the static helpers directly: stack
 * summary, which trim levels free the cache, the resume window, and the diagnostic line built from
 * memoria, frente and render writes before comecar reads them back.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 5 (window.BtReinicio) e as regras do registro de reinício. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class ReinicioTest {

    /**
     * This is the same file the app uses, opened from the Robolectric application, so seeded
     * values are what Pagina reads when it starts.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Reinicio.ARQUIVO, 0);
    }

    @Test
    public void paginaLeComoAGeracaoAnteriorTerminou() throws Exception {
        long agora = System.currentTimeMillis();
        // A geração anterior morreu na frente com o player aberto, 10 s atrás.
        prefs().edit().putBoolean("limpo", false).putInt("pid", 1).putLong("inicio_em", agora - 70_000)
            .putLong("sinal_em", agora - 10_000).putLong("render_em", agora - 20_000)
            .putBoolean("render_crash", true).putInt("render_prio", 2)
            .putString("pilha", "IOException@X.y:1").putLong("pilha_em", agora - 30_000)
            .putBoolean("player_aberto", true).putLong("player_aberto_em", agora - 60_000)
            .putLong("res_pos", 5000).putLong("res_dur", 9000).putLong("res_em", agora - 10_000)
            .putString("res_sessao", "s1").commit();
        // Building the page reads the seeded record. pid 1 differs from this process, which gives
        // "processo novo". vida=60s and video=50s equal the gaps from inicio_em and
        // player_aberto_em to the last signal, 10 s ago.
        Pagina p = new Pagina();
        BtAppPlugin.PonteReinicio ponte =
            (BtAppPlugin.PonteReinicio) shadowOf(p.web).getJavascriptInterface("BtReinicio");
        // The bridge hands over the record as JSON text, and resultado carries the saved position,
        // duration and session for resuming.
        JSONObject o = new JSONObject(ponte.estado());
        assertFalse(o.getBoolean("limpo"));
        assertTrue(o.getBoolean("anormal"));
        assertTrue(o.getBoolean("retomar"));
        assertEquals(agora - 10_000, o.getLong("sinal"));
        assertEquals("processo novo morreu na frente render=crash prio=2 player aberto video=50s vida=60s"
            + " erro=IOException@X.y:1", o.getString("diag"));
        JSONObject r = o.getJSONObject("resultado");
        assertEquals(5000, r.getLong("posMs"));
        assertEquals(9000, r.getLong("durMs"));
        assertFalse(r.getBoolean("fechou"));
        assertEquals("s1", r.getString("sessao"));
        // limpar empties what the bridge returns and restarts the record. Seeded keys such as
        // render_em are gone, and the pid becomes this process's.
        ponte.limpar();
        assertEquals("", ponte.estado());
        // O registro recomeçou para este processo.
        assertFalse(prefs().contains("render_em"));
        assertEquals(android.os.Process.myPid(), prefs().getInt("pid", 0));
    }

    @Test
    public void pilhaCurta() {
        // A null throwable gives an empty summary.
        assertEquals("", Reinicio.pilhaCurta(null));
        // Até três classes da cadeia; o quadro do app vem da causa mais funda alcançada.
        Throwable fundo = new IllegalArgumentException(new IOException());
        fundo.setStackTrace(new StackTraceElement[] {quadro("java.io.A", "a"), quadro("tech.obbevel.tv.Fundo", "b")});
        Throwable t = new RuntimeException(new IllegalStateException(fundo));
        t.setStackTrace(new StackTraceElement[] {quadro("tech.obbevel.tv.Topo", "c")});
        assertEquals("RuntimeException<IllegalStateException<IllegalArgumentException@Fundo.b:7",
            Reinicio.pilhaCurta(t));
        // Sem quadro do app, o topo da pilha de fora; sem quadros, sem "@"; corte em 120.
        t = new Error();
        t.setStackTrace(new StackTraceElement[] {quadro("Sem", "d"), quadro("java.X", "e")});
        // With no app frame, the first frame "Sem.d" is used as is.
        assertEquals("Error@Sem.d:7", Reinicio.pilhaCurta(t));
        t.setStackTrace(new StackTraceElement[0]);
        assertEquals("Error", Reinicio.pilhaCurta(t));
        t.setStackTrace(new StackTraceElement[] {quadro("tech.obbevel.tv.A", "m".repeat(200))});
        // A 200-character method name pushes the summary past the limit, and it is cut to exactly
        // 120 characters.
        assertEquals(120, Reinicio.pilhaCurta(t).length());
    }

    private static StackTraceElement quadro(String classe, String metodo) {
        return new StackTraceElement(classe, metodo, "F.java", 7);
    }

    @Test
    public void cacheSoSaiNosNiveisBaixos() {
        // Only RUNNING_MODERATE and UI_HIDDEN keep the cache. RUNNING_LOW, RUNNING_CRITICAL,
        // BACKGROUND and COMPLETE all free it.
        assertFalse(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE));
        assertTrue(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
        assertTrue(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL));
        assertFalse(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
        assertTrue(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND));
        assertTrue(Reinicio.soltaCache(ComponentCallbacks2.TRIM_MEMORY_COMPLETE));
    }

    @Test
    public void retomarSoSemSaidaLimpaDentroDaJanela() {
        // With 100000 as the third argument, second arguments from 95000 through 279999 resume and
        // anything outside does not. A clean exit, or a third argument of 0, never resumes.
        assertTrue(Reinicio.retomar(false, 95_000, 100_000));
        assertFalse(Reinicio.retomar(false, 94_999, 100_000));
        assertTrue(Reinicio.retomar(false, 279_999, 100_000));
        assertFalse(Reinicio.retomar(false, 280_000, 100_000));
        assertFalse(Reinicio.retomar(true, 100_000, 100_000));
        assertFalse(Reinicio.retomar(false, 1_000, 0));
    }

    @Test
    public void primeiroInicioEDiagnosticoSoDeQuedas() throws Exception {
        // Arquivo vazio: saída limpa, sem diagnóstico, sem resultado.
        Reinicio.Anterior a = Reinicio.comecar(prefs(), 42, 1_000);
        assertFalse(a.pidMudou);
        JSONObject o = a.json(2_000);
        assertTrue(o.getBoolean("limpo"));
        assertFalse(o.getBoolean("retomar"));
        assertFalse(o.getBoolean("render"));
        assertEquals("", o.getString("diag"));
        assertFalse(o.has("resultado"));
        // Trim e memória sozinhos não são diagnóstico.
        Reinicio.memoria(prefs(), 15, 100, 2048, false, 1_500);
        Reinicio.frente(prefs(), false, 1_700);
        // Only the diagnostic is checked here. The empty string shows that the trim, memory and
        // foreground writes alone did not produce one.
        a = Reinicio.comecar(prefs(), 42, 2_000);
        assertEquals("", a.json(2_000).getString("diag"));
        // Queda do renderer é, e leva trim (o maior, -1 não conta) e memória junto.
        Reinicio.memoria(prefs(), 15, 100, 2048, false, 2_200);
        // The memory figures come from the latest call, 90/2048 MB with baixa set. The trim of -1
        // leaves the earlier 15 in place.
        Reinicio.memoria(prefs(), -1, 90, 2048, true, 2_300);
        Reinicio.render(prefs(), false, 1, 2_500);
        // pid 42 again gives "mesmo processo", and render(false, 1) gives "render=morto prio=1".
        a = Reinicio.comecar(prefs(), 42, 3_000);
        assertEquals("mesmo processo morreu na frente render=morto prio=1 trim=15 mem=90/2048MB baixa vida=0s",
            a.json(3_000).getString("diag"));
        a.pilha = "x".repeat(300);
        // A 300-character stack summary is cut so that the whole diagnostic is 190 characters.
        assertEquals(190, a.diagnostico().length());
    }
}
