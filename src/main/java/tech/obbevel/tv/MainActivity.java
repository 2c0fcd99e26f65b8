/*
 * Hosts the Capacitor bridge and keeps the web page usable across back presses, WebView renderer
 * deaths, memory trims and stops while the player is open. Static fields hold per-process state
 * that outlives any one activity. They hold a guard so that lifecycle counting and the crash
 * handler are installed once, the count of started activities, and whether WebView timers were
 * paused. After a renderer death the dead WebView is removed and destroyed, and the activity is
 * recreated: at once if resumed, otherwise in onResume.
 */
package tech.obbevel.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class MainActivity extends BridgeActivity {

    private static boolean processoLigado;
    private static int telasNaFrente;
    private static boolean timersPausados;

    /**
     * Set when the renderer died; while it is true, no path here touches the bridge's WebView.
     */
    static volatile boolean paginaMorta;

    private SharedPreferences reinicio;

    private boolean recriarAoVoltar = false;
    private boolean resumido = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        reinicio = getSharedPreferences(Reinicio.ARQUIVO, MODE_PRIVATE);
        Reinicio.comecar(reinicio, android.os.Process.myPid(), System.currentTimeMillis());
        // Cleared on every creation so that a flag left by an earlier renderer death does not
        // block the new page.
        paginaMorta = false;
        ligarProcesso(getApplication(), reinicio);
        registerPlugin(BtPlayerPlugin.class);
        registerPlugin(BtUpdaterPlugin.class);
        registerPlugin(BtAppPlugin.class);
        super.onCreate(savedInstanceState);
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        PosterVazio.ligar(getBridge());
        // pauseTimers affects every WebView in the process, so a pause left by an earlier
        // instance's onStop is undone for the new page.
        if (timersPausados) {
            timersPausados = false;
            getBridge().getWebView().resumeTimers();
        }
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return rendererMorreu(view, detail);
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = (getBridge() == null || paginaMorta)
                        ? null : getBridge().getWebView();
                if (webView == null) {
                    fecharPeloSistema(this);
                    return;
                }
                // Asks the page's btvVoltar function; a missing function or a thrown error yields
                // 'sair', and Voltar.deixarSair decides from the result whether to leave.
                webView.evaluateJavascript(
                        "(function(){try{return typeof window.btvVoltar==='function'?"
                                + "String(window.btvVoltar()):'sair';}catch(e){return 'sair';}})()",
                        resultado -> {
                            if (Voltar.deixarSair(resultado)) fecharPeloSistema(this);
                        });
            }
        });
    }

    /**
     * Disabling this callback for one dispatch lets the back press fall through to the next
     * enabled handler or to the dispatcher's fallback; the callback is re-enabled for later
     * presses.
     */
    private void fecharPeloSistema(OnBackPressedCallback callback) {
        callback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        callback.setEnabled(true);
    }

    private boolean rendererMorreu(WebView vitima, RenderProcessGoneDetail detail) {
        // Crash details are read only from API 26 onward and only with a detail object; otherwise
        // crash is false and priority is -1.
        boolean deuCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && detail != null && detail.didCrash();
        int prioridade = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null)
                ? detail.rendererPriorityAtExit() : -1;
        Log.w("BtReinicio", "renderer do WebView morreu crash="
                + deuCrash + " prio=" + prioridade);
        // The level -1 marks a memory snapshot taken at renderer death rather than from
        // onTrimMemory.
        anotarMemoria(-1);
        Reinicio.render(reinicio, deuCrash, prioridade, System.currentTimeMillis());
        paginaMorta = true;
        // A WebView whose renderer is gone cannot be used again, so it is detached and destroyed;
        // a failure here is only logged, so recreation still happens.
        try {
            ViewGroup pai = (ViewGroup) vitima.getParent();
            if (pai != null) pai.removeView(vitima);
            vitima.destroy();
        } catch (RuntimeException nao_deu_para_soltar) {
            Log.w("BtReinicio", "soltar o WebView morto falhou", nao_deu_para_soltar);
        }
        if (resumido) recreate();
        else recriarAoVoltar = true;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumido = true;
        if (recriarAoVoltar) {
            recriarAoVoltar = false;
            recreate();
        }
    }

    @Override
    public void onPause() {
        resumido = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        WebView webView = (getBridge() == null || paginaMorta)
                ? null : getBridge().getWebView();
        // Pauses only while the player plugin reports its player open, and only once; the static
        // flag lets onStart or a later onCreate undo it.
        if (webView != null && BtPlayerPlugin.playAberto() && !timersPausados) {
            timersPausados = true;
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the page is dead the flag stays set, so the next onCreate resumes the timers
        // instead.
        if (!timersPausados) return;
        WebView webView = (getBridge() == null || paginaMorta)
                ? null : getBridge().getWebView();
        if (webView == null) return;
        timersPausados = false;
        webView.resumeTimers();
        webView.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        anotarMemoria(level);
        // clearCache(false) drops the in-memory cache but keeps disk files; Reinicio.soltaCache
        // picks the levels, and an exception from the call is ignored.
        if (Reinicio.soltaCache(level)
                && !paginaMorta && getBridge() != null
                && getBridge().getWebView() != null) {
            try {
                getBridge().getWebView().clearCache(false);
            } catch (RuntimeException dica_nao_cumprida) {
            }
        }
    }

    private void anotarMemoria(int level) {
        try {
            ActivityManager gerente = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (gerente != null) gerente.getMemoryInfo(info);
            // Bytes become MiB by dividing by 1024*1024, so 2147483648 gives 2048; without the
            // service, the info fields keep their zero defaults.
            Reinicio.memoria(reinicio, level, info.availMem / (1024 * 1024),
                    info.totalMem / (1024 * 1024), info.lowMemory,
                    System.currentTimeMillis());
        } catch (RuntimeException nao_conseguiu_medir) {
            Log.w("BtReinicio", "memoria", nao_conseguiu_medir);
        }
    }

    private static synchronized void ligarProcesso(Application app, SharedPreferences prefs) {
        // Later creations in the same process, including those from recreate, return here, so
        // callbacks and handlers are not stacked.
        if (processoLigado) return;
        processoLigado = true;

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                telasNaFrente++;
                if (telasNaFrente == 1) {
                    Reinicio.frente(prefs, true, System.currentTimeMillis());
                }
            }
            @Override public void onActivityStopped(Activity a) {
                telasNaFrente = Math.max(0, telasNaFrente - 1);
                // A stop during a configuration change is not reported as going to the background.
                if (telasNaFrente == 0 && !a.isChangingConfigurations()) {
                    Reinicio.frente(prefs, false, System.currentTimeMillis());
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });

        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        File arquivoPilha = new File(app.getFilesDir(), "ultima_pilha.txt");
        // Passes a short stack to Reinicio and overwrites ultima_pilha.txt with the thread name
        // and trace; any failure while recording is swallowed so that the chain below still runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, erro) -> {
            try {
                Reinicio.pilha(prefs, Reinicio.pilhaCurta(erro), System.currentTimeMillis());
                try (PrintStream saida = new PrintStream(new FileOutputStream(arquivoPilha))) {
                    saida.println("thread=" + thread.getName());
                    erro.printStackTrace(saida);
                }
            } catch (Throwable nao_conseguiu_nem_gravar) {
            }
            // Without a previous handler, the process is killed and exit code 10 is used.
            if (anterior != null) {
                anterior.uncaughtException(thread, erro);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }
}
