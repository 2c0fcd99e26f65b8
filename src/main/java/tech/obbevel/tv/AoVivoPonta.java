package tech.obbevel.tv;

import androidx.media3.common.MediaItem;

/**
 * Números e decisões para manter a reprodução ao vivo perto da ponta.
 */
final class AoVivoPonta {
    /** Atraso alvo em relação à ponta ao vivo. */
    static final long ALVO_MS = 12_000L;
    /** Atraso mínimo em relação à ponta. */
    static final long MIN_MS = 6_000L;
    /** Atraso máximo; acima disto salta para a ponta. */
    static final long MAX_MS = 45_000L;
    /** Faixa de velocidade de reprodução usada para ajustar o atraso. */
    static final float VEL_MIN = 0.97f;
    static final float VEL_MAX = 1.04f;

    private AoVivoPonta() {}

    /** Configuração ao vivo do Media3 com os limites acima. */
    static MediaItem.LiveConfiguration configuracao() {
        return new MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(ALVO_MS)
            .setMinOffsetMs(MIN_MS)
            .setMaxOffsetMs(MAX_MS)
            .setMinPlaybackSpeed(VEL_MIN)
            .setMaxPlaybackSpeed(VEL_MAX)
            .build();
    }

    /** Salta direto para a ponta quando o atraso passa do máximo. */
    static boolean pularParaPonta(long edgeOffsetMs) {
        // This is a strict comparison: exactly 45000 ms does not jump.
        return edgeOffsetMs > MAX_MS;
    }

    /** Acelera acima de 8s de atraso, volta ao normal abaixo de 3s; entre os dois mantém a velocidade atual. */
    static float velocidadeTs(long edgeOffsetMs, float atual) {
        // Between 3 s and 8 s the current speed is kept, so playback does not flip at one
        // threshold. For example, at 5 s behind after speeding up it stays at 1.04 until the delay
        // drops under 3 s.
        if (edgeOffsetMs > 8000L) return VEL_MAX;
        if (edgeOffsetMs < 3000L) return 1.0f;
        return atual;
    }
}
