package tech.obbevel.tv;

import org.json.JSONObject;

/**
 * Leitura de números que a página manda pela ponte.
 */
final class LeituraJs {

    private LeituraJs() {
    }

    /**
     * Milissegundos em long: fração arredondada; ausente, não número, infinito ou negativo vira 0.
     */
    static long ms(JSONObject dados, String chave) {
        // optDouble also reads numeric strings such as "1500" and gives NaN for anything else.
        // NaN and the infinities fail both comparisons.
        double v = dados.optDouble(chave, Double.NaN);
        return v > 0 && v < Long.MAX_VALUE ? Math.round(v) : 0;
    }
}
