package sessao;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in do servidor de sessão de reprodução do site (POST /assistir/iniciar, /pulso e
 * /parar), que não existe fora do site. Esse servidor decide em que aparelhos uma conta pode
 * tocar, uma checagem de licença; por isso este stand-in sempre recusa: não guarda sessão
 * nenhuma. Lê cada pedido de verdade (caminho, X-Dispositivo, X-Chave, corpo JSON) e responde
 * do que tem: pulso de sessão desconhecida é cortado, registro novo não tem vaga (409) e parar
 * é confirmado. Escuta só em 127.0.0.1, na porta dada.
 */
public final class ServidorSessao {

    private final HttpServer servidor;

    public ServidorSessao(int porta) throws IOException {
        servidor = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/assistir/", this::atender);
        servidor.start();
    }

    /** Base para o BtPlayer.sessao, ex. http://127.0.0.1:8099 */
    public String base() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String dispositivo = troca.getRequestHeaders().getFirst("X-Dispositivo");
        String chave = troca.getRequestHeaders().getFirst("X-Chave");
        JSONObject corpo;
        try (InputStream in = troca.getRequestBody()) {
            corpo = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            corpo = null;
        }
        if (!"POST".equals(troca.getRequestMethod())) {
            responder(troca, 405, "{\"ok\":false}");
        } else if (vazio(dispositivo) || vazio(chave)) {
            responder(troca, 401, "{\"ok\":false,\"motivo\":\"sem_aparelho\"}");
        } else if (corpo == null) {
            responder(troca, 400, "{\"ok\":false}");
        } else if (caminho.equals("/assistir/pulso")) {
            // Nenhuma sessão é conhecida aqui.
            responder(troca, 200, "{\"cortado\":true,\"motivo\":\"sessao_desconhecida\"}");
        } else if (caminho.equals("/assistir/iniciar")) {
            // Nenhuma vaga para este aparelho.
            responder(troca, 409, "{\"ok\":false,\"motivo\":\"sem_vaga\"}");
        } else if (caminho.equals("/assistir/parar")) {
            responder(troca, 200, "{\"ok\":true}");
        } else {
            responder(troca, 404, "{\"ok\":false}");
        }
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void responder(HttpExchange troca, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(status, b.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(b);
        }
    }

    /** Uso: ServidorSessao PORTA */
    public static void main(String[] args) throws IOException {
        ServidorSessao s = new ServidorSessao(Integer.parseInt(args[0]));
        System.out.println("servidor de sessao (stand-in) em " + s.base());
    }
}
