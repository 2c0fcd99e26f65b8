/*
 * Maps a Media3 playback error to a ReservaVideo.Motivo, giving an HTTP status found in the cause
 * chain priority over the error code.
 */
package tech.obbevel.tv;

import androidx.media3.datasource.HttpDataSource;

import java.net.HttpURLConnection;

final class ErroExoPlayer {

    static ReservaVideo.Motivo motivo(int codigoMedia3, Throwable causa) {
        // The first InvalidResponseCodeException found decides: 401 or 403 gives ACESSO, and any
        // other status gives REDE.
        for (Throwable atual = causa; atual != null; atual = atual.getCause()) {
            if (atual instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) atual).responseCode;
                return status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || status == HttpURLConnection.HTTP_FORBIDDEN
                        ? ReservaVideo.Motivo.ACESSO
                        : ReservaVideo.Motivo.REDE;
            }
        }
        return ReservaVideo.motivoMedia3(codigoMedia3);
    }
}
