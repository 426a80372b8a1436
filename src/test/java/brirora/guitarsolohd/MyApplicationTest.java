/*
 * Checks that MyApplication.ejecutaTask runs tasks one at a time, in submission order, on a single
 * thread other than the test thread. It also checks that a task that throws does not stop later
 * ones. Fifty tasks each record their index and thread. Every task counts down the latch, the
 * failing one included, so the wait ends once all have run.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void tasksRunInOrderOnOneBackgroundThread() throws Exception {
        // The manifest names MyApplication as the Application.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final int n = 50;
        final List<Integer> orden = Collections.synchronizedList(new ArrayList<>());
        final Set<Thread> hilos = Collections.synchronizedSet(new HashSet<>());
        final CountDownLatch hecho = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            final int k = i;
            app.ejecutaTask(() -> {
                // A task that fails must not stop the ones queued after it.
                if (k == 10) { hecho.countDown(); throw new IllegalStateException("falla"); }
                // Yields on multiples of 7 to give the scheduler a chance to reorder work if tasks
                // were run in parallel.
                if (k % 7 == 0) Thread.yield();
                orden.add(k);
                hilos.add(Thread.currentThread());
                hecho.countDown();
            });
        }
        // Ten seconds bounds the wait; false means some task never finished.
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
        List<Integer> esperado = new ArrayList<>();
        // Task 10 throws before recording itself, so the expected order is 0 to 49 without 10.
        for (int i = 0; i < n; i++) if (i != 10) esperado.add(i);
        assertEquals(esperado, orden);
        assertEquals(1, hilos.size());
        assertNotSame(Thread.currentThread(), hilos.iterator().next());
    }
}
