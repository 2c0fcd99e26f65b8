/*
 * Generation counter: invalidar bumps it, and aceita matches only the current value.
 */
package tech.obbevel.tv;

final class DonoVideo {

    private long geracao;

    long atual() {
        return geracao;
    }

    void invalidar() {
        geracao++;
    }

    boolean aceita(long pedida) {
        return pedida == geracao;
    }
}
