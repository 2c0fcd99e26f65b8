/*
 * Gives TV controls a focus effect in which the colour animates over 160 ms between white and the
 * focus colour, and buttons also scale between 1.0 and 1.15. Each apply method installs a focus
 * listener that keeps its own state in one-element arrays. That state is the running colour
 * animator and, for the round button and the time bar, the last animated colour. Cancelling the
 * running animator and starting from the last colour lets a reversal mid-animation continue from
 * where it stopped.
 */
package tech.obbevel.tv;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;

final class FocoBotao {

    static final float ESCALA_FOCO = 1.15f;
    static final float ESCALA_NORMAL = 1.0f;
    static final long DURACAO_MS = 160;

    static final int VERDE = 0xFF39FF14;
    static final int BRANCO = 0xFFFFFFFF;
    static final int BOLA_REPOUSO = 0x73000000;

    private FocoBotao() {
    }

    static float escala(boolean emFoco) {
        return emFoco ? ESCALA_FOCO : ESCALA_NORMAL;
    }

    static int cor(boolean emFoco) {
        return cor(emFoco, VERDE);
    }

    /**
     * Read once per apply call; if the resource lookup throws, VERDE is used.
     */
    static int foco(View view) {
        try {
            return view.getResources().getColor(R.color.btv_foco_controle, null);
        } catch (RuntimeException e) {
            return VERDE;
        }
    }

    static int cor(boolean emFoco, int foco) {
        return emFoco ? foco : BRANCO;
    }

    static void aplicarBola(View botao) {
        aplicarBola(botao, 15);
    }

    /**
     * Puts an oval filled with BOLA_REPOUSO behind the button, inset by insetDp in pixels; for
     * example, 15 dp at density 2.0 gives 30 px. The icon stays white and only the oval's fill
     * animates.
     */
    static void aplicarBola(View botao, int insetDp) {
        if (botao == null) return;
        GradientDrawable fundo = new GradientDrawable();
        fundo.setShape(GradientDrawable.OVAL);
        fundo.setColor(BOLA_REPOUSO);
        int margem = Math.round(
                insetDp * botao.getResources().getDisplayMetrics().density);
        botao.setBackground(new InsetDrawable(fundo, margem));

        pintar(botao, BRANCO);
        int foco = foco(botao);
        // Last fill colour written by the animator; the next animation starts from it.
        int[] atual = {BOLA_REPOUSO};
        ValueAnimator[] animador = new ValueAnimator[1];

        botao.setOnFocusChangeListener((v, emFoco) -> {
            // Cancels an unfinished scale animation so that the new one starts from the current
            // scale.
            v.animate().cancel();
            v.animate().scaleX(escala(emFoco)).scaleY(escala(emFoco))
                    .setDuration(DURACAO_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // Stops the previous colour animation so that two animators never write the fill at
            // once.
            if (animador[0] != null) animador[0].cancel();
            ValueAnimator animado = ValueAnimator.ofObject(
                    new ArgbEvaluator(), atual[0], emFoco ? foco : BOLA_REPOUSO);
            animado.setDuration(DURACAO_MS);
            animado.setInterpolator(new DecelerateInterpolator());
            animado.addUpdateListener(a -> {
                atual[0] = (int) a.getAnimatedValue();
                fundo.setColor(atual[0]);
            });
            animador[0] = animado;
            animado.start();
        });
    }

    // Recua o indicador de foco da seta e ancora a área de clique com padding inferior.
    static void posicionarSeta(View seta) {
        // Wraps whatever foreground is present, so a second call insets it again; only the bottom
        // padding is replaced.
        if (seta == null) return;
        float densidade = seta.getResources().getDisplayMetrics().density;
        Drawable indicador = seta.getForeground();
        if (indicador != null) {
            seta.setForeground(new InsetDrawable(
                    indicador, Math.round(17 * densidade),
                    Math.round(11 * densidade), Math.round(17 * densidade),
                    Math.round(23 * densidade)));
        }
        seta.setPadding(
                seta.getPaddingLeft(), seta.getPaddingTop(), seta.getPaddingRight(),
                Math.round(12 * densidade));
    }

    /**
     * For controls without a round background: the background is removed, and the icon or text
     * itself is tinted.
     */
    static void aplicar(View controle) {
        if (controle == null) return;
        controle.setBackground(null);
        pintar(controle, BRANCO);
        int foco = foco(controle);
        ValueAnimator[] animador = new ValueAnimator[1];

        controle.setOnFocusChangeListener((v, emFoco) -> {
            v.animate().cancel();
            v.animate().scaleX(escala(emFoco)).scaleY(escala(emFoco))
                    .setDuration(DURACAO_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            if (animador[0] != null) animador[0].cancel();
            // Starts from the colour stored in the tag, which pintar sets to white above, so a
            // change mid-animation continues from the last painted colour.
            ValueAnimator animado = ValueAnimator.ofObject(
                    new ArgbEvaluator(), corAtual(v, emFoco, foco), cor(emFoco, foco));
            animado.setDuration(DURACAO_MS);
            animado.setInterpolator(new DecelerateInterpolator());
            animado.addUpdateListener(a -> pintar(v, (int) a.getAnimatedValue()));
            animador[0] = animado;
            animado.start();
        });
    }

    /**
     * The time bar is not scaled; only its played and scrubber colours animate.
     */
    static void aplicarBarra(DefaultTimeBar barra) {
        if (barra == null) return;
        barra.setPlayedColor(BRANCO);
        barra.setScrubberColor(BRANCO);
        int foco = foco(barra);
        int[] atual = {BRANCO};
        ValueAnimator[] animador = new ValueAnimator[1];

        barra.setOnFocusChangeListener((v, emFoco) -> {
            if (animador[0] != null) animador[0].cancel();
            ValueAnimator animado = ValueAnimator.ofObject(
                    new ArgbEvaluator(), atual[0], cor(emFoco, foco));
            animado.setDuration(DURACAO_MS);
            animado.setInterpolator(new DecelerateInterpolator());
            animado.addUpdateListener(a -> {
                atual[0] = (int) a.getAnimatedValue();
                barra.setPlayedColor(atual[0]);
                barra.setScrubberColor(atual[0]);
            });
            animador[0] = animado;
            animado.start();
        });
    }

    /**
     * Without an Integer tag, assumes the colour of the opposite focus state, for example white
     * when gaining focus.
     */
    private static int corAtual(View view, boolean emFoco, int foco) {
        Object salva = view.getTag(R.id.btv_cor_foco);
        return salva instanceof Integer ? (int) salva : cor(!emFoco, foco);
    }

    // Guarda a cor na tag para que a próxima animação parta dela.
    private static void pintar(View view, int cor) {
        view.setTag(R.id.btv_cor_foco, cor);
        ColorStateList tinta = ColorStateList.valueOf(cor);
        // An ImageView tints its image; other views tint their foreground, and a TextView also
        // takes the colour as its text colour.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(tinta);
        } else {
            view.setForegroundTintList(tinta);
            if (view instanceof TextView) ((TextView) view).setTextColor(cor);
        }
    }
}
