package tech.obbevel.tv;

/**
 * Preferência de tela do player (encaixar ou preencher), guardada fora de cada vídeo.
 */
final class PreferenciaTela {

    private PreferenciaTela() {
    }

    // arquivo e chave das preferências onde o modo de tela é salvo
    static final String ARQUIVO = "btv_player";
    static final String CHAVE_ENCAIXAR = "tela_encaixar";

    /**
     * Decide o modo inicial: a preferência salva vence; sem ela, encaixa só quando o vídeo não é panorâmico.
     */
    static boolean encaixar(Boolean preferenciaSalva, boolean panoramico) {
        // A saved preference, even false, overrides the video shape. Only null, meaning nothing
        // was saved, falls back to the aspect rule.
        if (preferenciaSalva != null) {
            return preferenciaSalva;
        }
        return !panoramico;
    }

    /**
     * Alterna entre encaixar e preencher.
     */
    static boolean alternar(boolean encaixar) {
        return !encaixar;
    }
}
