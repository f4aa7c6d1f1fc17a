/*
 * Plays a short settle-in effect: the view jumps to 75% opacity and 96% scale, then eases back to
 * full over 180 ms.
 */
package io.github.jalvelio.prismlock;

import android.view.View;
import android.view.animation.PathInterpolator;

final class UiMotion {
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f);

    private UiMotion() {
    }

    static void settle(View view) {
        // Cancelling first keeps a running animation from overwriting the reset values.
        view.animate().cancel();
        view.setAlpha(0.75f);
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(180)
                .setInterpolator(EASE)
                .start();
    }
}
