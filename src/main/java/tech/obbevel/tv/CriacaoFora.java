/*
 * Runs a creation on the worker executor and delivers its outcome on the main executor, dropping
 * the outcomes of superseded requests. Each pedir takes a new generation number under the lock,
 * and a later pedir or cancelar bumps it. The task compares its number before creating, after
 * creating and again on the main executor. A value found stale at either later check goes to the
 * Liberador instead of the Receptor.
 */
package tech.obbevel.tv;

import java.util.concurrent.Executor;

final class CriacaoFora<T> {

    interface Criador<T> {
        T criar() throws Throwable;
    }

    interface Liberador<T> {
        void liberar(T valor);
    }

    interface Receptor<T> {
        void pronto(T valor);

        void falhou(Throwable causa);
    }

    private final Executor trabalho;
    private final Executor principal;
    private final Liberador<T> liberador;

    private int geracao;
    private boolean pendente;
    private long pedidoEmMs;

    CriacaoFora(Executor trabalho, Executor principal, Liberador<T> liberador) {
        this.trabalho = trabalho;
        this.principal = principal;
        this.liberador = liberador;
    }

    synchronized boolean pendente() {
        return pendente;
    }

    /**
     * True only while a request is outstanding and no more than limiteEmMs has passed since it was
     * made: requested at 1000 and checked at 3500 with a limit of 3000, 2500 <= 3000 gives true.
     */
    synchronized boolean pendenteAte(long agoraEmMs, long limiteEmMs) {
        return pendente && agoraEmMs - pedidoEmMs <= limiteEmMs;
    }

    void pedir(long agoraEmMs, Criador<T> criador, Receptor<T> receptor) {
        final int minhaGeracao;
        synchronized (this) {
            minhaGeracao = ++geracao;
            pendente = true;
            pedidoEmMs = agoraEmMs;
        }
        trabalho.execute(() -> {
            // Skips the creation entirely when the request was superseded while still queued.
            if (!vale(minhaGeracao)) {
                return;
            }
            T valor = null;
            Throwable falha = null;
            try {
                valor = criador.criar();
            } catch (Throwable criacaoFalhou) {
                falha = criacaoFalhou;
            }
            T valorFinal = valor;
            Throwable falhaFinal = falha;
            if (!vale(minhaGeracao)) {
                if (valor != null) {
                    liberador.liberar(valor);
                }
                return;
            }
            principal.execute(() -> {
                final boolean vale;
                // Checking the generation and clearing pendente under one lock keeps an older
                // result from marking a newer request as finished.
                synchronized (this) {
                    vale = geracao == minhaGeracao;
                    if (vale) {
                        pendente = false;
                    }
                }
                if (!vale) {
                    if (valorFinal != null) {
                        liberador.liberar(valorFinal);
                    }
                    return;
                }
                if (valorFinal != null) {
                    receptor.pronto(valorFinal);
                } else {
                    receptor.falhou(falhaFinal);
                }
            });
        });
    }

    synchronized void cancelar() {
        geracao++;
        pendente = false;
    }

    private synchronized boolean vale(int geracaoDoPedido) {
        return geracao == geracaoDoPedido;
    }
}
