/*
 * Robolectric tests press MainActivity's two image buttons and check the icons, toasts, Bluetooth
 * SCO state and the audio that reaches the speaker. setUp installs a fake microphone and a speaker
 * listener that records writes into shared fields, then builds the activity. Each test clicks
 * buttons, then waits for the first speaker write or joins the worker threads whose class name
 * ends in "$WorkThread" before checking results.
 */
package welretro.Megaphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageButton;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Counts every buffer written to any AudioTrack, while lastWrite keeps the newest one; both
     * are atomic so values set from the audio listener are seen by the test thread.
     */
    private final AtomicInteger writes = new AtomicInteger();
    private final AtomicReference<byte[]> lastWrite = new AtomicReference<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageButton onOff;
    private ImageButton bluetooth;
    private AudioManager audio;

    @Before
    public void setUp() {
        // The microphone gives 0, 1, 2, ... in every buffer, one buffer a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Byte i wraps past 127, so i = 200 gives (byte) -56; the check in the first
                // on/off test casts the same way, so it holds for any buffer size.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
                // The interrupt is ignored so the read still reports the full size.
                try { Thread.sleep(1); } catch (InterruptedException e) { }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            lastWrite.set(data);
            writes.incrementAndGet();
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        onOff = activity.findViewById(R.id.imageButtonOnOff);
        bluetooth = activity.findViewById(R.id.imageButtonBtOnOff);
        audio = activity.getSystemService(AudioManager.class);
    }

    /**
     * Icons are compared by the drawable resource id the button's image was created from.
     */
    private static int shown(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Waits for the worker threads to end and says whether any was running. */
    private static boolean joinWorkers() throws InterruptedException {
        boolean any = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A terminated thread no longer appears in getAllStackTraces, so a false result means
            // no worker was alive when called. Each found worker gets 5 s to end, or the test
            // fails.
            if (thread.getClass().getName().endsWith("$WorkThread")) {
                any = true;
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        return any;
    }

    private void awaitSpeaker() throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 s, and returns quietly if nothing was written.
        for (int i = 0; i < 500 && writes.get() == 0; i++) Thread.sleep(10);
    }

    @Test
    public void start() {
        assertEquals(R.drawable.megaphone_off, shown(onOff));
        assertEquals(R.drawable.microphone, shown(bluetooth));
    }

    @Test
    public void onCopiesMicrophoneToSpeakerAndOffStopsIt() throws Exception {
        onOff.performClick();
        assertEquals(R.drawable.ic_launcher, shown(onOff));
        assertEquals(activity.getString(R.string.SpeakPhone), ShadowToast.getTextOfLatestToast());
        awaitSpeaker();
        byte[] heard = lastWrite.get();
        assertTrue(heard.length > 0);
        // Each heard byte must equal its index, showing the microphone buffer reached the speaker
        // unchanged and in order.
        for (int i = 0; i < heard.length; i++) assertEquals((byte) i, heard[i]);

        // Bluetooth is switched on while running, so the following off press must also turn SCO
        // off and reset its icon.
        bluetooth.performClick();
        onOff.performClick();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(R.drawable.microphone, shown(bluetooth));
        assertEquals(R.drawable.megaphone_off, shown(onOff));
        int written = writes.get();
        assertFalse(joinWorkers());
        // Waiting 50 ms with an unchanged count shows no write happens after off.
        Thread.sleep(50);
        assertEquals(written, writes.get());
    }

    @Test
    public void bluetoothSwitchesScoWhileOn() throws Exception {
        // Pressed while off, this must change neither the icon nor SCO.
        bluetooth.performClick();
        assertEquals(R.drawable.microphone, shown(bluetooth));
        assertFalse(audio.isBluetoothScoOn());

        onOff.performClick();
        bluetooth.performClick();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(R.drawable.microphone_bt, shown(bluetooth));
        assertEquals(activity.getString(R.string.SpeakBT), ShadowToast.getTextOfLatestToast());
        bluetooth.performClick();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(R.drawable.microphone, shown(bluetooth));
        assertEquals(activity.getString(R.string.SpeakPhone), ShadowToast.getTextOfLatestToast());
        onOff.performClick();
        joinWorkers();
    }

    @Test
    public void closingTurnsScoOffAndStopsTheThread() throws Exception {
        onOff.performClick();
        bluetooth.performClick();
        activity.finish();
        // Teardown after finish must turn SCO off and leave no worker.
        controller.pause().stop().destroy();
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(joinWorkers());
    }

    @Test
    public void failedSpeakerLetsTheNextPressStartAgain() throws Exception {
        // Makes play throw IllegalStateException; idling the main looper runs pending main-thread
        // work so the icon shows the failure.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        onOff.performClick();
        joinWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.megaphone_off, shown(onOff));
        onOff.performClick();
        assertEquals(R.drawable.ic_launcher, shown(onOff));
        // One toast per press; no writes happen because play fails both times.
        assertEquals(2, ShadowToast.shownToastCount());
        joinWorkers();
        assertEquals(0, writes.get());
    }
}
