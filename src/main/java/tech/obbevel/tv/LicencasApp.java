/*
 * Reads bundled licence texts from the assets licenses folder as UTF-8, keeping at most
 * LIMITE_BYTES bytes.
 */
package tech.obbevel.tv;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LicencasApp {

    static final int LIMITE_BYTES = 200_000;

    static final String ARQ_LICENCA = "libvlc-LGPL-2.1.txt";
    static final String ARQ_AVISO = "libvlc-NOTICE.txt";

    private LicencasApp() {}

    static String lerTexto(InputStream origem) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (saida.size() < LIMITE_BYTES) {
            // Each read asks for no more than the room left, so the output stops exactly at 200000
            // bytes; a read of -1 at the end of the stream, or of 0, ends the loop.
            int lidos = origem.read(buffer, 0,
                    Math.min(buffer.length, LIMITE_BYTES - saida.size()));
            if (lidos <= 0) break;
            saida.write(buffer, 0, lidos);
        }
        // A multi-byte character cut at the limit decodes as a replacement character.
        return new String(saida.toByteArray(), StandardCharsets.UTF_8);
    }

    static String lerAsset(AssetManager assets, String nome) throws IOException {
        try (InputStream entrada = assets.open("licenses/" + nome)) {
            return lerTexto(entrada);
        }
    }
}
