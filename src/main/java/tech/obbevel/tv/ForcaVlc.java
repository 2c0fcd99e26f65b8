/*
 * Decides how a remote key may switch the playback engine to VLC, and only when permitido is set.
 * MENU switches on its first down event, while the OK keys switch only after being held for
 * SEGURAR_MS, and the events that follow are consumed.
 */
package tech.obbevel.tv;

import android.view.KeyEvent;

final class ForcaVlc {

    static final int NADA = 0;
    static final int ALTERNAR = 1;
    static final int CONSUMIR = 2;

    static final long SEGURAR_MS = 3000L;

    private static final int K_MENU = KeyEvent.KEYCODE_MENU;
    private static final int K_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
    private static final int K_ENTER = KeyEvent.KEYCODE_ENTER;
    private static final int K_NUMENTER = KeyEvent.KEYCODE_NUMPAD_ENTER;

    private static final int ACTION_DOWN = KeyEvent.ACTION_DOWN;
    private static final int ACTION_UP = KeyEvent.ACTION_UP;

    private final boolean permitido;

    private boolean disparouOk;

    ForcaVlc(boolean permitido) {
        this.permitido = permitido;
    }

    boolean permitido() {
        return permitido;
    }

    /**
     * Example with an OK key: downs at 0 and 1500 ms return NADA, and the down at 3000 ms returns
     * ALTERNAR and sets disparouOk. Later downs return CONSUMIR, and the up returns CONSUMIR and
     * clears the flag. A short press only ever returns NADA.
     */
    int tecla(int keyCode, int acao, int repeticoes, long duracaoMs) {
        if (!permitido) return NADA;
        if (keyCode == K_MENU) {
            return (acao == ACTION_DOWN && repeticoes == 0) ? ALTERNAR : CONSUMIR;
        }
        if (keyCode == K_CENTER || keyCode == K_ENTER || keyCode == K_NUMENTER) {
            if (acao == ACTION_DOWN) {
                if (disparouOk) return CONSUMIR;
                if (duracaoMs >= SEGURAR_MS) {
                    disparouOk = true;
                    return ALTERNAR;
                }
                return NADA;
            }
            if (acao == ACTION_UP && disparouOk) {
                disparouOk = false;
                return CONSUMIR;
            }
        }
        return NADA;
    }

    ReservaVideo.Motor motorInicial(boolean lembradoVlc, ReservaVideo.Motor automatico) {
        return (permitido && lembradoVlc)
                ? ReservaVideo.Motor.VLC
                : automatico;
    }
}
