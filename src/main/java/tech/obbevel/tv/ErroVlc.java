/*
 * Translates VLC failures into Media3 PlaybackException codes, plus REDE_VLC for network-type
 * failures: http maps a status, log classifies a VLC log line by module and text, and codigo walks
 * a Throwable's cause chain.
 */
package tech.obbevel.tv;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ErroVlc {

    static final int REDE_VLC = 10001;

    /**
     * Matches HTTP, HTTP/1.0, HTTP/1.1 or HTTP/2, then whitespace and an optional error:, or else
     * HTTP response code:, followed by a status from 100 to 599 with no further digit; for
     * example, HTTP/1.1 error: 403 captures 403.
     */
    private static final Pattern STATUS = Pattern.compile(
            "(?:HTTP(?:/1\\.[01]|/2)?\\s+(?:error\\s*:?\\s*)?|HTTP response code\\s*:?\\s*)([1-5][0-9]{2})(?![0-9])",
            Pattern.CASE_INSENSITIVE);

    /**
     * 401 and 403 give the bad-status code, 404 and any 5xx give REDE_VLC, and every other status
     * is unspecified.
     */
    static int http(int status) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND || (status >= 500 && status <= 599)) {
            return REDE_VLC;
        }
        return PlaybackException.ERROR_CODE_UNSPECIFIED;
    }

    static int log(String modulo, String mensagem) {
        if (modulo == null || mensagem == null) {
            return PlaybackException.ERROR_CODE_UNSPECIFIED;
        }
        String origem = modulo.toLowerCase(Locale.ROOT);
        String texto = mensagem.toLowerCase(Locale.ROOT);
        // Statuses and network phrases are looked for only in messages from the HTTP-related
        // modules; a status that is found wins over the phrases.
        if (origem.equals("http") || origem.equals("access")
                || origem.equals("access_http") || origem.equals("adaptive")
                || origem.equals("https")) {
            // The pattern is case-insensitive, so it runs on the original message rather than on
            // the lowercased copy.
            Matcher correspondencia = STATUS.matcher(mensagem);
            if (correspondencia.find()) {
                return http(Integer.parseInt(correspondencia.group(1)));
            }
            if (texto.contains("connection failed")
                    || texto.contains("cannot resolve")
                    || texto.contains("timed out")
                    || texto.contains("timeout")) {
                return REDE_VLC;
            }
        }
        if ((origem.equals("main") || origem.equals("avcodec")
                || origem.equals("mediacodec"))
                && (texto.contains("unsupported codec")
                || texto.contains("could not open decoder")
                || texto.contains("cannot start codec")
                || texto.contains("could not find decoder"))) {
            return PlaybackException.ERROR_CODE_DECODING_FAILED;
        }
        return PlaybackException.ERROR_CODE_UNSPECIFIED;
    }

    static int codigo(Throwable falha) {
        // HttpRetryException is itself an IOException. It gets its own earlier pass so that it is
        // not classed as ERROR_CODE_IO_NETWORK_CONNECTION_FAILED by the loop below.
        for (Throwable atual = falha; atual != null; atual = atual.getCause()) {
            if (atual instanceof HttpRetryException) {
                return http(((HttpRetryException) atual).responseCode());
            }
        }
        // The first link that is either an IOException or a decoder failure decides, so an
        // IOException wrapping a LinkageError counts as a network failure.
        for (Throwable atual = falha; atual != null; atual = atual.getCause()) {
            if (atual instanceof IOException) {
                return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            }
            if (atual instanceof LinkageError
                    || atual.getClass().getName().equals(
                    "android.media.MediaCodec$CodecException")) {
                return PlaybackException.ERROR_CODE_DECODING_FAILED;
            }
        }
        return PlaybackException.ERROR_CODE_UNSPECIFIED;
    }
}
