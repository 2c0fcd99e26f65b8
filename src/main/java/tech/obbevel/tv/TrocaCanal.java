package tech.obbevel.tv;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Navegacao entre canais de uma lista: urls e nomes paralelos e o indice atual.
 */
final class TrocaCanal {
  /** Limite padrao, em segundos, para o inicio de um canal. */
  static final int LIMITE_CANAL_S = 12;

  private final List<String> urls = new ArrayList<>();
  private final List<String> nomes = new ArrayList<>();
  private int indice;

  /**
   * urls e nomes sao listas paralelas; indice e a posicao do canal atual.
   */
  TrocaCanal(List<String> urls, List<String> nomes, int indice) {
    // A null list leaves both lists empty and indice at 0, not -1.
    if (urls == null) return;
    for (int i = 0; i < urls.size(); i++) {
      String u = urls.get(i);
      if (u == null || u.trim().isEmpty()) {
        // Uma entrada invalida nao pode ser pulada, senao os nomes deixariam
        // de corresponder as urls. A lista inteira e descartada.
        this.urls.clear();
        this.nomes.clear();
        return;
      }
      this.urls.add(u.trim());
      // Missing or null names become "", so both lists always have the same size.
      String nome = nomes != null && i < nomes.size() ? nomes.get(i) : null;
      this.nomes.add(nome == null ? "" : nome);
    }
    // An empty list also gets -1.
    this.indice = indice >= 0 && indice < this.urls.size() ? indice : -1;
    if (this.indice < 0) {
      // Indice fora da lista: descarta tudo.
      this.urls.clear();
      this.nomes.clear();
    }
  }

  /** So vale andar se ha mais de um canal. */
  boolean ativo() {
    // A single-channel list is kept, but url() returns null and nome() returns "" for it.
    return urls.size() > 1;
  }

  int indice() {
    return indice;
  }

  int total() {
    return urls.size();
  }

  String url() {
    return ativo() ? urls.get(indice) : null;
  }

  String nome() {
    return ativo() ? nomes.get(indice) : "";
  }

  /**
   * d>0 proximo, d<0 anterior, dando a volta. d=0 ou lista vazia nao muda o indice.
   */
  int andar(int d) {
    int n = urls.size();
    if (n == 0 || d == 0) return indice;
    // It moves one step whatever the size of d. Adding n undoes Java's negative remainder. For
    // example, n=5, indice 0 and d=-3 gives 4.
    indice = ((indice + Integer.signum(d)) % n + n) % n;
    return indice;
  }

  /** "posicao de total", contando a partir de 1. */
  String posicao() {
    // A rejected list gives "0 de 0".
    return (indice + 1) + " de " + urls.size();
  }

  //------------------------------------------------------------------------
  // Regras puras.
  //------------------------------------------------------------------------

  /**
   * O limite em ms: o valor dado se valido, senao LIMITE_CANAL_S.
   */
  static long limiteInicioMs(int limiteSegundos) {
    // An invalid limit gives 12 000 ms.
    return (ReceitaPlayer.timeoutValido(limiteSegundos) ? limiteSegundos : LIMITE_CANAL_S) * 1000L;
  }

  /**
   * Direcao da troca de canal para a tecla: 1, -1 ou 0. As setas laterais so
   * valem quando nao bloqueadas.
   */
  static int direcao(int keyCode, boolean bloquear) {
    if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) return 1;
    if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) return -1;
    // The channel keys always work. bloquear only turns off the side arrows.
    if (bloquear) return 0;
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return -1;
    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return 1;
    return 0;
  }
}
