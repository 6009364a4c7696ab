package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Cette classe gère les animations d'apparition et de disparition du Glasspane.
 * Cette classe permet de spécifier une action une fois l'animation finie, et l'action avant que l'animation ne soit lancée.
 */
@SuppressLint("ViewConstructor")
public class GlasspaneEffects extends GlasspaneLayout implements Animation.AnimationListener {
    //----------------------------
    // Constantes
    //----------------------------
    public static final int FADE_TIME_MS = 250;

    //----------------------------
    // Membres
    //----------------------------
    /**
     * Animateurs associés au widget
     */
    Animation _fadeIn;
    Animation _fadeOut;

    //----------------------------
    // Constructeurs
    //----------------------------
    public GlasspaneEffects(Context context) {
        super(context);
        // The glasspane starts GONE, so the first animated show takes the fade-in branch.
        setVisibility(GONE);
    }

    //----------------------------
    // Callbacks Animation
    //----------------------------
    /**
     * Appelée au début et à la fin de l'apparition du glasspane.
     * @param started true au début de l'animation, false à la fin
     */
    public void dispatchFadeIn(boolean started) {}

    /**
     * Appelé au début et à la fin de la disparition du glasspane.
     * @param started true au début de l'animation, false à la fin
     */
    public void dispatchFadeOut(boolean started) {
        if (!started) {
            // When the fade-out ends, zero insets are passed to the reader.
            dispatchApplyReaderInsets(0, 0, 0, 0);
        }
    }

    /**
     * Notifie la fin de l'animation d'apparition ou de disparition.
     * @param animation l'animation à laquelle faire callback.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The animation is matched by identity against the two animations built in onBarsReady.
        if (animation == _fadeIn) {
            dispatchFadeIn(false);
        }
        else if (animation == _fadeOut) {
            // suite à la disparition du glasspane, on le masque et le désactive
            setVisibility(GONE);
            // The view is disabled once hidden, and onAnimationStart enables it again on the next
            // fade-in.
            setEnabled(false);
            dispatchFadeOut(false);
        }
    }

    /**
     * Cette méthode ne sert pas dans le cadre de Reader.
     * @param animation la source de l'animation
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Notifie le début de l'animation ; à l'apparition, le Glasspane est rendu visible et activé.
     * @param animation la source de l'animation
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == _fadeIn) {
            dispatchFadeIn(true);

            // The view is made visible and enabled at the start so that the fade-in is drawn. The
            // bars are notified just before this, while the view may still be GONE.
            setVisibility(VISIBLE);
            setEnabled(true);
        }
        else if (animation == _fadeOut) {
            dispatchFadeOut(true);
        }
    }

    /**
     * Cette méthode crée les animations d'apparition et de disparition une fois les barres construites.
     */
    protected void onBarsReady() {
        // mise en place de l'animation d'apparition
        _fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // Both fades last FADE_TIME_MS, which is 250 ms.
        _fadeIn.setDuration(FADE_TIME_MS);
        _fadeIn.setAnimationListener(this);

        // mise en place de l'animation de disparition
        _fadeOut = new AlphaAnimation(1.0f, 0.0f);
        _fadeOut.setDuration(FADE_TIME_MS);
        _fadeOut.setAnimationListener(this);
    }


    //----------------------------
    // Méthodes intéressantes
    //----------------------------
    /**
     * Cette méthode permet de changer la visibilité si besoin du Glasspane avec une animation.
     */
    public void setVisibilityWithAnimation(boolean visible) {
        // animation visible :
        if (visible && getVisibility() == View.GONE) {
            // Any running animation is cleared before the new one starts.
            clearAnimation();
            startAnimation(_fadeIn);
        }
        // animation invisible :
        else if (!visible && getVisibility() == View.VISIBLE) {
            clearAnimation();
            startAnimation(_fadeOut);
        }

    }

    /**
     * Cette méthode permet de basculer la visibilité si besoin du Glasspane en lançant l'animation correspondant.
     */
    public void toggleVisibilityWithAnimation() {
        // animation visible :
        if (getVisibility() == View.GONE) {
            // An INVISIBLE view matches neither branch, so toggling does nothing in that state.
            setVisibilityWithAnimation(true);
        }
        // animation invisible :
        else if (getVisibility() == View.VISIBLE) {
            setVisibilityWithAnimation(false);
        }

    }
}
