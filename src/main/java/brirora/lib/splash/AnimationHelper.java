package brirora.lib.splash;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the splash (the app's icon and name on a dark screen) inside a container. */
public final class AnimationHelper {

    private static final int COLOR_FONDO = 0xFF101018;

    private AnimationHelper() {
    }

    /** Adds the splash, covering the whole container, and returns its controller (shown). */
    public static MyAnimationController inflateAndCreateController(Activity actividad, FrameLayout contenedor) {
        float d = actividad.getResources().getDisplayMetrics().density;
        LinearLayout splash = new LinearLayout(actividad);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(COLOR_FONDO);
        // The splash takes the touches meant for the screen below while it is up.
        splash.setClickable(true);

        Drawable icono = actividad.getApplicationInfo().loadIcon(actividad.getPackageManager());
        ImageView imagen = new ImageView(actividad);
        imagen.setImageDrawable(icono);
        int lado = (int) (96 * d);
        splash.addView(imagen, new LinearLayout.LayoutParams(lado, lado));

        TextView nombre = new TextView(actividad);
        nombre.setText(actividad.getApplicationInfo().loadLabel(actividad.getPackageManager()));
        nombre.setTextColor(Color.WHITE);
        nombre.setTextSize(26);
        nombre.setGravity(Gravity.CENTER);
        nombre.setPadding(0, (int) (16 * d), 0, 0);
        splash.addView(nombre);

        contenedor.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return new MyAnimationController(splash);
    }
}
