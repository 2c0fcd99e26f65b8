/*
 * Plain JVM unit tests, with no Robolectric runner, for the player's pure decision helpers. They
 * cover the back-key exit rule, millisecond reading from page JSON, progress tracking and
 * reporting, the next-item countdown, quality downgrade on stalls, the order of a source switch,
 * and live-window recovery. Each helper gets explicit times, flags and labels instead of a real
 * player. Player collaborators are stubbed with anonymous classes that append to a StringBuilder,
 * so the order of calls can be asserted.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RegrasPlayerTest {

    private static final long UNSET = Long.MIN_VALUE + 1; // C.TIME_UNSET

    @Test
    public void voltarSaiComSairOuPaginaMorta() {
        // deixarSair receives the raw evaluateJavascript result, where a JS string arrives wrapped
        // in quotes. Null or the literal text null also let the app exit.
        assertTrue(Voltar.deixarSair("\"sair\""));
        assertTrue(Voltar.deixarSair(null));
        assertTrue(Voltar.deixarSair("null"));
    }

    @Test
    public void voltarFicaQuandoAPaginaTratou() {
        assertFalse(Voltar.deixarSair("\"ok\""));
        // Unquoted sair is not what evaluateJavascript hands over.
        assertFalse(Voltar.deixarSair("sair"));
    }

    @Test
    public void msArredondaFracaoELeTextoNumerico() throws Exception {
        // 1500.6 rounds up to 1501, and the numeric string "2000" is parsed as a number.
        JSONObject o = new JSONObject().put("a", 1500.6).put("b", "2000");
        assertEquals(1501, LeituraJs.ms(o, "a"));
        assertEquals(2000, LeituraJs.ms(o, "b"));
    }

    @Test
    public void msSemNumeroValidoViraZero() throws Exception {
        JSONObject o = new JSONObject().put("nan", "abc").put("neg", -5)
                .put("inf", "Infinity");
        // A missing key, non-numeric text, a negative value and "Infinity" all fall back to 0.
        assertEquals(0, LeituraJs.ms(o, "ausente"));
        assertEquals(0, LeituraJs.ms(o, "nan"));
        assertEquals(0, LeituraJs.ms(o, "neg"));
        assertEquals(0, LeituraJs.ms(o, "inf"));
    }

    @Test
    public void progressoGuardaInicioEUltimaPosicaoBoaAposErro() {
        // The start position 5000 holds while both observed values are unset.
        ProgressoPlayer p = new ProgressoPlayer(5_000);
        p.observar(UNSET, UNSET);
        assertEquals(5_000, p.posicao());
        p.observar(7_000, 60_000);
        // An error with position 0 and an unset duration keeps the last good 7000 and 60000.
        p.observarErro(0, UNSET);
        assertEquals(7_000, p.posicao());
        assertEquals(60_000, p.duracao());
        // A later error updates the duration to 61000, but the position stays at 7000 from the
        // last normal observation.
        p.observarErro(9_000, 61_000);
        assertEquals(7_000, p.posicao());
        assertEquals(61_000, p.duracao());
    }

    @Test
    public void progressoAoVivoNuncaAvisa() {
        ProgressoPlayer p = new ProgressoPlayer(0);
        // A live tick reports nothing even after 60 s of play, and progress is saved on stop only
        // for non-live content.
        assertFalse(p.tick(true, true, 60_000));
        assertFalse(ProgressoPlayer.salvarNoStop(true));
        assertTrue(ProgressoPlayer.salvarNoStop(false));
    }

    @Test
    public void progressoAvisaACadaIntervaloTocado() {
        ProgressoPlayer p = new ProgressoPlayer(0);
        // After INTERVALO_MS - 1000 of played time, the next 1000 ms reaches exactly INTERVALO_MS
        // and reports. The counter then restarts, so another 1000 ms does not report.
        assertFalse(p.tick(false, true, ProgressoPlayer.INTERVALO_MS - 1_000));
        // Paused time does not count.
        assertFalse(p.tick(false, false, 60_000));
        assertTrue(p.tick(false, true, 1_000));
        assertFalse(p.tick(false, true, 1_000));
    }

    @Test
    public void contagemRecusaSegundoInicioEAcabaNoDecimoTick() {
        ContagemProximo c = new ContagemProximo();
        assertTrue(c.iniciar());
        assertFalse(c.iniciar());
        assertEquals("10", c.texto());
        // The SEGUNDOS - 1 ticks take the text from "10" down to "1" without finishing. The
        // SEGUNDOS-th tick ends the countdown.
        for (int i = 1; i < ContagemProximo.SEGUNDOS; i++) assertFalse(c.tick());
        assertEquals("1", c.texto());
        assertTrue(c.tick());
        assertFalse(c.ativa());
    }

    @Test
    public void contagemCanceladaNaoAcaba() {
        ContagemProximo c = new ContagemProximo();
        c.iniciar();
        c.cancelar();
        assertFalse(c.ativa());
        // A cancelled countdown never reports an end, and it can be started again.
        assertFalse(c.tick());
        assertTrue(c.iniciar());
    }

    /**
     * Indexes 0 to 3 are 1080p, SD, 720p and unlabelled. From 1080p the next step down is 720p at
     * index 2, not SD.
     */
    private static final List<String> ROTULOS = Arrays.asList("1080p", "SD", "720p", "");

    @Test
    public void qualidadeDesceUmDegrauDepoisDoLimite() {
        TrocaQualidade t = new TrocaQualidade();
        // The first stalled observation at 1000 starts the clock. A switch is returned only once
        // exactly LIMITE_MS has passed, never one millisecond earlier.
        assertEquals(-1, t.observar(true, true, true, 1_000, 0, ROTULOS));
        assertEquals(-1, t.observar(true, true, true, 1_000 + TrocaQualidade.LIMITE_MS - 1, 0, ROTULOS));
        assertEquals(2, t.observar(true, true, true, 1_000 + TrocaQualidade.LIMITE_MS, 0, ROTULOS));
    }

    @Test
    public void qualidadeRecomecaAContagemQuandoATravaPara() {
        TrocaQualidade t = new TrocaQualidade();
        t.observar(true, true, true, 1_000, 0, ROTULOS);
        // A non-stalled observation drops the earlier stall start, so the stall at 2000 +
        // LIMITE_MS - 1 begins a new count. reiniciar clears that count again, so one millisecond
        // later still gives -1.
        assertEquals(-1, t.observar(true, true, false, 2_000, 0, ROTULOS));
        assertEquals(-1, t.observar(true, true, true, 2_000 + TrocaQualidade.LIMITE_MS - 1, 0, ROTULOS));
        t.reiniciar();
        assertEquals(-1, t.observar(true, true, true, 2_000 + TrocaQualidade.LIMITE_MS, 0, ROTULOS));
    }

    @Test
    public void qualidadeSemFonteMaisLeveFica() {
        TrocaQualidade t = new TrocaQualidade();
        t.observar(true, true, true, 1_000, 1, ROTULOS);
        // SD at index 1 has no lighter labelled source in the list, so nothing is chosen.
        assertEquals(-1, t.observar(true, true, true, 1_000 + TrocaQualidade.LIMITE_MS, 1, ROTULOS));
        // An unlabelled current source cannot be compared.
        assertEquals(-1, t.observar(true, true, true, 1_000 + TrocaQualidade.LIMITE_MS, 3, ROTULOS));
    }

    @Test
    public void trocarSegueAOrdemDoPlayer() {
        StringBuilder s = new StringBuilder();
        TrocaQualidade.trocar(new TrocaQualidade.PlayerSequencial() {
            @Override public void parar() { s.append("parar "); }
            @Override public void definirFonte(String url) { s.append(url).append(' '); }
            @Override public void preparar() { s.append("preparar "); }
            @Override public void tocar() { s.append("tocar"); }
        }, "u");
        // The stub records the call order: stop, set the new URL, prepare, then play.
        assertEquals("parar u preparar tocar", s.toString());
    }

    @Test
    public void recuperarSoAtrasNaJanelaAoVivo() {
        StringBuilder s = new StringBuilder();
        RecuperacaoAoVivo.Acoes a = new RecuperacaoAoVivo.Acoes() {
            @Override public void buscarPosicaoPadrao() { s.append("buscar "); }
            @Override public void preparar() { s.append("preparar"); }
        };
        // When not behind the live window, recuperar returns false and touches nothing.
        assertFalse(RecuperacaoAoVivo.recuperar(false, a));
        assertEquals("", s.toString());
        assertTrue(RecuperacaoAoVivo.recuperar(true, a));
        // When behind the window, it seeks to the default position before preparing again.
        assertEquals("buscar preparar", s.toString());
    }
}
