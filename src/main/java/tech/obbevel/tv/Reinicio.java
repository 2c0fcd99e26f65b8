package tech.obbevel.tv;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registro do processo em SharedPreferences.
 *
 * Ao subir, o processo le o que a geracao anterior deixou gravado (saida
 * limpa ou nao, queda do renderer, nivel de memoria, pilha, estado do player)
 * e recomeca o registro do zero. Durante a vida do processo os eventos vao
 * sendo gravados para que a proxima geracao saiba como esta terminou.
 */
final class Reinicio {
  /**
   * Name of the preferences file. comecar clears every key in the preferences it is given, so
   * anything else stored there is wiped on each start.
   */
  static final String ARQUIVO = "btv_reinicio";

  /**
   * Resumo de uma queda em no maximo 120 chars: ate tres classes da cadeia de
   * causa e o primeiro quadro de tech.obbevel.tv (ou o topo da pilha).
   */
  static String pilhaCurta(Throwable t) {
    // A null throwable gives an empty summary, not "null".
    if (t == null) return "";
    StringBuilder sb = new StringBuilder();
    Throwable atual = t;
    Throwable ultimo = t;
    int cadeia = 0;
    do {
      // The '<' goes before every class except the first, e.g.
      // "IllegalStateException<IOException<EOFException".
      if (cadeia++ > 0) sb.append('<');
      sb.append(atual.getClass().getSimpleName());
      ultimo = atual;
      // A cause that points to itself ends the walk. Any longer loop is cut only by the
      // three-class limit.
      atual = atual.getCause() == atual ? null : atual.getCause();
    } while (atual != null && cadeia < 3);
    StackTraceElement quadro = null;
    // The deepest cause reached is searched first, then the outer throwable, for the first frame
    // in tech.obbevel.tv.
    for (Throwable erro : new Throwable[]{ultimo, t}) {
      for (StackTraceElement s : erro.getStackTrace()) {
        if (s.getClassName().startsWith("tech.obbevel.tv.")) {
          quadro = s;
          break;
        }
      }
      if (quadro != null) break;
    }
    // With no app frame, the top frame of the outer throwable is used. With no frames at all, the
    // "@" part is left out.
    if (quadro == null) {
      StackTraceElement[] ts = t.getStackTrace();
      if (ts.length > 0) quadro = ts[0];
    }
    if (quadro != null) {
      String fqcn = quadro.getClassName();
      int ponto = fqcn.lastIndexOf('.');
      // Only the simple class name is kept, e.g. "@Player.abrir:42". The line number can be
      // negative when it is unknown.
      sb.append('@').append(ponto < 0 ? fqcn : fqcn.substring(ponto + 1))
          .append('.').append(quadro.getMethodName()).append(':')
          .append(quadro.getLineNumber());
    }
    String out = sb.toString();
    // The cut can fall in the middle of a name.
    return out.length() > 120 ? out.substring(0, 120) : out;
  }

  /** Geracao anterior, lida na criacao deste processo. */
  static final class Anterior {
    /**
     * The default is true, so a new or cleared file reads as a clean exit.
     */
    boolean limpo = true;
    long inicioEm;
    long sinalEm;
    boolean pidMudou;

    long renderEm;
    boolean renderCrash;
    int renderPrio = -1;

    long trimEm;
    int trimNivel = -1;
    int memDispMb = -1;
    int memTotalMb = -1;
    boolean memBaixa;

    String pilha = "";
    long pilhaEm;

    boolean playerAberto;
    long playerAbertoEm;
    /**
     * resPos of -1 means no position was recorded. json() leaves out the result while it is
     * negative.
     */
    long resPos = -1, resDur;
    boolean resNext, resFechou;
    long resEm;
    String resSessao = "";

    /** O registro mais recente de qualquer tipo. */
    long sinal() {
      // This is 0 when nothing was recorded. Every timestamp counts, including the player and
      // result ones.
      long s = sinalEm;
      if (renderEm > s) s = renderEm;
      if (trimEm > s) s = trimEm;
      if (pilhaEm > s) s = pilhaEm;
      if (playerAbertoEm > s) s = playerAbertoEm;
      if (resEm > s) s = resEm;
      return s;
    }

    boolean anormal() {
      return !limpo;
    }

    boolean temDiagnostico() {
      // Trim and memory readings alone do not count as a diagnosis.
      return !limpo || renderEm > 0 || pilhaEm > 0;
    }

