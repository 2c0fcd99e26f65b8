/*
 * Two helpers: one wraps a Liberador so that each release runs on the given background executor,
 * and the other says that a player in STATE_ENDED should be reopened once.
 */
package tech.obbevel.tv;

import androidx.media3.common.Player;

import java.util.concurrent.Executor;

final class FilaNativa {

    private FilaNativa() {}

    static <T> CriacaoFora.Liberador<T> liberadorNoFundo(
            Executor fundo, CriacaoFora.Liberador<T> liberador) {
        return valor -> fundo.execute(() -> liberador.liberar(valor));
    }

    static boolean precisaReabrir(int estado, boolean jaReabriu) {
        return !jaReabriu && estado == Player.STATE_ENDED;
    }
}
