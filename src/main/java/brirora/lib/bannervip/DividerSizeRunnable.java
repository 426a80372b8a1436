/*
 * Runs once after layout in landscape and lines up the two halves of the screen.
 * GlobalLayoutListener posts it with the shared text size as textScale. It compares the screen
 * bottoms of the benefits block and the primary button. It then moves the purchase container:
 * centred against the benefits in subscription mode, or pushed down otherwise. Next it stretches
 * the divider frame to the lower of the two bottoms. If the frame is empty, it also builds the
 * divider line in code.
 */
package brirora.lib.bannervip;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class DividerSizeRunnable implements Runnable {
    /**
     * Gives access to the activity's views and to the subscription flag chosen in onCreate.
     */
    private final GlobalLayoutListener listener;
    private final LinearLayout benefitsLayout;
    private final FrameLayout frameLayout;
    /**
     * Text size in pixels from GlobalLayoutListener; it is used as extra divider height and to
     * derive the line's margins.
     */
    private final float textScale;
    DividerSizeRunnable(GlobalLayoutListener layout, LinearLayout contenedorBeneficios, FrameLayout frame, float textSz) {
        this.listener = layout;
        this.benefitsLayout = contenedorBeneficios;
        this.frameLayout = frame;
        this.textScale = textSz;
    }

    @Override
	public void run() {
        // getLocationOnScreen fills [x, y], so index 1 plus the height gives the bottom edge in
        // screen pixels.
        int[] contenedorBeneficiosPos = new int[2];
        benefitsLayout.getLocationOnScreen(contenedorBeneficiosPos);
        int posYBottomContenedorBeneficios = contenedorBeneficiosPos[1]+benefitsLayout.getHeight();
        int[] botonBecomePos = new int[2];
        listener.activity.primaryButton.getLocationOnScreen(botonBecomePos);
        int posYBottomBotonBecome = botonBecomePos[1]+listener.activity.primaryButton.getHeight();
        // The divider must reach whichever block ends lower.
        int posYBottomMax = Math.max(posYBottomContenedorBeneficios,posYBottomBotonBecome);
        // Ajustar la posición vertical del bloque de compra respecto a los beneficios.
        if(listener.subscription) {
            FrameLayout contenedorBecome = listener.activity.findViewById(R.id.contenedorBecome);
            // In subscription mode the buying block is centred between the top and bottom of the
            // benefits, whatever the button's position.
            listener.activity.centerVertically(contenedorBecome, contenedorBeneficiosPos[1], posYBottomContenedorBeneficios);
        }
        else {
            // The block only moves down, never up: e.g. benefits bottom 900 and button bottom 700
            // give a top margin of (900 - 700) / 2 = 100 px.
            if (posYBottomContenedorBeneficios > posYBottomBotonBecome) {
                FrameLayout contenedorBecome = listener.activity.findViewById(R.id.contenedorBecome);
                LinearLayout.LayoutParams parBecome = (LinearLayout.LayoutParams)contenedorBecome.getLayoutParams();
                int margenSuperiorBecome = (int)(((float) (posYBottomContenedorBeneficios - posYBottomBotonBecome))/2.0f);
                parBecome.setMargins(0,margenSuperiorBecome,0,0);
                contenedorBecome.setLayoutParams(parBecome);
            }
        }
        // El separador llega hasta el más bajo de los dos bloques.
        int[] contenedorSeparadorVerticalPos = new int[2];
        frameLayout.getLocationOnScreen(contenedorSeparadorVerticalPos);
        // Height is measured from the frame's own top: e.g. max bottom 900, frame top 300 and
        // textScale 24 give 900 - 300 + 24 = 624 px.
        int tamanioAdaptado = posYBottomMax - contenedorSeparadorVerticalPos[1] + (int)textScale;
        ViewGroup.LayoutParams parSeparadorVertical = frameLayout.getLayoutParams();
        parSeparadorVertical.height = tamanioAdaptado;
        frameLayout.setLayoutParams(parSeparadorVertical);

        //Si la línea vertical no existe, se creará por código.
        if(frameLayout.getChildCount()==0) {
            View lineaSeparadora = new View(listener.activity);
			lineaSeparadora.setBackgroundColor(Color.parseColor("#25FFFFFF"));
			// Línea de 2 dp de ancho.
			int lineaWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, listener.activity.getResources().getDisplayMetrics());
            FrameLayout.LayoutParams parSeparador = new FrameLayout.LayoutParams(lineaWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            parSeparador.gravity = Gravity.CENTER_HORIZONTAL;
            // Both margins are three quarters of the text size, e.g. 24 px gives 18 px, so the
            // line stops short of the frame's ends.
            parSeparador.topMargin = (int)(textScale*0.75f);
            parSeparador.bottomMargin = (int)(textScale*0.75f);
            lineaSeparadora.setLayoutParams(parSeparador);
            frameLayout.addView(lineaSeparadora);
        }
    }
}