    /** Diagnostico legivel em uma linha, no maximo 190 chars. */
    String diagnostico() {
      StringBuilder sb = new StringBuilder();
      sb.append(pidMudou ? "processo novo" : "mesmo processo")
          .append(limpo ? " saida limpa" : " morreu na frente");
      if (renderEm > 0) {
        sb.append(" render=").append(renderCrash ? "crash" : "morto")
            .append(" prio=").append(renderPrio);
      }
      if (trimEm > 0) sb.append(" trim=").append(trimNivel);
      if (memTotalMb > 0) {
        sb.append(" mem=").append(memDispMb).append('/').append(memTotalMb)
            .append("MB").append(memBaixa ? " baixa" : "");
      }
      if (playerAberto || playerAbertoEm > 0) {
        sb.append(playerAberto ? " player aberto" : " player fechado");
        long s = sinal();
        // Time from opening the player to the last signal. For example, opened at 10_000 with the
        // last signal at 70_500 gives "video=60s", since integer division truncates.
        if (playerAbertoEm > 0 && s >= playerAbertoEm) {
          sb.append(" video=").append((s - playerAbertoEm) / 1000).append('s');
        }
      }
      // Lifetime of the previous process from its start to its last signal of any kind.
      if (inicioEm > 0 && sinal() >= inicioEm) {
        sb.append(" vida=").append((sinal() - inicioEm) / 1000).append('s');
      }
      if (pilha != null && !pilha.isEmpty()) sb.append(" erro=").append(pilha);
      // The stack summary comes last, so it is the part cut off by the 190-char limit.
      return sb.length() > 190 ? sb.substring(0, 190) : sb.toString();
    }

    /** A geracao anterior em JSON, com o resultado do player quando houver. */
    JSONObject json(long agora) {
      JSONObject o = new JSONObject();
      try {
        o.put("limpo", limpo);
        o.put("anormal", anormal());
        o.put("retomar", retomar(limpo, agora, sinal()));
        o.put("sinal", sinal());
        o.put("render", renderEm > 0);
        if (renderEm > 0) {
          o.put("renderCrash", renderCrash);
          o.put("renderPrio", renderPrio);
        }
        o.put("diag", temDiagnostico() ? diagnostico() : "");
        // The result goes out only when it has both a position and a timestamp. playerAbriu and
        // resultadoEntregue reset these to -1 and 0.
        if (resEm > 0 && resPos >= 0) {
          JSONObject r = new JSONObject();
          r.put("posMs", resPos);
          r.put("durMs", resDur);
          r.put("next", resNext);
          r.put("fechou", resFechou);
          r.put("em", resEm);
          if (resSessao != null && !resSessao.isEmpty()) r.put("sessao", resSessao);
          o.put("resultado", r);
        }
      } catch (JSONException ignorado) {
        // tudo aqui sai de numero/boolean/String; nao tem como lancar
      }
      return o;
    }
  }

  /** Ultima geracao lida; null depois de limparAnterior. */
  static volatile Anterior anterior;

  private static long ultimaBatida;

  /**
   * Registra "este processo subiu". Devolve o que tinha ficado da
   * geracao anterior e apaga o registro antigo.
   */
  static Anterior comecar(SharedPreferences prefs, int pidAtual, long agora) {
    Anterior lida = new Anterior();
    // Each default here matches the field default in Anterior, so a missing key reads the same as
    // a fresh object.
    lida.limpo = prefs.getBoolean("limpo", true);
    int pidAnterior = prefs.getInt("pid", 0);
    // 0 e "primeira vez" do app, nao e morte do processo.
    lida.pidMudou = pidAnterior != 0 && pidAnterior != pidAtual;
    lida.inicioEm = prefs.getLong("inicio_em", 0);
    lida.sinalEm = prefs.getLong("sinal_em", 0);
    lida.renderEm = prefs.getLong("render_em", 0);
    lida.renderCrash = prefs.getBoolean("render_crash", false);
    lida.renderPrio = prefs.getInt("render_prio", -1);
    lida.trimEm = prefs.getLong("trim_em", 0);
    lida.trimNivel = prefs.getInt("trim_nivel", -1);
    lida.memDispMb = prefs.getInt("mem_disp", -1);
    lida.memTotalMb = prefs.getInt("mem_total", -1);
    lida.memBaixa = prefs.getBoolean("mem_baixa", false);
    lida.pilha = prefs.getString("pilha", "");
    lida.pilhaEm = prefs.getLong("pilha_em", 0);
    lida.playerAberto = prefs.getBoolean("player_aberto", false);
    lida.playerAbertoEm = prefs.getLong("player_aberto_em", 0);
    lida.resPos = prefs.getLong("res_pos", -1);
    lida.resDur = prefs.getLong("res_dur", 0);
    lida.resNext = prefs.getBoolean("res_next", false);
    lida.resFechou = prefs.getBoolean("res_fechou", false);
    lida.resEm = prefs.getLong("res_em", 0);
    lida.resSessao = prefs.getString("res_sessao", "");
    // All old keys are dropped. limpo is written false at once, so a death before any later write
    // reads as abnormal. commit writes synchronously, so the new marker is on disk before this
    // returns.
    prefs.edit()
        .clear()
        .putBoolean("limpo", false)
        .putInt("pid", pidAtual)
        .putLong("inicio_em", agora)
        .putLong("sinal_em", agora)
        .commit();
    anterior = lida;
    return lida;
  }

  /** Na frente, o registro deixa de ser de saida limpa. */
  static void frente(SharedPreferences prefs, boolean naFrente, long agora) {
    // Going to the background marks the exit as clean. A process killed while in the background
    // therefore reads as clean.
    prefs.edit().putBoolean("limpo", !naFrente).putLong("sinal_em", agora).apply();
  }

