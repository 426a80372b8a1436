// Stand-in for the maker's ad library (brirora.lib.anuncios): a banner controller that never has
// an ad, so its container stays empty. The slot height is still computed so the layout keeps it.
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.widget.FrameLayout;

public final class ControladorBanner {

    private static final int ALTURA_BANNER_DP = 50;

    /** Height in px of the standard banner slot, whether or not the user is premium. */
    public int alturaPxIgnorandoPremium(Activity act) {
        return Math.round(ALTURA_BANNER_DP * act.getResources().getDisplayMetrics().density);
    }

    /** No ad to load: nothing is added to the container. */
    public void attach(FrameLayout contenedor, Activity act) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
