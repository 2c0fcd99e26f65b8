/*
 * Remembers per channel whether playback should use VLC or Media3, in SharedPreferences keyed by a
 * hash of the channel.
 */
package tech.obbevel.tv;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class MemoriaMotor {

    private static final String PREFIXO = "canal_";
    private static final int LIMITE = 512;
    private static final String VLC = "VLC";

    private final SharedPreferences prefs;

    MemoriaMotor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The key is canal_ followed by 64 lowercase hex digits of the SHA-256 of the channel's UTF-8
     * bytes, so every channel gets a fixed-length key.
     */
    private String chave(String canal) {
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256")
                    .digest(canal.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(PREFIXO);
            for (byte b : dig) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException inesperado) {
            throw new AssertionError("SHA-256 indispon\u00edvel", inesperado);
        }
    }

    ReservaVideo.Motor ler(String canal) {
        String nome = prefs.getString(chave(canal), ReservaVideo.Motor.MEDIA3.name());
        // A missing key, or any stored value other than VLC, reads as MEDIA3.
        return VLC.equals(nome) ? ReservaVideo.Motor.VLC : ReservaVideo.Motor.MEDIA3;
    }

    void salvar(String canal, ReservaVideo.Motor motor) {
        SharedPreferences.Editor ed = prefs.edit();
        // Once the file holds 512 or more entries of any kind and this channel is new, every entry
        // is cleared before the new one is written.
        if (prefs.getAll().size() >= LIMITE && !prefs.contains(chave(canal))) {
            ed.clear();
        }
        ed.putString(chave(canal), motor.name()).apply();
    }
}
