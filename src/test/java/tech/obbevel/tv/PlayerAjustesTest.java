/*
 * Robolectric tests for the player's settings dialog, picture-in-picture button, channel switching
 * and intro-skip button, plus plain unit tests of TrocaCanal, PularAbertura and PreferenciaTela.
 * Each activity test uses Pagina to call BtPlayer.play as the page would, then opens the
 * PlayerActivity from the intent that call started. The helpers ajustes, item and tecla click or
 * press, then run the main looper so posted work finishes before the asserts.
 */
package tech.obbevel.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12, 13, 17 e 18: ajustes, janelinha, troca de canal e pular abertura no player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravada.class)
public class PlayerAjustesTest {

    /**
     * The quality list comes from the main url (a WAV labelled HD) plus one alternative (the MP4
     * labelled SD), both served locally by Pagina.
     */
    @Test
    public void ajustesTrocamFaixaTelaVelocidadeEQualidade() throws Exception {
        Pagina p = new Pagina();
        String video = Pagina.video();
        p.chamar("BtPlayer", "play", new JSONObject().put("url", Pagina.servir(200, wav()) + "/a.wav")
            .put("rotulo", "HD").put("alternativas", new JSONArray()
                .put(new JSONObject().put("url", video).put("rotulo", "SD"))).toString());
        PlayerActivity a = p.abrirPlayer().get();
        PlayerView pv = a.findViewById(R.id.btv_player_view);
        // Waits up to 10 s of looper steps until the player reports an audio track, before opening
        // the track dialog.
        Pagina.esperar(() -> pv.getPlayer().getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO) ? 1 : null);
        // Kept so the screen option can be shown to change the resize mode.
        int modo = pv.getResizeMode();
        // Ajustes: 0 faixas, 1 qualidade, 2 tela, 3 velocidade.
        ajustes(a, 0);
        ViewGroup faixas = ShadowDialog.getLatestDialog().findViewById(
            androidx.media3.ui.R.id.exo_track_selection_view);
        // Clicks the last entry in the track selection view, then OK; the following assert shows
        // the choice became a track-selection override.
        faixas.getChildAt(faixas.getChildCount() - 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pagina.rodar(0);
        assertFalse(pv.getPlayer().getTrackSelectionParameters().overrides.isEmpty());
        ajustes(a, 2);
        assertNotEquals(modo, pv.getResizeMode());
        // Lembrado: a proxima abertura ja vem no modo escolhido.
        assertEquals(pv.getResizeMode(), ((PlayerView) vazia().findViewById(R.id.btv_player_view)).getResizeMode());
        ajustes(a, 3);
        // In the speed list, entry 5 gives 2x, as the next assert checks.
        item(5);
        assertEquals(2f, pv.getPlayer().getPlaybackParameters().speed, 0f);
        // No meio do vídeo e pausado: a outra qualidade segue do mesmo ponto, ainda pausada.
        pv.getPlayer().seekTo(500);
        pv.getPlayer().pause();
        ajustes(a, 1);
        item(1);
        // Read the player from the view again after the switch; it must now point at the SD url.
        Player novo = pv.getPlayer();
        assertEquals(video, novo.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(2f, novo.getPlaybackParameters().speed, 0f);
        assertEquals(500, novo.getCurrentPosition());
        assertFalse(novo.getPlayWhenReady());
    }

    @Test
    public void janelinhaAbreSemControlesEFecharEncerraOPlayer() throws Exception {
        // The feature is set before the page and player are built, so the PiP button can be
        // visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature("android.software.picture_in_picture", true);
        Pagina p = new Pagina();
        String play = p.chamar("BtPlayer", "play", new JSONObject().put("url", Pagina.video()).toString());
        ActivityController<PlayerActivity> player = p.abrirPlayer();
        PlayerActivity a = player.get();
        PlayerView pv = a.findViewById(R.id.btv_player_view);
        Pagina.esperar(() -> pv.getPlayer().isPlaying() ? 1 : null);
        View pip = a.findViewById(R.id.btv_pip);
        assertEquals(View.VISIBLE, pip.getVisibility());
        pip.performClick();
        assertTrue(a.isInPictureInPictureMode());
        player.pause();
        // Pausing and then calling the mode-change callback directly puts the activity in the
        // state the system gives it inside the small window; controls must then be off.
        a.onPictureInPictureModeChanged(true, a.getResources().getConfiguration());
        assertFalse(pv.getUseController());
        // O sistema fecha a janelinha: a tela para.
        player.stop();
        // Stopping while in the small window must finish the activity, and play still resolves
        // with erro false.
        assertTrue(a.isFinishing());
        p.devolver(player);
        assertFalse(p.resposta(play).getJSONObject("data").getBoolean("erro"));
    }

    @Test
    public void janelinhaSoComORecursoEForaDaTv() {
        // Without the PiP feature the button is gone; with it but in TV mode it stays gone, so it
        // shows only with the feature and outside TV.
        assertEquals(View.GONE, vazia().findViewById(R.id.btv_pip).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature("android.software.picture_in_picture", true);
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(View.GONE, vazia().findViewById(R.id.btv_pip).getVisibility());
    }

    @Test
    public void setaTrocaOCanalAvisaESintoniza() throws Exception {
        Pagina p = new Pagina();
        String base = Pagina.video();
        JSONArray canais = new JSONArray();
        for (String n : new String[] {"Um", "Dois", "Tres"}) {
            // The server answers every path with the same MP4, so each channel url only swaps the
            // file name, e.g. .../video.mp4 becomes .../Dois.mp4.
            canais.put(new JSONObject().put("url", base.replace("video", n)).put("title", n));
        }
        String play = p.chamar("BtPlayer", "play", new JSONObject().put("url", base.replace("video", "Um"))
            .put("live", true).put("canais", canais).put("canal", 0).toString());
        ActivityController<PlayerActivity> player = p.abrirPlayer();
        PlayerActivity a = player.get();
        PlayerView pv = a.findViewById(R.id.btv_player_view);
        Pagina.esperar(() -> pv.getPlayer().isPlaying() ? 1 : null);
        // Right arrow moves to the next channel: the notice and title change at once, but the
        // player's url changes only after 400 ms of looper time.
        tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Dois\n2 de 3", ((TextView) a.findViewById(R.id.btv_canal_aviso)).getText().toString());
        assertEquals("Dois", ((TextView) a.findViewById(R.id.btv_title)).getText().toString());
        Pagina.rodar(400);
        assertEquals(base.replace("video", "Dois"),
            pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        a.getOnBackPressedDispatcher().onBackPressed();
        p.devolver(player);
        // The resolved play reports the channel index Dois, counted from 0.
        assertEquals(1, p.resposta(play).getJSONObject("data").getInt("canal"));
    }

    @Test
    public void okNoBotaoPulaAAbertura() throws Exception {
        Pagina p = new Pagina();
        p.chamar("BtPlayer", "play", new JSONObject().put("url", Pagina.video())
            .put("abertura", new JSONObject().put("id", "ab")).toString());
        PlayerActivity a = p.abrirPlayer().get();
        // The id matches the one given to play; inicio and fim are in seconds, since the skip
        // lands at or after 90_000 ms.
        p.chamar("BtPlayer", "abertura", "{\"id\":\"ab\",\"inicio\":0,\"fim\":90}");
        View pular = a.findViewById(R.id.btv_pular);
        Pagina.esperar(() -> pular.getVisibility() == View.VISIBLE ? 1 : null);
        assertEquals("Pular abertura", ((TextView) pular).getText().toString());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Player pl = ((PlayerView) a.findViewById(R.id.btv_player_view)).getPlayer();
        assertTrue(pl.getCurrentPosition() >= 90_000);
        assertEquals(View.GONE, pular.getVisibility());
    }

    @Test
    public void trocaCanalValidaAListaEDaAVolta() {
        // Names shorter than the url list leave a blank name for index 2. The asserted values fit
        // one wrapping step in the direction of the sign: 2 +5 gives 0, 0 −3 gives 2, 0 keeps 2, 2
        // −1 gives 1; url() returns " b " trimmed.
        TrocaCanal t = new TrocaCanal(List.of("a", " b ", "c"), Arrays.asList("A", null), 2);
        assertEquals("", t.nome());
        assertEquals(0, t.andar(5));
        assertEquals(2, t.andar(-3));
        assertEquals(2, t.andar(0));
        assertEquals("c", t.url());
        assertEquals(1, t.andar(-1));
        assertEquals("b", t.url());
        // Url em branco ou indice fora descartam tudo; um canal so nao troca.
        assertFalse(new TrocaCanal(List.of("a", " "), null, 0).ativo());
        // An index beyond the list empties it, and a single channel has no url to switch to.
        assertEquals("0 de 0", new TrocaCanal(List.of("a", "b"), null, 2).posicao());
        assertNull(new TrocaCanal(List.of("a"), null, 0).url());
        // Channel keys give ±1 whatever the flag; DPAD_LEFT gives 0 when the flag is true and −1
        // when false; DPAD_UP gives 0.
        assertEquals(1, TrocaCanal.direcao(KeyEvent.KEYCODE_CHANNEL_UP, true));
        assertEquals(-1, TrocaCanal.direcao(KeyEvent.KEYCODE_CHANNEL_DOWN, true));
        assertEquals(0, TrocaCanal.direcao(KeyEvent.KEYCODE_DPAD_LEFT, true));
        assertEquals(-1, TrocaCanal.direcao(KeyEvent.KEYCODE_DPAD_LEFT, false));
        assertEquals(0, TrocaCanal.direcao(KeyEvent.KEYCODE_DPAD_UP, false));
    }

    @Test
    public void janelaDaAberturaComMarcaOuPadrao() {
        PularAbertura m = new PularAbertura();
        m.novo(true, true);
        // With a mark ending at 90 s, the window closes 1 s early: 88_999 is inside, 89_000 is
        // not.
        m.marca(Double.NaN, 90);
        assertTrue(m.dentro(0, 0) && m.dentro(88_999, 600_000));
        assertFalse(m.dentro(89_000, 600_000));
        // Marca que nao acaba antes do video ou curta demais: so a janela padrao, em videos longos.
        assertNull(m.janela(90_000));
        // A 4.9 s mark is too short, so only the default window applies, and only to videos longer
        // than 600_000 ms.
        m.marca(10, 14.9);
        assertFalse(m.comMarca());
        assertNull(m.janela(600_000));
        assertArrayEquals(new long[] {3_000, 240_000}, m.janela(600_001));
        // Both ends of the default window are outside it.
        assertFalse(m.dentro(3_000, 600_001) || m.dentro(240_000, 600_001));
    }

    @Test
    public void botaoDePularUmaOfertaComPrazo() {
        PularAbertura m = new PularAbertura();
        m.novo(true, true);
        // Before semMarca or a mark arrives, nothing is offered.
        assertFalse(m.posicao(10_000, 700_000, 0));
        m.semMarca();
        assertTrue(m.posicao(10_000, 700_000, 0) && m.visivel());
        // The button is offered once; a later position does not offer it again.
        assertFalse(m.posicao(11_000, 700_000, 7_999));
        assertTrue(m.tick(8_000));
        // While paused the deadline does not run; after the resume at 20_000 it fires 8 s later at
        // 28_000.
        assertTrue(m.pausa(true, 9_000));
        assertFalse(m.tick(Long.MAX_VALUE - 1));
        m.pausa(false, 20_000);
        assertTrue(m.tick(28_000));
        m.posicao(200_000, 250_000, 30_000);
        // In a 250 s video no skip target is returned; in a 700 s one the target is 285_000, given
        // once only, and afterwards nothing is offered.
        assertEquals(-1, m.pular());
        m.posicao(200_000, 700_000, 30_000);
        assertEquals(285_000, m.pular());
        assertEquals(-1, m.pular());
        assertFalse(m.interagiu(31_000) || m.posicao(210_000, 700_000, 31_000));
    }

    @Test
    public void telaSalvaVenceOFormato() {
        // A saved choice wins; with none, the result is the opposite of the second argument.
        assertFalse(PreferenciaTela.encaixar(false, false));
        assertTrue(PreferenciaTela.encaixar(true, true));
        assertFalse(PreferenciaTela.encaixar(null, true));
        assertTrue(PreferenciaTela.encaixar(null, false));
    }

    /** Player aberto sem url: fecha na hora, mas monta a tela. */
    private static PlayerActivity vazia() {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get();
    }

    private static void ajustes(PlayerActivity a, int i) {
        a.findViewById(R.id.btv_settings).performClick();
        item(i);
    }

    private static void item(int i) {
        // Clicks entry i in the newest dialog's list and runs 10 ms of looper time.
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        l.performItemClick(null, i, i);
        Pagina.rodar(10);
    }

    private static void tecla(PlayerActivity a, int codigo) {
        // Sends both down and up, as a remote press would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
        Pagina.rodar(0);
    }

    /** WAV de 1 s de silencio, 8 kHz, 16 bits, mono. */
    private static byte[] wav() {
        // The 44-byte RIFF header plus 16_000 data bytes (8_000 samples/s × 2 bytes × 1 s); the
        // RIFF size field is 36 plus the data size.
        ByteBuffer b = ByteBuffer.allocate(44 + 16_000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 16_000).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8_000).putInt(16_000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16_000);
        return b.array();
    }
}
