/*
 * A view that takes no clicks or focus and paints markers over a SeekBar's track: translucent pink
 * bars for zones and an amber loop range with end ticks. Nothing draws until a seek bar is set and
 * the total is positive. Each value maps to left padding plus value/total times the track width.
 * The total, loop and zone setters redraw; setting the seek bar does not.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class MarcasBarra extends View {

    private SeekBar seekBar;
    private double total = 0;
    private double loopStart = -1;
    private double loopEnd = -1;
    /**
     * Each zone is a start/end pair in the units of total; only indexes 0 and 1 are read.
     */
    private final List<long[]> zones = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MarcasBarra(Context context) {
        super(context);
        disableInteraction();
    }

    public MarcasBarra(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableInteraction();
    }

    private void disableInteraction() {
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (seekBar == null || total <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float left = seekBar.getPaddingLeft();
        // Uses this view's width with the seek bar's paddings, so markers line up only when both
        // views span the same width.
        float width = getWidth() - left - seekBar.getPaddingRight();
        float centerY = getHeight() / 2f;
        float cutSize = 2.5f * density;

        paint.setColor(0x99FF4481);
        for (long[] zone : zones) {
            // Example: zone [30, 60], total 120, left 16, width 400 gives start 116 and end 216.
            float start = left + (float) (zone[0] / total) * width;
            float end = left + (float) (zone[1] / total) * width;
            // Skip zones too narrow to be visible
            if (end - start < density * 2f) {
                continue;
            }
            canvas.drawRect(start, centerY - cutSize, end, centerY + cutSize, paint);
        }

        // A negative loopStart means no loop. When loopEnd is not past loopStart, only the start
        // tick is drawn.
        if (!(loopStart < 0)) {
            float start = left + (float) (loopStart / total) * width;
            paint.setColor(0xFFFFC107);
            if (loopEnd > loopStart) {
                float end = left + (float) (loopEnd / total) * width;
                paint.setAlpha(85);
                canvas.drawRect(start, centerY - 4f * density, end, centerY + 4f * density, paint);
                // Alpha goes back to full so both end ticks are opaque.
                paint.setAlpha(255);
                canvas.drawRect(end - density, centerY - 7f * density, end + density, centerY + 7f * density, paint);
            }
            canvas.drawRect(start - density, centerY - 7f * density, start + density, centerY + 7f * density, paint);
        }
    }

    public void ponBarra(SeekBar barra) {
        seekBar = barra;
    }

    public void ponBucle(double inicio, double fin) {
        loopStart = inicio;
        loopEnd = fin;
        invalidate();
    }

    public void ponTotal(double total) {
        this.total = total;
        invalidate();
    }

    /**
     * A null list simply clears the zones.
     */
    public void ponZonas(List<long[]> zonas) {
        zones.clear();
        if (zonas != null) {
            zones.addAll(zonas);
        }
        invalidate();
    }
}
