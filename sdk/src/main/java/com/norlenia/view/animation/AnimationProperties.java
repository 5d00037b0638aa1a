/*
 * Builds the animation a banner enters with: a fade from transparent, or a slide from one banner
 * height above or below into place.
 */
package com.norlenia.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationProperties {
    private static final long DURATION = 500L;

    /**
     * The animations that a banner can enter with.
     */
    public enum AnimType {
        FADE_IN, FROM_TOP, FROM_BOTTOM;

        public Animation createAnimation() {
            Animation animation;
            // Slides start at -1 times the view's own height for FROM_TOP (above) and +1 for
            // FROM_BOTTOM (below), ending at 0.
            if (this == FADE_IN)
                animation = new AlphaAnimation(0f, 1f);
            else
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, this == FROM_TOP ? -1f : 1f, Animation.RELATIVE_TO_SELF, 0f);
            // All three types last DURATION, 500 ms.
            animation.setDuration(DURATION);
            return animation;
        }
    }
}
