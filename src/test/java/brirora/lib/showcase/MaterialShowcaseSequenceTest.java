package brirora.lib.showcase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialShowcaseSequenceTest {

    private static MaterialShowcaseView mostrado(Activity act) {
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static MaterialShowcaseSequence secuencia(Activity act, View objetivo, String id) {
        MaterialShowcaseSequence s = id == null ? new MaterialShowcaseSequence(act)
                : new MaterialShowcaseSequence(act, id);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150L);
        s.setConfig(config);
        for (int i = 0; i < 2; i++) {
            s.addSequenceItem(new MaterialShowcaseView.Builder(act).setTarget(objetivo)
                    .setTitleText("step " + i).setDismissText("next")
                    .setDismissOnTouch(true).withRectangleShape().build());
        }
        return s;
    }

    private static void avanza() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs a sequence through its items by touching each; returns the positions dismissed. */
    private static List<Integer> recorre(Activity act, MaterialShowcaseSequence s) {
        List<Integer> posiciones = new ArrayList<>();
        s.setOnItemDismissedListener((item, pos) -> posiciones.add(pos));
        s.start();
        avanza();
        MaterialShowcaseView v;
        while ((v = mostrado(act)) != null) {
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            avanza();
        }
        return posiciones;
    }

    @Test
    public void aSequenceWithAnIdRunsOnlyOnce() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Button objetivo = new Button(act);
        act.setContentView(objetivo);

        assertEquals(List.of(0, 1), recorre(act, secuencia(act, objetivo, "tour")));
        assertEquals(List.of(), recorre(act, secuencia(act, objetivo, "tour")));
        // Another id, or none, still runs.
        assertEquals(List.of(0, 1), recorre(act, secuencia(act, objetivo, "otro")));
        assertEquals(List.of(0, 1), recorre(act, secuencia(act, objetivo, null)));
        assertEquals(List.of(0, 1), recorre(act, secuencia(act, objetivo, null)));
    }
}
