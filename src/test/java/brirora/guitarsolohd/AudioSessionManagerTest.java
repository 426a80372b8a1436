/*
 * Checks that the live-effects screen's playing channel pauses while another app holds audio focus
 * for a short while, and plays again when focus returns. The test calls the focus listener that
 * the screen gave to its last focus request. After each change it waits on the app's task thread,
 * where the audio work runs, before reading the channel's state from BASS.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.un4seen.bass.BASS;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionManagerTest {

    /**
     * Queues a countdown behind the tasks already on the app's task thread. When it runs, the
     * earlier tasks have run too; the test fails if that takes more than 10 s.
     */
    private static void esperaTareas(MyApplication app) throws InterruptedException {
        CountDownLatch hecho = new CountDownLatch(1);
        app.ejecutaTask(hecho::countDown);
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void liveEffectsPauseWhileAnotherAppHoldsAudioFocus() throws Exception {
        ActivityController<EfectosTiempoReal> c = Robolectric.buildActivity(EfectosTiempoReal.class).setup();
        EfectosTiempoReal efectos = c.get();
        MyApplication app = (MyApplication) efectos.getApplicationContext();
        esperaTareas(app);
        int h = efectos.playHandle;
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(h));

        AudioManager am = (AudioManager) efectos.getSystemService(Context.AUDIO_SERVICE);
        // The listener that the screen passed with its last audio-focus request. Calling it
        // directly does what the system would do on a focus change.
        AudioManager.OnAudioFocusChangeListener foco = shadowOf(am).getLastAudioFocusRequest().listener;
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        esperaTareas(app);
        assertEquals(3 /* BASS_ACTIVE_PAUSED */, BASS.BASS_ChannelIsActive(h));
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        esperaTareas(app);
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(h));

        // Closing the screen and waiting once more lets its teardown work finish on the task
        // thread before the test ends.
        c.pause().stop().destroy();
        esperaTareas(app);
    }
}
