/*
 * Builds and lays out the extended pedalboard views for the EfectosBassFx pedals, and turns
 * touches on them into effect changes. construye creates one pedal's view tree and records its
 * views in per-pedal arrays indexed by pedal id. situa then sizes and places those views from
 * coordinates in the 518x916 base image, and sincronizaInterruptores copies the stored on/off
 * states and knob values back into them. Switch clicks and knob drags save the new state through
 * EfectosBassFx into the SharedPreferences, notify the Anfitrion, and hand the audio change to the
 * host as a Runnable.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import brirora.guitar.solo.hd.R;

import utilidades.ConstantesYBancos;

/**
 * Pedalera ampliada de cinco pedales.
 *
 * No lleva imagen propia: reutiliza los dibujos de pedales y mandos de EfectosBassFx
 * (DIBUJO_PEDAL / DIBUJO_KNOB / MANDOS_DE).
 */
public class PedaleraExtra implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Pixel size of the pedal drawing; every offset and size passed to enPedalera is measured
     * against it, and the switch and knob positions below are given in these pixels.
     */
    public static final float ANCHO_BASE = 518.0f;
    public static final float ALTO_BASE = 916.0f;

    // Posiciones de los mandos sobre los pedales de 518x916 px: cuatro mandos, o cinco en la version alternativa.
    private static final float[] knobOffsetsX = { 20.0f, 270.0f, 20.0f, 270.0f };
    private static final float[] knobOffsetsY = { 70.0f, 70.0f, 420.0f, 420.0f };
    /**
     * Pedals with five knobs use these tables instead of the four-entry ones; knobOffsetXFor and
     * knobOffsetYFor choose by MANDOS_DE, and entry k of each table belongs to knob k.
     */
    private static final float[] knobOffsetsXAlt = { 30.0f, 288.0f, 159.0f, 30.0f, 288.0f };
    private static final float[] knobOffsetsYAlt = { 14.0f, 14.0f, 258.0f, 502.0f, 502.0f };

    // Interfaz que implementa la Activity.
    public interface Anfitrion
    {
        /**
         * Checked first in onClick and onTouch; while it returns false, clicks and touches change
         * nothing and onTouch returns false.
         */
        boolean listoParaTocar();
        void tocoEfectos();
        /**
         * Receives the Runnables that call activa, desactiva and ponParametros on EfectosBassFx,
         * so those calls run wherever the host executes them; the views and preferences are
         * updated before the task is handed over.
         */
        void ejecutaEnAudio(Runnable tarea);
    }

    private final Activity actividad;
    private final Anfitrion host;
    private final EfectosBassFx efectos;
    private final SharedPreferences prefs;

    /**
     * Per-pedal view references indexed by pedal id and filled only by construye; a slot stays
     * null for any pedal never built, and situa and sincronizaInterruptores skip such pedals.
     */
    private final LinearLayout[] pedalLayouts = new LinearLayout[EfectosBassFx.TOTAL];
    private final FrameLayout[] pedalFrames = new FrameLayout[EfectosBassFx.TOTAL];
    private final RelativeLayout[] pedalBodies = new RelativeLayout[EfectosBassFx.TOTAL];
    private final ImageView[] pedalImages = new ImageView[EfectosBassFx.TOTAL];
    private final ImageView[] ledImages = new ImageView[EfectosBassFx.TOTAL];
    private final ToggleButton[] switches = new ToggleButton[EfectosBassFx.TOTAL];
    /**
     * Knob slots past MANDOS_DE[id] stay null; every knob loop in this class stops at MANDOS_DE,
     * so it never reaches them.
     */
    private final ImageView[][] knobViews = new ImageView[EfectosBassFx.TOTAL][EfectosBassFx.MAX_MANDOS];

    public PedaleraExtra(Activity activity, Anfitrion anfitrion, EfectosBassFx efx, SharedPreferences preferencias)
    {
        actividad = activity;
        host = anfitrion;
        efectos = efx;
        prefs = preferencias;
    }

    // Pedal con su interruptor, sus mandos y su led.
    public LinearLayout construye(int id)
    {
        LinearLayout pedal = new LinearLayout(actividad);
        pedal.setOrientation(LinearLayout.VERTICAL);
        pedal.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

        FrameLayout frame = new FrameLayout(actividad);
        // Height 0 with weight 0 gives this frame no space in the vertical pedal; the holder, the
        // only weighted child, takes the remaining height.
        frame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f));

        ToggleButton onOff = new ToggleButton(actividad);
        onOff.setTextOff("");
        onOff.setTextOn("");
        onOff.setText("");
        onOff.setBackgroundResource(R.drawable.selector_activar_efectos);
        onOff.setOnClickListener(this);

        LinearLayout holder = new LinearLayout(actividad);
        holder.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 9.0f));

        RelativeLayout body = new RelativeLayout(actividad);
        ImageView bodyImage = new ImageView(actividad);
        bodyImage.setImageResource(EfectosBassFx.DIBUJO_PEDAL[id]);
        // The image is added first and the switch, knobs and led after it, so in the
        // RelativeLayout each later child is drawn over the pedal image.
        body.addView(bodyImage);
        body.addView(onOff);

        for (int k = 0; k < EfectosBassFx.MANDOS_DE[id]; k++)
        {
            ImageView iv = new ImageView(actividad);
            iv.setImageResource(EfectosBassFx.DIBUJO_KNOB[id]);
            iv.setOnTouchListener(this);
            body.addView(iv);
            // Recorded so that onTouch can tell which pedal and knob a touched view belongs to by
            // comparing references.
            knobViews[id][k] = iv;
        }

        ImageView led = creaLed(actividad, body);

        holder.addView(body);
        pedal.addView(frame);
        pedal.addView(holder);

        // The arrays are filled here only, so positioning and syncing act only on pedals built by
        // this method.
        pedalLayouts[id] = pedal;
        pedalFrames[id] = frame;
        pedalBodies[id] = body;
        pedalImages[id] = bodyImage;
        ledImages[id] = led;
        switches[id] = onOff;
        return pedal;
    }

    // Toca el interruptor de un pedal: enciende o apaga su efecto y guarda el estado.
    @Override
    public void onClick(View v)
    {
        if (!host.listoParaTocar()) return;

        for (int pedal = 0; pedal < EfectosBassFx.TOTAL; pedal++)
        {
            if (v == switches[pedal])
            {
                // The new state is the opposite of what EfectosBassFx reports, not of the
                // ToggleButton's checked state; sincronizaInterruptores later sets the button from
                // the same source.
                final boolean activo = !efectos.estaActivo(pedal);
                efectos.guardaActivo(prefs, pedal, activo);
                host.tocoEfectos();
                enciendeLed(ledImages[pedal], activo);
                // Copied to a final local so that the anonymous Runnable can capture it; the loop
                // variable itself changes.
                final int indice = pedal;
                host.ejecutaEnAudio(new Runnable()
                {
                    public void run()
                    {
                        if (activo) efectos.activa(indice);
                        else efectos.desactiva(indice);
                    }
                });
                return;
            }
        }
    }

    // Tocar y girar un mando: gira el dibujo y manda el valor al audio.
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (!host.listoParaTocar()) return false;

        // Searches every built knob for the touched view; if no knob matches, false is returned
        // and the touch is not consumed.
        for (int pedal = 0; pedal < EfectosBassFx.TOTAL; pedal++)
            for (int mando = 0; mando < EfectosBassFx.MANDOS_DE[pedal]; mando++)
                if (view == knobViews[pedal][mando])
                    return onKnobTouch(pedal, mando, view, event);
        return false;
    }

    private boolean onKnobTouch(int pedal, int mando, View view, MotionEvent event)
    {
        int[] loc = new int[2];
        pedalBodies[pedal].getLocationOnScreen(loc);
        // Subtracting the body's screen origin and the knob's position within the body gives the
        // touch point inside the knob as a fraction of its size, inverted so that 1 is the left or
        // top edge.
        float x = 1 - (event.getRawX() - view.getX() - loc[0]) / view.getWidth();
        float y = 1 - (event.getRawY() - view.getY() - loc[1]) / view.getHeight();
        // El arco del mando empieza a -140 grados y abarca 280.
        float rotation = ConstantesYBancos.pegaATopes(angleDegrees(x, y) - -140.0f, 280.0f);
        // Only a rotation within 0..280 is applied; otherwise the view, the saved value and the
        // audio stay unchanged, but the event may still be consumed below.
        if (rotation >= 0.0f && rotation <= 280.0f)
        {
            view.setRotation(rotation);
            // Saved as a fraction from 0 to 1; sincronizaInterruptores and situa multiply it back
            // by 280 to restore the drawing.
            efectos.guardaValor(prefs, pedal, mando, rotation / 280.0f);
            host.tocoEfectos();
            // Los parametros se aplican en el hilo de audio.
            host.ejecutaEnAudio(new Runnable()
            {
                public void run()
                {
                    efectos.ponParametros(pedal);
                }
            });
        }
        int action = event.getAction();
        // Down, move and pointer-up are consumed so the knob keeps receiving the drag; any other
        // action, such as up or cancel, returns false.
        return (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
    }

    // Angulo de giro en grados respecto al centro de la vista.
    private static float angleDegrees(float x, float y)
    {
        // Uses atan2 of the offsets from the centre (0.5, 0.5), negated and in degrees, so a point
        // straight along +y from the centre gives 0.
        return (float) (-Math.toDegrees(Math.atan2((x - 0.5f), (y - 0.5f))));
    }

    public void sincronizaInterruptores()
    {
        for (int pedal = 0; pedal < EfectosBassFx.TOTAL; pedal++)
        {
            // Skips pedals that construye has not built.
            if (switches[pedal] == null) continue;
            boolean activo = efectos.estaActivo(pedal);
            switches[pedal].setChecked(activo);
            enciendeLed(ledImages[pedal], activo);
            for (int mando = 0; mando < EfectosBassFx.MANDOS_DE[pedal]; mando++)
                knobViews[pedal][mando].setRotation(efectos.valor(pedal, mando) * 280.0f);
        }
    }

    public void situa(float anchoMostrado, float altoMostrado, int margenHorizontal, float escala,
                      int topeAncho, int maxAlto)
    {
        // Uses altoPanel 0, which makes imagenTop zero or negative and therefore 0, so the image
        // sits at the top of the body.
        situa(anchoMostrado, altoMostrado, margenHorizontal, escala, topeAncho, maxAlto, 0);
    }

    public void situa(float anchoMostrado, float altoMostrado, int margenHorizontal, float escala,
                      int topeAncho, int maxAlto, int altoPanel)
    {
        for (int pedal = 0; pedal < EfectosBassFx.TOTAL; pedal++)
        {
            if (pedalLayouts[pedal] == null) continue;

            // La imagen se centra verticalmente sobre el alto del panel (altoPanel); el interruptor y los
            // mandos se desplazan con ella.
            float altoH = altoMostrado * escala;
            // Example: altoMostrado 916, escala 0.5 and altoPanel 600 give altoH 458 and imagenTop
            // 71; a panel shorter than the image would give a negative top, so it is raised to 0.
            int imagenTop = (int) ((altoPanel - altoH) / 2.0f);
            if (imagenTop < 0) imagenTop = 0;

            // The switch rectangle, in base-image pixels, is shifted down by imagenTop like the
            // knobs, so both stay aligned with the image.
            switches[pedal].setLayoutParams(
                    enPedalera(316.0f, 785.0f, 174.0f, 106.0f,
                            anchoMostrado, altoMostrado, margenHorizontal, escala, imagenTop));

            // La imagen llena su celda, y los mandos se superponen a su imagen.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(anchoMostrado * escala), (int) altoH);
            params.setMargins(margenHorizontal, imagenTop, 0, 0);
            pedalImages[pedal].setLayoutParams(params);

            for (int mando = 0; mando < EfectosBassFx.MANDOS_DE[pedal]; mando++)
            {
                knobViews[pedal][mando].setLayoutParams(
                        enPedalera(knobOffsetXFor(pedal, mando), knobOffsetYFor(pedal, mando),
                                knobSize(pedal), knobSize(pedal), anchoMostrado, altoMostrado,
                                margenHorizontal, escala, imagenTop));
                // The rotation is reapplied from the saved value on every layout pass.
                knobViews[pedal][mando].setRotation(efectos.valor(pedal, mando) * 280.0f);
            }

            situaLed(ledImages[pedal], anchoMostrado, altoMostrado, margenHorizontal, escala);
        }
    }

    // ---------- Situar sobre una imagen de pedal de ANCHO_BASE x ALTO_BASE ----------

    public static RelativeLayout.LayoutParams enPedalera(float descentraX, float descentraY,
                                                         float ancho, float alto,
                                                         float anchoMostrado, float altoMostrado,
                                                         int margenHorizontal, float escala)
    {
        // Delegates with margenVertical 0.
        return enPedalera(descentraX, descentraY, ancho, alto, anchoMostrado, altoMostrado,
                margenHorizontal, escala, 0);
    }

    // Igual que el anterior, pero con un desplazamiento vertical adicional.
    public static RelativeLayout.LayoutParams enPedalera(float descentraX, float descentraY,
                                                         float ancho, float alto,
                                                         float anchoMostrado, float altoMostrado,
                                                         int margenHorizontal, float escala,
                                                         int margenVertical)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each base-pixel value scales as value / base * shown size * escala. A 228-pixel knob at
        // x 270, with anchoMostrado 518 and escala 0.5, gets width 114 and left margin
        // margenHorizontal + 135; the int casts drop fractions.
        params.width = (int)(ancho / ANCHO_BASE * anchoMostrado * escala);
        params.height = (int)(alto / ALTO_BASE * altoMostrado * escala);
        params.setMargins(margenHorizontal + (int)(descentraX / ANCHO_BASE * anchoMostrado * escala),
                margenVertical + (int)(descentraY / ALTO_BASE * altoMostrado * escala), 0, 0);
        return params;
    }

    // Led del pedal, oculto hasta que el interruptor esta activo.
    public static ImageView creaLed(Activity actividad, RelativeLayout body)
    {
        ImageView view = new ImageView(actividad);
        // The led starts invisible and only enciendeLed shows it; because it is added after the
        // other children, it is drawn over them.
        view.setImageResource(R.drawable.led_pedal_on);
        view.setVisibility(View.INVISIBLE);
        body.addView(view);
        return view;
    }

    public static void situaLed(ImageView ledView, float anchoMostrado, float altoMostrado,
                                int margenHorizontal, float escala)
    {
        // El led queda con tamaño cero y no se ve.
        ledView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
    }

    public static void enciendeLed(ImageView led, boolean encender)
    {
        // A null led, as for a pedal that was never built, is ignored.
        if (led == null) return;
        led.setVisibility(encender ? View.VISIBLE : View.INVISIBLE);
    }

    private static float knobSize(int pedal)
    {
        // Five-knob pedals get 200-pixel knobs; any other count gets 228 and the four-position
        // tables.
        return EfectosBassFx.MANDOS_DE[pedal] == 5 ? 200.0f : 228.0f;
    }

    private static float knobOffsetXFor(int pedal, int knob)
    {
        return EfectosBassFx.MANDOS_DE[pedal] == 5 ? knobOffsetsXAlt[knob] : knobOffsetsX[knob];
    }

    private static float knobOffsetYFor(int pedal, int knob)
    {
        return EfectosBassFx.MANDOS_DE[pedal] == 5 ? knobOffsetsYAlt[knob] : knobOffsetsY[knob];
    }
}
