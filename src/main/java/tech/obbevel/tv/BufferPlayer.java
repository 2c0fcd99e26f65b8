package tech.obbevel.tv;

import androidx.media3.exoplayer.DefaultLoadControl;

/**
 * Buffer do ExoPlayer (media3): durações por tipo de conteúdo (filme ou ao vivo)
 * e teto de bytes. setPrioritizeTimeOverSizeThresholds(false): o teto de bytes
 * prevalece sobre as durações.
 */
final class BufferPlayer {
    // filme: min 15s, max 30s, 2,5s pra começar, 5s após rebuffer
    static final int[] FILME = { 15_000, 30_000, 2_500, 5_000 };
    // vivo: min 50s, max 50s, 2,5s pra começar, 5s após rebuffer
    static final int[] VIVO = { 50_000, 50_000, 2_500, 5_000 };
    // teto de bytes do buffer
    static final int TETO_BYTES = 16 * 1024 * 1024;

    static int[] duracoes(boolean vivo) {
        // This returns a copy, so callers cannot change the shared FILME and VIVO arrays.
        return (vivo ? VIVO : FILME).clone();
    }

    static DefaultLoadControl criar(boolean vivo) {
        int[] d = duracoes(vivo);
        // Order matches setBufferDurationsMs: min, max, to start, after rebuffer. The cap is 16
        // MiB (16,777,216 bytes).
        return new DefaultLoadControl.Builder()
            .setBufferDurationsMs(d[0], d[1], d[2], d[3])
            .setTargetBufferBytes(TETO_BYTES)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build();
    }

    private BufferPlayer() {}
}