  /** Queda do renderer. */
  static void render(SharedPreferences prefs, boolean crash, int prio, long agora) {
    // commit rather than apply, so the record is on disk before this returns.
    prefs.edit()
        .putLong("render_em", agora)
        .putBoolean("render_crash", crash)
        .putInt("render_prio", prio)
        .commit();
  }

  /** Estado de memoria e, quando nivel >= 0, o nivel de trim recebido. */
  static void memoria(
      SharedPreferences prefs, int nivel, long memDispMb, long memTotalMb, boolean baixa, long agora) {
    SharedPreferences.Editor ed =
        prefs
            .edit()
            .putLong("mem_em", agora)
            .putInt("mem_disp", (int) memDispMb)
            .putInt("mem_total", (int) memTotalMb)
            .putBoolean("mem_baixa", baixa);
    if (nivel >= 0) {
      // Nao desce de nivel: guarda o maior visto.
      int maior = Math.max(nivel, prefs.getInt("trim_nivel", -1));
      ed.putInt("trim_nivel", maior).putLong("trim_em", agora);
    }
    ed.apply();
  }

  /** Resumo da pilha de uma queda. */
  static void pilha(SharedPreferences prefs, String resumo, long agora) {
    // Written synchronously, like the other records of a crash.
    prefs.edit().putString("pilha", resumo).putLong("pilha_em", agora).commit();
  }

  /** Player aberto: zera o resultado anterior. */
  static void playerAbriu(SharedPreferences prefs, long agora) {
    // batida zerada para a primeira chegar sem esperar pelo intervalo
    ultimaBatida = 0;
    // res_pos -1 and res_em 0 are what json() reads as "no result". res_dur is left as it was.
    prefs.edit()
        .putBoolean("player_aberto", true)
        .putLong("player_aberto_em", agora)
        .putLong("res_pos", -1)
        .putLong("res_em", 0)
        .putBoolean("res_next", false)
        .putBoolean("res_fechou", false)
        .remove("res_sessao")
        .apply();
  }

  /**
   * Posicao atual do video, no maximo uma gravacao a cada BATIDA_MS,
   * salvo quando forcar.
   */
  static void batida(
      SharedPreferences prefs, long posMs, long durMs, String sessao, long agora, boolean forcar) {
    // With BATIDA_MS at 5000, calls at 0, 3000 and 5000 ms write at 0 and 5000. ultimaBatida lives
    // only in memory and starts at 0 in each process.
    if (!forcar && agora - ultimaBatida < BATIDA_MS) return;
    // A forced write also restarts the interval.
    ultimaBatida = agora;
    SharedPreferences.Editor ed =
        prefs.edit().putLong("res_pos", posMs).putLong("res_dur", durMs).putLong("res_em", agora);
    if (sessao != null) ed.putString("res_sessao", sessao);
    else ed.remove("res_sessao");
    ed.apply();
  }

  /** Player fechado: grava o resultado final. */
  static void playerFechou(
      SharedPreferences prefs, long posMs, long durMs, boolean next, String sessao, long agora) {
    SharedPreferences.Editor ed =
        prefs
            .edit()
            .putBoolean("player_aberto", false)
            .putLong("res_pos", posMs)
            .putLong("res_dur", durMs)
            .putBoolean("res_next", next)
            .putBoolean("res_fechou", true)
            .putLong("res_em", agora)
            .putLong("sinal_em", agora);
    if (sessao != null) ed.putString("res_sessao", sessao);
    else ed.remove("res_sessao");
    // The final result is written synchronously.
    ed.commit();
  }

  /** Resultado ja entregue: tira da gaveta para nao voltar no proximo boot. */
  static void resultadoEntregue(SharedPreferences prefs) {
    // res_dur, res_next and res_fechou stay, but res_pos -1 and res_em 0 are enough to keep json()
    // from reporting a result.
    prefs.edit().putBoolean("player_aberto", false).putLong("res_pos", -1).putLong("res_em", 0).remove("res_sessao").apply();
  }

  static void limparAnterior() {
    anterior = null;
  }

  //------------------------------------------------------------------------
  // Regras puras.
  //------------------------------------------------------------------------

  static final long JANELA_MS = 3 * 60 * 1000L;

  /**
   * Retoma quando a geracao anterior nao saiu limpa e o ultimo sinal dela
   * caiu dentro da janela.
   */
  static boolean retomar(boolean limpo, long agora, long sinal) {
    // With sinal at 100_000, resumes for agora from 95_000 up to, but not including, 280_000. The
    // lower bound tolerates a clock up to BATIDA_MS behind the signal.
    return !limpo && sinal > 0 && agora >= sinal - BATIDA_MS && agora - sinal < JANELA_MS;
  }

  /** Niveis de trim em que o cache deve ser solto. */
  static boolean soltaCache(int nivel) {
    // RUNNING_LOW and RUNNING_CRITICAL match, as does BACKGROUND or higher. RUNNING_MODERATE and
    // UI_HIDDEN do not.
    return nivel == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || nivel == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        || nivel >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
  }

  /**
   * BATIDA_MS is shared by batida and by the tolerance in retomar.
   */
  static final long BATIDA_MS = 5000;
}
