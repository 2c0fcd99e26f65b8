package tech.obbevel.tv;

/**
 * Constantes do build (flavor bflix, release).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "tech.bflix.app";
    public static final String FLAVOR = "bflix";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.5";

    /** Se este build permite forçar o player VLC. */
    public static final boolean FORCAR_VLC_PERMITIDO = false;
}
