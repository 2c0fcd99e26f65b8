package tech.obbevel.tv;

/**
 * Regras pequenas de exibição dos controles do player.
 */
final class ControlesPlayer {

    private ControlesPlayer() {}

    /**
     * The argument is ignored, and this always returns false.
     */
    static boolean mostrarNoInicio(boolean controllerVisible) {
        // Os controles nunca aparecem sozinhos no início.
        return false;
    }

    static boolean retomarAoVoltar(boolean retomarVozAoOcultar, boolean controllerVisible) {
        return retomarVozAoOcultar && controllerVisible;
    }

    static boolean voltarSoEscondeControles(boolean controllerVisible) {
        return controllerVisible;
    }

    /**
     * Returns true only while the controls are hidden and the ending is active.
     */
    static boolean autoShow(boolean controllerVisible, boolean finalAtivo) {
        return !controllerVisible && finalAtivo;
    }
}
