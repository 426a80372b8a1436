package brirora.lib.splash;

import android.view.View;

/** Shows or hides the splash, fading it over the given time. */
public class MyAnimationController {

    private final View splash;

    MyAnimationController(View splash) {
        this.splash = splash;
    }

    /**
     * Shows (fading in) or hides (fading out, then GONE) the splash over {@code ms} milliseconds;
     * 0 ms changes it at once.
     */
    public void setVisible(boolean visible, int ms) {
        splash.animate().cancel();
        if (visible) {
            splash.setVisibility(View.VISIBLE);
            if (ms <= 0) {
                splash.setAlpha(1f);
            } else {
                splash.animate().alpha(1f).setDuration(ms);
            }
        } else if (ms <= 0) {
            splash.setVisibility(View.GONE);
        } else {
            splash.animate().alpha(0f).setDuration(ms).withEndAction(() -> splash.setVisibility(View.GONE));
        }
    }

    /** The splash's visibility: View.VISIBLE (0) until it has finished hiding. */
    public int isVisible() {
        return splash.getVisibility();
    }
}
