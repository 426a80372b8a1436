/*
 * Builds and shows AlertDialogs that share one look. muestraDialogoGlass creates the dialog from a
 * builder, gives its window a rounded background and shows it. It then caps the width on large
 * screens, walks the whole decor view tree to apply the Montserrat font and white or accent
 * colours, and restyles the positive and negative buttons. The purchase notice, the news panel and
 * the rename prompt only fill a builder and pass it to muestraDialogoGlass. They therefore also
 * return null when the activity is finishing or show() throws. The styling runs after show() so
 * that it reaches the dialog's views and buttons.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import brirora.guitar.solo.hd.R;

public class DialogoGlass {

    // Helper function para estilizar recursivamente
    private static void styleViews(View v, Typeface tf) {
        // The accent colour is looked up again on every recursive call, so once for each view
        // visited, ViewGroups included.
        int accentColor = ContextCompat.getColor(v.getContext(), R.color.color_accent);

        // A ViewGroup itself gets no styling, only its descendants. CompoundButton and EditText
        // are TextView subclasses, so they must be tested before the last TextView branch or they
        // would get only the font and text colour. The last branch skips Buttons because the
        // dialog buttons are styled separately by styleButton.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                styleViews(vg.getChildAt(i), tf);
            }
        } else if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            cb.setTypeface(tf);
            cb.setTextColor(Color.WHITE);
            // El botón usa el color de acento tanto marcado como sin marcar
            ColorStateList checkboxTint = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                    new int[]{accentColor, accentColor}
            );
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(cb, checkboxTint);
        } else if (v instanceof SeekBar) {
            SeekBar sb = (SeekBar) v;
            // Nos aseguramos de que la barra y el pomo utilicen el color de acento
            if (sb.getProgressDrawable() != null) {
                // SRC_IN replaces the drawable's colours with the accent and keeps its alpha, so
                // the track and thumb keep their shapes.
                sb.getProgressDrawable().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            if (sb.getThumb() != null) {
                sb.getThumb().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } else if (v instanceof android.widget.EditText) {
            android.widget.EditText et = (android.widget.EditText) v;
            et.setTypeface(tf);
            et.setTextColor(Color.WHITE);
            // Tinting the background colours the EditText underline with the accent.
            ViewCompat.setBackgroundTintList(et, ColorStateList.valueOf(accentColor));
        } else if (v instanceof TextView && !(v instanceof Button)) {
            TextView tv = (TextView) v;
            tv.setTypeface(tf);
            tv.setTextColor(Color.WHITE);
        }
    }

    // Convertidor auxiliar de dp a px
    private static int dpToPx(Context context, int dp) {
        // For example, 20 dp on a screen with density 2.75 gives Math.round(55.0) = 55 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Aplicador de estilo homogéneo para los botones independientemente de su posición en el layout
    private static void styleButton(Context context, Button btn, Typeface tf, boolean redondo) {
        btn.setTypeface(tf);
        btn.setTextColor(ContextCompat.getColor(context, R.color.color_accent));
        btn.setAllCaps(false);
        if (redondo) {
            btn.setBackgroundResource(R.drawable.silueta_boton_redondeado);
        }
        // Padding is 20 dp on the sides and 8 dp top and bottom. The zeroed minimums below let the
        // button shrink to its text. TextView's setMinHeight/setMinWidth and View's
        // setMinimumHeight/setMinimumWidth keep separate minimums, so both pairs are cleared.
        btn.setPadding(dpToPx(context, 20), dpToPx(context, 8), dpToPx(context, 20), dpToPx(context, 8));
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        android.view.ViewGroup.LayoutParams lp = btn.getLayoutParams();
        // Width, height and margins change only when the button sits in a LinearLayout. The 15
        // margins are raw pixels, not dp.
        if (lp instanceof android.widget.LinearLayout.LayoutParams) {
            android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) lp;
            llp.width = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.setMargins(15, 0, 15, 0);
            btn.setLayoutParams(llp);
        }
    }

    // Encapsula cualquier contenido en una vista de desplazamiento (ScrollView) estilizada para su integración en diálogos
    public static ScrollView desplazableGlass(Context context, View content) {
        // The four-argument constructor applies the DesplazableGlass style as its default style
        // resource. A ScrollView takes a single child, and addView throws if content already has a
        // parent.
        ScrollView scrollView = new ScrollView(context, null, 0, R.style.DesplazableGlass);
        scrollView.addView(content);
        
        return scrollView;
    }


    /**
     * En tablets (ancho mínimo de 600dp o más) limita el ancho del diálogo
     * a 560dp, sin pasar del 90% del ancho de la pantalla.
     */
    public static void limitaAnchoEnTablet(AlertDialog d) {
        // Returns silently without a dialog or window, and on screens whose smallest width is
        // under 600 dp.
        if (d == null || d.getWindow() == null) return;
        android.content.res.Resources res = d.getContext().getResources();
        if (res.getConfiguration().smallestScreenWidthDp < 600) return; // no es tablet

        android.util.DisplayMetrics dm = res.getDisplayMetrics();
        // 560dp, pero nunca más que el 90% de la pantalla
        int ancho = Math.min(Math.round(560 * dm.density), Math.round(dm.widthPixels * 0.90f));
        d.getWindow().setLayout(ancho, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /** Aviso cuando una compra no obtiene respuesta. */
    public static void muestraAvisoCompraSinRespuesta(android.app.Activity act) {
        // Nothing is shown for a finishing or destroyed activity.
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(brirora.lib.iap.R.string.iap_compra_sin_respuesta);
        // A null listener means OK only dismisses the notice.
        builder.setPositiveButton(R.string.ok, null);
        muestraDialogoGlass(builder);
    }

    /**
     * Wraps mLayout in a scroll view so long content scrolls inside the dialog. Returns null when
     * muestraDialogoGlass does not show it, and mLayout must not already have a parent.
     */
    public static AlertDialog muestraCartelNovedades(Activity act, View mLayout) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
        alertDialogBuilder.setView(desplazableGlass(act, mLayout));
        alertDialogBuilder.setPositiveButton(R.string.ok, null);

        return muestraDialogoGlass(alertDialogBuilder);
    }


    // Aplicador principal de estilos para los diálogos genéricos
    public static AlertDialog muestraDialogoGlass(AlertDialog.Builder alertDialogBuilder) {
        Context ctx = alertDialogBuilder.getContext();

        // The finishing check applies only when the builder's context is itself an Activity.
        if ((ctx instanceof Activity) && ((Activity)ctx).isFinishing()) return null;
        AlertDialog dialog = alertDialogBuilder.create();

        // Fondo redondeado personalizado
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sidebar_glass_todo_redondeado);
        }

        try {
            // If show() throws, the exception is swallowed and the caller gets null instead of a
            // dialog.
            dialog.show();
        } catch (Exception e) {
            return null;
        }

        // The width limit runs after show(), once the dialog's window is in use.
        limitaAnchoEnTablet(dialog);

        Typeface montserrat = null;
        try {
            // If the font cannot be loaded, montserrat stays null and every setTypeface below
            // receives null.
            montserrat = androidx.core.content.res.ResourcesCompat.getFont(dialog.getContext(), R.font.montserrat_medium);
        } catch (Exception ignored) {
        }

        // The decor view is the root of the dialog window, so the walk reaches the title, message,
        // custom view and button bar.
        View dialogView = dialog.getWindow().getDecorView();

        // Márgenes del título
        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null) {
            if (title.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) title.getLayoutParams();
                // The margins of 10 above and 25 below the title are raw pixels.
                lp.setMargins(0, 10, 0, 25);
                title.setLayoutParams(lp);
            }
        }

        // Estilizar el contenido recursivamente
        styleViews(dialogView, montserrat);

        // Aplicar estilizado de forma común mediante el helper
        Button aceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE); // Positivo (redondeado)
        Button cancelar = dialog.getButton(AlertDialog.BUTTON_NEGATIVE); // Negativo (sin redondear)

        // Mejoras en el botón positivo
        if (aceptar != null) {
            // The positive button's parent is taken as the button bar. Turning off clipping keeps
            // its children from being cut at the bar's edges, and the padding is set to 20 px on
            // top and 60 px at the bottom.
            View buttonPanel = (View) aceptar.getParent();
            if (buttonPanel != null) {
                // Dar más espacio (padding) a la barra e indicar que no corte los hijos
                if (buttonPanel instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) buttonPanel).setClipChildren(false);
                    ((android.view.ViewGroup) buttonPanel).setClipToPadding(false);
                }
                buttonPanel.setPadding(buttonPanel.getPaddingLeft(), 20, buttonPanel.getPaddingRight(), 60);
            }

            // Estilo de botón redondeado
            styleButton(dialog.getContext(), aceptar, montserrat, true);
        }

        // Estilo de botón cancelar (sin redondear)
        if (cancelar != null) {
            // The negative button gets the same font, accent text, padding and sizing, but keeps
            // its default background.
            styleButton(dialog.getContext(), cancelar, montserrat, false);
        }

        // The returned dialog is already showing.
        return dialog;
    }

    /**
     * Callback that receives the text typed in the rename dialog.
     */
    public interface AlRenombrar {
        void renombra(String nombreNuevo);
    }

    /**
     * The prompt shows the current name in a centred EditText, and OK passes the typed text to
     * cuando. Returns null when the dialog is not shown.
     */
    public static AlertDialog muestraRenombrar(Activity act, String nombreActual, AlRenombrar cuando) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.rename);
        builder.setMessage(R.string.typenewname);

        android.widget.EditText input = new android.widget.EditText(act);
        input.setText(nombreActual);
        // With the text selected on focus, typing replaces the whole current name.
        input.setSelectAllOnFocus(true);
        input.setGravity(Gravity.CENTER);

        // Contenedor con margen alrededor del campo
        android.widget.FrameLayout cuerpo = new android.widget.FrameLayout(act);
        // A 24 dp side margin and a 4 dp top margin for the field, made as padding on the
        // container.
        int margen = dpToPx(act, 24);
        cuerpo.setPadding(margen, dpToPx(act, 4), margen, 0);
        cuerpo.addView(input, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(cuerpo);

        // The text is passed as typed, with no trimming or checks, so it can be empty or the same
        // as the old name. Cancel only dismisses.
        builder.setPositiveButton(R.string.ok, (d, w) -> cuando.renombra(input.getText().toString()));
        builder.setNegativeButton(R.string.cancelButtonText, null);

        // The EditText inside cuerpo gets the font, white text and accent underline from the
        // styleViews walk.
        return muestraDialogoGlass(builder);
    }
}
