package tech.obbevel.tv;

/**
 * Regras pequenas de exibição dos controles do player.
 */
final class ControlesPlayer {

    private ControlesPlayer() {}

    /**
     * The argument is ignored, and this always returns false.
     */
    static boolean mostrarNoInicio(boolean aoVivo) {
        // Os controles nunca aparecem sozinhos no início.
        return false;
    }

    static boolean retomarAoVoltar(boolean aoVivo, boolean tocavaAntes) {
        return aoVivo && tocavaAntes;
    }

    static boolean voltarSoEscondeControles(boolean controllerVisible) {
        return controllerVisible;
    }

    /**
     * Returns true only for content that is not live, once playback has started.
     */
    static boolean autoShow(boolean aoVivo, boolean comecou) {
        return !aoVivo && comecou;
    }
}
