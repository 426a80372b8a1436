/*
 * Builds and shows a chord-picker dialog with a 12-cell root-note grid and a chord-type grid on
 * the left and a fret diagram on the right, all driven by a one-element array that holds the
 * current chord. Each cell click replaces that chord, reruns one shared refresh runnable that
 * re-highlights cells, relabels the type cells for the current root and redraws the diagram, then
 * reports the new frets to the editor listener. The positive button hands the chord to the confirm
 * listener, and any dismissal notifies the editor listener. The diagram view draws the last fret
 * array it received inside a 4- or 5-fret window around the fretted notes.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import brirora.lib.social.R;

abstract class ChordEditorDialog {

    /**
     * Returns whatever DialogoGlass.muestraDialogoGlass returns, which may be null, and the
     * dismiss listener and final refresh are only applied when it is not. editorListener may be
     * null because every call is guarded, but confirmListener is called unguarded when OK is
     * pressed.
     */
    static AlertDialog showChordEditorDialog(final Activity activity, final int buttonIndex,
                                             final ChordConfirmListener confirmListener, final ChordEditorListener editorListener) {
        MisAcordes.Acorde[] botones = MisAcordes.get(activity).botones();
        // A one-element array lets the click lambdas replace the chord while the captured variable
        // stays effectively final. An index outside the saved buttons, such as -1, falls back to
        // root 0 with type MAYOR.
        final MisAcordes.Acorde[] chord = {
                (buttonIndex >= 0 && buttonIndex < botones.length)
                        ? botones[buttonIndex]
                        : new MisAcordes.Acorde(0, MisAcordes.Tipo.MAYOR)
        };
        float density = activity.getResources().getDisplayMetrics().density;
        Typeface montserrat = ResourcesCompat.getFont(activity, R.font.montserrat_bold);
        int amarillo = ContextCompat.getColor(activity, brirora.guitar.solo.hd.R.color.color_mis_acordes);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = (int) (16 * density);
        root.setPadding(horizontalPadding, (int) (12 * density), horizontalPadding, (int) (4 * density));

        // Cabecera: etiqueta + nombre del acorde seleccionado
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView etiqueta = new TextView(activity);
        etiqueta.setText(brirora.guitar.solo.hd.R.string.editar_acorde_titulo);
        etiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        etiqueta.setTextColor(0xBFFFFFFF);
        header.addView(etiqueta, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final TextView nombreView = new TextView(activity);
        nombreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        nombreView.setTypeface(montserrat);
        nombreView.setTextColor(Color.WHITE);
        header.addView(nombreView);
        root.addView(header);

        // Cuerpo: fila con los pines (izquierda) y el diagrama del acorde (derecha)
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = (int) (8 * density);
        root.addView(body, bodyLp);

        LinearLayout pinesCol = new LinearLayout(activity);
        pinesCol.setOrientation(LinearLayout.VERTICAL);
        body.addView(pinesCol, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final ChordDiagramView diagram = new ChordDiagramView(activity);
        LinearLayout.LayoutParams diagramLp = new LinearLayout.LayoutParams(
                (int) (104 * density), (int) (150 * density));
        diagramLp.leftMargin = (int) (14 * density);
        body.addView(diagram, diagramLp);

        // notas is indexed by root (0 to 11), and tipos follows the order of
        // MisAcordes.Tipo.values(), which refrescar relies on when matching cells to types.
        final TextView[] notas = new TextView[12];
        final TextView[] tipos = new TextView[MisAcordes.Tipo.values().length];

        // Reads every entry of notas and tipos, so it must only run after both grids are filled.
        // Type labels are built from the current root combined with each type, so changing the
        // root relabels every type cell.
        final Runnable refrescar = () -> {
            MisAcordes.Acorde a = chord[0];
            nombreView.setText(a.nombre(activity));
            for (int i = 0; i < 12; i++) {
                setCellSelected(notas[i], i == a.raiz);
            }
            MisAcordes.Tipo[] tipoValues = MisAcordes.Tipo.values();
            for (int i = 0; i < tipoValues.length; i++) {
                tipos[i].setText(new MisAcordes.Acorde(a.raiz, tipoValues[i]).nombre(activity));
                setCellSelected(tipos[i], tipoValues[i] == a.tipo);
            }
            diagram.setFrets(a.trastes());
        };

        // Rejilla de notas (2 filas x 6 columnas)
        for (int f = 0; f < 2; f++) {
            LinearLayout fila = createChordRow(activity, density);
            for (int c = 0; c < 6; c++) {
                // Row-major numbering: row 0 holds roots 0 to 5 and row 1 holds 6 to 11, so f=1,
                // c=2 gives root 8.
                final int raiz = f * 6 + c;
                TextView cell = createChordCell(activity, density, montserrat,
                        MisAcordes.Acorde.nombreNota(activity, raiz));
                cell.setOnClickListener(v -> {
                    // Keeps the current type and swaps only the root, and the listener receives
                    // the frets of the chord after the UI has been refreshed.
                    chord[0] = new MisAcordes.Acorde(raiz, chord[0].tipo);
                    refrescar.run();
                    if (editorListener != null) {
                        editorListener.onFretsChanged(chord[0].trastes());
                    }
                });
                notas[raiz] = cell;
                fila.addView(cell, createCellLayoutParams(density));
            }
            pinesCol.addView(fila);
        }

        // Rejilla de tipos, debajo de las notas (7 por fila)
        MisAcordes.Tipo[] tipoValues = MisAcordes.Tipo.values();
        LinearLayout fila = null;
        for (int i = 0; i < tipoValues.length; i++) {
            // Starts a new row every 7 types, so i=7 opens a second row. Only the first row gets
            // the 10dp top margin. Because i=0 always creates a row, fila is non-null when cells
            // are added.
            if (i % 7 == 0) {
                fila = createChordRow(activity, density);
                // Separación entre la rejilla de notas y la de tipos
                LinearLayout.LayoutParams filaLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                filaLp.topMargin = (i == 0) ? (int) (10 * density) : 0;
                pinesCol.addView(fila, filaLp);
            }
            final MisAcordes.Tipo tipo = tipoValues[i];
            // Starts with empty text because the label depends on the current root and is filled
            // in by refrescar.
            TextView cell = createChordCell(activity, density, montserrat, "");
            cell.setOnClickListener(v -> {
                chord[0] = new MisAcordes.Acorde(chord[0].raiz, tipo);
                refrescar.run();
                if (editorListener != null) {
                    editorListener.onFretsChanged(chord[0].trastes());
                }
            });
            tipos[i] = cell;
            fila.addView(cell, createCellLayoutParams(density));
        }

        // Runs before the dialog is built so it opens already showing the starting chord's
        // highlights, labels and diagram.
        refrescar.run();

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(DialogoGlass.desplazableGlass(activity, root));
        b.setNegativeButton(brirora.guitar.solo.hd.R.string.cancelButtonText, null);
        // Reads chord[0] when OK is clicked, so the confirmed chord is the last one picked.
        b.setPositiveButton(brirora.guitar.solo.hd.R.string.ok,
                (dialog, which) -> confirmListener.onChordConfirmed(chord[0]));
        AlertDialog dialog = DialogoGlass.muestraDialogoGlass(b);
        if (dialog != null) {
            // also fires on plain cancel/tap-away
            dialog.setOnDismissListener(d -> {
                if (editorListener != null) {
                    editorListener.onDismissed();
                }
            });
            // After showing, it refreshes again and switches the chord name from white to the
            // accent colour.
            refrescar.run();
            nombreView.setTextColor(amarillo);
            nombreView.setTypeface(montserrat);
        }
        return dialog;
    }

    /**
     * Cells are single-line and autosize between 7sp and 12sp, so long chord names shrink to fit
     * the equal-width slots.
     */
    private static TextView createChordCell(Context context, float density, Typeface font,
                                            String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTypeface(font);
        view.setTextColor(Color.WHITE);
        view.setPadding((int) (2 * density), 0, (int) (2 * density), 0);
        view.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_ficha_mis_acordes);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 7, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        return view;
    }

    private static LinearLayout createChordRow(Context context, float density) {
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        return fila;
    }

    /**
     * Text colour is reset to white together with the background on every refresh.
     */
    private static void setCellSelected(TextView view, boolean selected) {
        view.setBackgroundResource(selected
                ? brirora.guitar.solo.hd.R.drawable.bg_ficha_mis_acordes_sel
                : brirora.guitar.solo.hd.R.drawable.bg_ficha_mis_acordes);
        view.setTextColor(Color.WHITE);
    }

    /**
     * Width 0 with weight 1 splits each row equally among its cells, with each cell 32dp tall and
     * given 2dp horizontal and 3dp vertical margins.
     */
    private static LinearLayout.LayoutParams createCellLayoutParams(float density) {
        int cellHeight = (int) (32 * density);
        LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                0, cellHeight, 1);
        int marginH = (int) (2 * density);
        int marginV = (int) (3 * density);
        cellLp.setMargins(marginH, marginV, marginH, marginV);
        return cellLp;
    }

    interface ChordConfirmListener {
        void onChordConfirmed(MisAcordes.Acorde chord);
    }

    /**
     * onFretsChanged fires after every note or type click with the new chord's frets. onDismissed
     * fires on any dismissal, including after OK.
     */
    interface ChordEditorListener {
        void onFretsChanged(int[] frets);

        void onDismissed();
    }

    /**
     * Diagrama de acorde de 6 cuerdas con 4 o 5 trastes visibles, cejuela o número
     * de traste, y cruces / círculos en cabeza. -1 = no tocar, 0 = al aire, &gt;0 = traste.
     */
    static final class ChordDiagramView extends View {

        /**
         * Starts with every string muted, so only crosses are drawn until setFrets is called.
         */
        private int[] frets = {-1, -1, -1, -1, -1, -1};
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChordDiagramView(Context context) {
            super(context);
            grid.setColor(0xBFFFFFFF); // trastes y cuerdas
            grid.setStyle(Paint.Style.STROKE);
            dot.setColor(ContextCompat.getColor(context, brirora.guitar.solo.hd.R.color.color_mis_acordes));
            texto.setColor(0xD9FFFFFF);
            texto.setTextAlign(Paint.Align.CENTER);
            texto.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void setFrets(int[] frets) {
            // Keeps the caller's array itself and schedules a redraw.
            this.frets = frets;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;

            // Only fretted strings (value > 0) count toward the window. For example,
            // {-1,3,2,0,1,0} gives min 1 and max 3, while an all-open or all-muted chord leaves
            // max 0 and is forced to min=max=1.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (int traste : frets) {
                if (traste > 0) {
                    min = Math.min(min, traste);
                    max = Math.max(max, traste);
                }
            }
            if (max == 0) {
                min = 1;
                max = 1;
            }
            // Chords that stay within the first 4 frets are drawn from fret 1 with a nut. For
            // {5,7,7,6,5,5} the window starts at 5, so no nut is drawn and "5fr" is shown.
            if (max <= 4) {
                min = 1;
            }
            // Clamps the window to 4 to 5 rows. A span of 3 (min 5, max 7) still shows 4 rows, and
            // a span of 6 shows 5.
            int trastesVistos = Math.max(4, Math.min(5, max - min + 1));
            boolean cejuela = min == 1;

            // The left margin is wider without a nut to make room for the "Nfr" label, which is
            // centred at izquierda/2.
            float izquierda = (cejuela ? 10 : 26) * density;
            float derecha = 8 * density;
            float superior = 18 * density;
            float etiquetas = 6 * density;

            float ancho = (getWidth() - izquierda - derecha);
            float alto = (getHeight() - superior - etiquetas);
            // Six strings leave five gaps, so the string spacing is the width divided by 5, and
            // every string x is offset by the nut thickness.
            float paso = ancho / 5f;
            float pasoAlto = alto / trastesVistos;
            float cejuelaPx = 4 * density;

            grid.setStrokeWidth(Math.max(1, density));
            for (int c = 0; c < 6; c++) {
                float x = izquierda + cejuelaPx + c * paso;
                canvas.drawLine(x, superior, x, superior + alto, grid);
            }
            for (int f = 0; f <= trastesVistos; f++) {
                float y = superior + f * pasoAlto;
                grid.setStrokeWidth((f == 0 && cejuela) ? cejuelaPx : Math.max(1, density));
                canvas.drawLine(izquierda + cejuelaPx, y,
                        izquierda + cejuelaPx + 5 * paso, y, grid);
            }

            texto.setTextSize(10 * density);
            if (!cejuela) {
                canvas.drawText(min + "fr", izquierda / 2f, superior + pasoAlto / 2f + 3.5f * density, texto);
            }

            // The radius is 36% of the smaller cell side, so the dot's diameter (72%) fits inside
            // one string gap and one fret row.
            float radio = Math.min(paso, pasoAlto) * 0.36f;
            texto.setTextSize(11 * density);
            // Stops at six strings or at the array length, whichever is smaller, so a shorter
            // array draws fewer strings.
            for (int c = 0; c < 6 && c < frets.length; c++) {
                int traste = frets[c];
                float x = izquierda + cejuelaPx + c * paso;
                if (traste <= 0) {
                    // Muted strings get a dimmer cross (alpha 153) than open circles (230). The
                    // alpha is then restored to 217, the same as the 0xD9 set in the constructor,
                    // before the next text is drawn.
                    texto.setAlpha(traste < 0 ? 153 : 230);
                    canvas.drawText(traste < 0 ? "×" : "○", x, superior / 2f + cejuelaPx, texto);
                    texto.setAlpha(217);
                } else {
                    // Dots sit in the middle of their fret row: with min 1 and traste 3, y is
                    // superior + 2.5 rows.
                    canvas.drawCircle(x, superior + ((traste - min) + 0.5f) * pasoAlto, radio, dot);
                }
            }
        }
    }
}
