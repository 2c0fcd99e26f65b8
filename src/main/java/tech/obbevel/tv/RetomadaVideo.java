package tech.obbevel.tv;

/**
 * Ponto de retomada de um vídeo: url, posição e se deve voltar tocando.
 */
final class RetomadaVideo {
  final String url;
  final long posicao;
  final boolean tocar;

  private RetomadaVideo(String url, long posicao, boolean tocar) {
    this.url = url;
    this.posicao = posicao;
    this.tocar = tocar;
  }

  /**
   * Recolhe a posição antes de encerrar o player de origem.
   *
   * A liberação vem como Runnable e roda depois que a retomada foi montada.
   */
  static RetomadaVideo parar(
      String url,
      long posicao,
      boolean reiniciar,
      boolean tocando,
      Runnable liberar) {
    // On restart the position goes to 0 and playback resumes only if it was playing. Otherwise the
    // position is kept, with negatives raised to 0, and playback does not resume.
    RetomadaVideo retomada =
        new RetomadaVideo(url, !reiniciar ? Math.max(0, posicao) : 0, reiniciar && tocando);
    // Runs only after the values are captured. liberar must not be null.
    liberar.run();
    return retomada;
  }
}
