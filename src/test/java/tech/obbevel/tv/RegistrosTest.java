/*
 * Checks in one Robolectric run that the app writes the foreground state, memory-trim details and
 * a crash summary to the Reinicio preferences file for the next start to read. The test installs
 * its own default uncaught-exception handler before building the page. The app's handler,
 * installed at startup, must then wrap it and still pass each exception on.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4: memória, queda e frente gravadas para o próximo início. JVM própria: o gancho é por processo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class RegistrosTest {

    @Test
    public void memoriaQuedaEFrenteFicamGravadas() throws Exception {
        // A one-slot array lets the lambda keep the exception it receives. Installing it before
        // new Pagina() makes it the handler the app chains to.
        Throwable[] repassado = new Throwable[1];
        Thread.UncaughtExceptionHandler sistema = (t, e) -> repassado[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(sistema);
        Pagina p = new Pagina();
        SharedPreferences prefs = p.main.getSharedPreferences(Reinicio.ARQUIVO, 0);
        // Frente e fundo.
        assertFalse(prefs.getBoolean("limpo", true));
        // Stopping the activity marks a clean exit, and restarting clears the mark again.
        p.tela.pause().stop();
        assertTrue(prefs.getBoolean("limpo", false));
        p.tela.restart().resume();
        assertFalse(prefs.getBoolean("limpo", true));
        // Memória: UI_HIDDEN não solta o cache; RUNNING_LOW solta, mas o nível gravado fica o maior.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 1L << 30 bytes is 1024 MB and 3L << 30 is 3072 MB, the values expected below as mem_disp
        // and mem_total.
        info.availMem = 1L << 30;
        info.totalMem = 3L << 30;
        info.lowMemory = true;
        shadowOf((ActivityManager) p.main.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        p.main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(shadowOf(p.web).wasClearCacheCalled());
        p.main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(shadowOf(p.web).wasClearCacheCalled());
        assertFalse(shadowOf(p.web).didClearCacheIncludeDiskFiles());
        // UI_HIDDEN is 20 and RUNNING_LOW is 10, so the later, lower level does not replace the
        // first.
        assertEquals(20, prefs.getInt("trim_nivel", -1));
        assertEquals(1024, prefs.getInt("mem_disp", -1));
        assertEquals(3072, prefs.getInt("mem_total", -1));
        assertTrue(prefs.getBoolean("mem_baixa", false));
        // Queda: resumo nas preferências, pilha inteira no arquivo, e o tratador anterior ainda recebe.
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(sistema, app);
        IllegalStateException erro = new IllegalStateException("x", new IOException("y"));
        app.uncaughtException(new Thread("tarefa"), erro);
        assertSame(erro, repassado[0]);
        // The stored summary doubles as the failure message. Its frame is this test method because
        // the exception was built here.
        assertTrue(prefs.getString("pilha", ""), prefs.getString("pilha", "")
            .startsWith("IllegalStateException<IOException@RegistrosTest.memoriaQuedaEFrenteFicamGravadas:"));
        assertTrue(prefs.getLong("pilha_em", 0) > 0);
        String arquivo = Files.readString(new File(p.main.getFilesDir(), "ultima_pilha.txt").toPath());
        assertTrue(arquivo.startsWith("thread=tarefa"));
        assertTrue(arquivo.contains("Caused by: java.io.IOException: y"));
    }
}
