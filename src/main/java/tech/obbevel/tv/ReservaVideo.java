package tech.obbevel.tv;

/**
 * Estado de uma carga de vídeo no aparelho TV.
 *
 * Media3 é o motor padrão. Permite uma única troca de motor por carga, e só
 * por motivos que não sejam rede, acesso ou desconhecidos. Sem essa trava, um
 * vídeo quebrado poderia ficar alternando para sempre.
 */
final class ReservaVideo {
  enum Motor { MEDIA3, VLC }

  /** Causa escolhida com base no que o motor disse. */
  enum Motivo {
    FORMATO,
    DECODIFICADOR,
    TEMPO_INICIAL,
    ERRO_VLC,
    REDE,
    ACESSO,
    OUTRO
  }

  private Motor motor;
  private boolean trocou;
  private boolean encerrou;

  ReservaVideo(Motor inicial) {
    // A null start falls back to Media3.
    motor = inicial == null ? Motor.MEDIA3 : inicial;
  }

  Motor motor() {
    return motor;
  }

  boolean trocar(Motivo motivo) {
    // At most one switch per load, and none after encerrar.
    if (encerrou || trocou) return false;
    // Rede, acesso e erros desconhecidos não são problema de codec.
    if (motivo == Motivo.REDE || motivo == Motivo.ACESSO || motivo == Motivo.OUTRO) return false;
    trocou = true;
    motor = motor == Motor.MEDIA3 ? Motor.VLC : Motor.MEDIA3;
    return true;
  }

  boolean aguardarInicio(boolean cargaFonteAtiva, boolean vlcConectou, boolean inicioIniciado) {
    // Waits only when a start was begun and no source load or VLC connection is active.
    return !encerrou && !cargaFonteAtiva && !vlcConectou && inicioIniciado;
  }

  void encerrar() {
    encerrou = true;
  }

  /**
   * Mapping by range: 2004–2006 and the 6000s are ACESSO, other 2000s REDE, 3000s FORMATO,
   * 4000–5999 DECODIFICADOR. 10001 gives ERRO_VLC, which still allows a switch.
   */
  static Motivo motivoMedia3(int codigo) {
    if (codigo == ErroVlc.REDE_VLC) return Motivo.ERRO_VLC;
    if (codigo == 2004 || codigo == 2005 || codigo == 2006 || codigo >= 6000 && codigo < 7000) {
      return Motivo.ACESSO;
    }
    if (codigo >= 2000 && codigo < 3000) return Motivo.REDE;
    if (codigo >= 3000 && codigo < 4000) return Motivo.FORMATO;
    if (codigo >= 4000 && codigo < 6000) return Motivo.DECODIFICADOR;
    return Motivo.OUTRO;
  }
}
