package tech.obbevel.tv;

import org.json.JSONObject;

/**
 * Regras do contrato de sessao de reproducao do app nativo.
 *
 * Esta classe nao faz rede: so monta os corpos dos pedidos e interpreta as
 * respostas, dizendo o que cada uma manda fazer.
 */
final class SessaoPlay {

  /** O que fazer com uma pulsacao. */
  enum Acao { SEGUE, CORTA, REGISTRA }

  /** Resultado puro de uma pulsacao: a acao, e o motivo quando houver corte. */
  static final class Decisao {
    final Acao acao;
    final String motivo;

    Decisao(Acao acao, String motivo) {
      this.acao = acao;
      this.motivo = motivo;
    }
  }

  /** Motivos de corte aceitos. Qualquer outro cai em 'outro_aparelho'. */
  static final String[] MOTIVOS =
      new String[] {"outro_aparelho", "limite_reduzido", "conta_vencida", "expirou", "sessao_desconhecida"};

  static final long TENTAR_PROVEDOR_MS = 2000;

  /** Quanto esperar pelo provedor quando ainda nao ha sessao. */
  static final long ESPERA_SEM_SESSAO_MS = 4000;

  static final long PAUSA_MAX_MS = 5 * 60_000L;

  /** A sessao em andamento; null quando nenhuma. */
  static volatile SessaoPlay pendente;

  final String base;

  final String dispositivo;
  final String chave;

  /** Lida e trocada entre threads. */
  volatile String sessao;

  /** Intervalo do pulso em segundos, limitado entre 3 e 60; 10 se nao veio. */
  final int pulsoS;

  /** Ate quando esperar pelo provedor; 0 se nao ha espera. */
  final long esperaAte;

  /** "previa" ou "principal". */
  final String tipo;

  final String conteudoJson;

  SessaoPlay(
      String sessao,
      String base,
      String dispositivo,
      String chave,
      int pulsoS,
      long esperaMs,
      String tipo,
      String conteudoJson,
      long agora) {
    this.sessao = sessao;
    this.base = base;
    this.dispositivo = dispositivo;
    this.chave = chave;
    // For example, 0 or negative gives 10, 1 gives 3, and 120 gives 60.
    this.pulsoS = pulsoS > 0 ? Math.max(3, Math.min(60, pulsoS)) : 10;
    // The wait is capped at 60 s. For example, esperaMs 90_000 at agora 1_000 gives esperaAte
    // 61_000.
    this.esperaAte = esperaMs > 0 ? agora + Math.min(60_000L, esperaMs) : 0;
    // Any other value, null included, becomes "principal".
    this.tipo = "previa".equals(tipo) ? "previa" : "principal";
    this.conteudoJson = conteudoJson;
  }

  /** Sessao, dispositivo e chave preenchidos, base http(s) e sessao de ate 200 chars. */
  static boolean valida(String sessao, String base, String dispositivo, String chave) {
    // Whitespace-only counts as empty. The 200-char limit is measured on the untrimmed session.
    if (vazio(sessao) || vazio(dispositivo) || vazio(chave)) return false;
    if (base == null || !(base.startsWith("https://") || base.startsWith("http://"))) return false;
    return sessao.length() <= 200;
  }

  private static boolean vazio(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** Motivo fora da lista vira 'outro_aparelho'. */
  static String motivoValido(String motivo) {
    // A null motivo also falls through to 'outro_aparelho'.
    for (String m : MOTIVOS) if (m.equals(motivo)) return motivo;
    return "outro_aparelho";
  }

  /**
   * Interpreta a resposta do pulso. 200 sem corte = segue. 200 com corte = corta,
   * salvo 'sessao_desconhecida', que so e registrada. Qualquer outro status segue.
   */
  static Decisao pulso(int status, String corpo) {
    // Errors and any non-200 status keep the session running.
    if (status != 200) return new Decisao(Acao.SEGUE, null);
    JSONObject o = ler(corpo);
    // An unreadable body or a missing 'cortado' also continues.
    if (o == null || !o.optBoolean("cortado", false))
      return new Decisao(Acao.SEGUE, null);
    String motivo = o.optString("motivo", "");
    if ("sessao_desconhecida".equals(motivo)) {
      return new Decisao(Acao.REGISTRA, motivo);
    }
    return new Decisao(Acao.CORTA, motivoValido(motivo));
  }

  /** A sessao criada pelo iniciar, ou null se a resposta nao trouxe uma valida. */
  static String sessaoDoIniciar(int status, String corpo) {
    if (status != 200) return null;
    JSONObject o = ler(corpo);
    // A missing "ok" counts as true. Only an explicit false rejects.
    if (o == null || !o.optBoolean("ok", true)) return null;
    String ok = o.optString("sessao", "");
    // This is the same 200-char limit that valida applies.
    return ok.isEmpty() || ok.length() > 200 ? null : ok;
  }

  /** O corpo do iniciar. 'conteudo' so entra se tiver kind e id. */
  static String corpoIniciar(String tipo, String origem, String conteudoJson, String sessao) {
    try {
      JSONObject o = new JSONObject();
      o.put("tipo", "previa".equals(tipo) ? "previa" : "principal");
      o.put("origem", "auto".equals(origem) ? "auto" : "usuario");
      JSONObject c = ler(conteudoJson);
      // conteudo is embedded as a JSON object, not as a string. Unreadable JSON is left out.
      if (c != null && c.has("kind") && c.has("id")) o.put("conteudo", c);
      if (sessao != null && !sessao.isEmpty()) o.put("sessao", sessao);
      return o.toString();
    } catch (Exception e) {
      // A minimal valid body, used if building the body fails.
      return "{\"tipo\":\"principal\",\"origem\":\"usuario\"}";
    }
  }

  /** Corpo com so a sessao. */
  static String corpoSessao(String sessao) {
    try {
      // A null session is sent as an empty string.
      return new JSONObject().put("sessao", sessao == null ? "" : sessao).toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  /**
   * Em codigo de limite, espera pelo provedor: sem sessao, ate ESPERA_SEM_SESSAO_MS
   * depois do pedido; com sessao, ate esperaAte.
   */
  static boolean deveEsperarProvedor(SessaoPlay esta, int codigo, long agora, long pedidoEm) {
    if (!codigoDeLimite(codigo)) return false;
    // Without a session the wait counts from the request. For example, pedidoEm 10_000 waits while
    // agora is below 14_000.
    if (esta == null) return agora - pedidoEm < ESPERA_SEM_SESSAO_MS;
    // esperaAte of 0 means no wait for any non-negative agora.
    return agora < esta.esperaAte;
  }

  private static JSONObject ler(String corpo) {
    if (corpo == null || corpo.isEmpty()) return null;
    try {
      return new JSONObject(corpo);
    } catch (Exception e) {
      return null;
    }
  }

  /** Codigos tratados como limite. */
  static boolean codigoDeLimite(int codigo) {
    // 0 counts as a limit along with the HTTP statuses.
    return codigo == 0
        || codigo == 429
        || codigo == 456
        || codigo == 458
        || codigo == 509;
  }

  static boolean semVaga(int codigo) {
    // 409 is kept apart and is not a limit code.
    return codigo == 409;
  }

}
