/*
 * Starts the app through its launcher intent under Robolectric and checks two activity behaviours.
 * CaspBleClient holds a screen-dim wake lock, and a recreate hands that lock to the new instance.
 * Its static ShowToast turns UTF-8 bytes into a toast. UsbSerialTest calls launch() before each of
 * its tests.
 */
package org.galtabex.casp_ble_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaspBleClientTest {

    /** Starts the activity that the manifest's launcher intent names, as the home screen does. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the manifest names no launcher activity, intent is null and this line throws a
        // NullPointerException.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // running when returned.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void launcherStartsActivityHoldingScreenDimWakeLock() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof CaspBleClient);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no getter for its level, so the private flags field is read by reflection.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));

        // A recreate, as on rotation, releases the old activity's lock and holds one new lock.
        activity.recreate();
        // Runs the main-looper work queued by recreate, so the old activity is torn down before
        // its lock is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void showToastDecodesUtf8AndKeepsDuration() throws Exception {
        launch();

        // The text has multi-byte UTF-8 sequences, so any other decoding would not match the
        // expected string.
        CaspBleClient.ShowToast("Grüße, Ωμέγα".getBytes(StandardCharsets.UTF_8), Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Grüße, Ωμέγα", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
