package tech.obbevel.tv;

/**
 * Validação de campos pequenos da configuração do player.
 */
final class ReceitaPlayer {

    static final String USER_AGENT_PADRAO = "ObbeVelTV/1.0";

    private ReceitaPlayer() {
    }

    static boolean timeoutValido(int segundos) {
        // Accepted range is 3 to 60 seconds, both inclusive.
        return segundos >= 3 && segundos <= 60;
    }

    /**
     * userAgent nulo, vazio, longo demais ou com caracteres de controle cai no padrão.
     */
    static String userAgent(String declarado) {
        if (declarado == null) return USER_AGENT_PADRAO;
        String ua = declarado.trim();
        if (ua.isEmpty() || ua.length() > 160) return USER_AGENT_PADRAO;
        for (int i = 0; i < ua.length(); i++) {
            char c = ua.charAt(i);
            // One control character or DEL rejects the whole value instead of being stripped.
            if (c < 32 || c == 127) return USER_AGENT_PADRAO;
        }
        return ua;
    }

}
