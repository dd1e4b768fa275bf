/*
 * Checks MeizuHaloActivity's own behaviour under Robolectric: view binding, the
 * location-permission flow through the dispatcher, its rationale and denial dialogs,
 * Bluetooth-state and system-dialog broadcasts, and receiver cleanup. Each test builds a fresh
 * activity with open(), so the permission and rationale state set on the shadows beforehand
 * decides which path runs. initBluetooth runs are counted from the log lines it writes. Snackbars
 * and dialogs are found by searching a window's view tree for their text. LightJobsTest reuses
 * LOCATION and showsSnackbar.
 */
package com.spark.meizuglow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The screen's own jobs, through the activity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MeizuHaloActivityTest {
    /**
     * The request must list these permissions in this order, because the array comparisons below
     * depend on it.
     */
    static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static MeizuHaloActivity open() {
        // setup() takes the activity through create, start and resume, so its start-up permission
        // check has already run when this returns.
        return Robolectric.buildActivity(MeizuHaloActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often initBluetooth has run: it logs the screen size each time. */
    private static long initBluetoothRuns() {
        // Counts the log entries under tag MeizuPairingActivity that begin with screenWidth, one
        // per run.
        return ShadowLog.getLogsForTag("MeizuPairingActivity").stream()
            .filter(log -> log.msg.startsWith("screenWidth")).count();
    }

    /** Whether a text view showing that string (a snackbar's, say) stands in the window. */
    static boolean shows(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth-first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean showsSnackbar(MeizuHaloActivity activity, int text) {
        // Idles first so a snackbar posted to the main looper is attached before the search.
        idle();
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static AlertDialog dialogWith(MeizuHaloActivity activity, int message) {
        // Takes the latest dialog shown by any activity, so it must be called right after the
        // action that should show the expected one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), activity.getString(message)));
        return dialog;
    }

    private static void setRationale(boolean show) {
        for (String permission : LOCATION) {
            // Set for both permissions, although PermissionUtils already reports a rationale when
            // any one of them needs it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    @Test
    public void opensOnPairingScreenWithEveryViewBoundAndTheAppsClient() throws Exception {
        MeizuHaloActivity activity = open();

        // lay_first visible with lay_second invisible is the pairing screen.
        assertEquals(View.VISIBLE, activity.lay_first.getVisibility());
        assertEquals(View.INVISIBLE, activity.lay_second.getVisibility());
        for (View view : new View[] {activity.bt_pairing, activity.connectButton, activity.rg_mode, activity.tv_cmd,
            activity.tv_rssi, activity.iv_adjust, activity.lay_view}) {
            assertNotNull(view);
        }
        RxBleClient client = SampleApplication.getRxBleClient(RuntimeEnvironment.getApplication());
        assertNotNull(client);
        // rxBleClient is private, so reflection reads it to check that it is the same instance the
        // application made.
        java.lang.reflect.Field field = MeizuHaloActivity.class.getDeclaredField("rxBleClient");
        field.setAccessible(true);
        assertSame(client, field.get(activity));
    }

    @Test
    public void grantedLocationRunsInitBluetoothThroughTheDispatcherWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MeizuHaloActivity activity = open();

        // One run more than in the missing-permission case below, made through the dispatcher, and
        // no permission request is made.
        assertEquals(2, initBluetoothRuns());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingLocationAsksTheSystemAndItsAnswerReachesTheDispatcher() {
        MeizuHaloActivity activity = open();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 0 is the code the dispatcher's result handling is then called with.
        assertEquals(0, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertEquals(1, initBluetoothRuns());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // A full grant runs initBluetooth once more.
        activity.onRequestPermissionsResult(0, LOCATION, granted);
        assertEquals(2, initBluetoothRuns());

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A denial while a rationale is due gives the resultOfDeny snackbar. A denial without one
        // gives the isToPermission dialog. Neither adds an initBluetooth run.
        setRationale(true);
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        assertTrue(showsSnackbar(activity, R.string.resultOfDeny));

        setRationale(false);
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        dialogWith(activity, R.string.isToPermission);
        assertEquals(2, initBluetoothRuns());
    }

    @Test
    public void rationaleDialogAsksOnOkAndShowsTheDenialOnCancel() {
        // With a rationale due at start, the activity shows the isPermission dialog instead of
        // requesting straight away.
        setRationale(true);
        MeizuHaloActivity activity = open();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialogWith(activity, R.string.isPermission).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second activity is needed because the first dialog has already been answered.
        MeizuHaloActivity other = open();
        dialogWith(other, R.string.isPermission).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(other).getLastRequestedPermission());
        assertTrue(showsSnackbar(other, R.string.resultOfDeny));
    }

    @Test
    public void learnMoreOpensTheVendorsAddress() {
        MeizuHaloActivity activity = open();
        // The click must start an ACTION_VIEW intent carrying the vendor's page as its data.
        activity.findViewById(R.id.tv_learn_more).performClick();
        idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/"), intent.getData());
    }

    @Test
    public void bluetoothTurningOnEnablesTheButtonsAndTurningOffDisablesConnect() {
        MeizuHaloActivity activity = open();
        // Disabled first, so the STATE_ON broadcast is what enables them.
        activity.bt_pairing.setEnabled(false);
        activity.connectButton.setEnabled(false);

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(activity.bt_pairing.isEnabled());
        assertTrue(activity.connectButton.isEnabled());

        // STATE_TURNING_OFF disables connectButton only, and bt_pairing keeps its state.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertFalse(activity.connectButton.isEnabled());
        assertTrue(activity.bt_pairing.isEnabled());
    }

    @Test
    public void backAndHomeKeysFinishAndDestroyUnregistersTheReceivers() {
        MeizuHaloActivity activity = open();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        ActivityController<MeizuHaloActivity> controller = Robolectric.buildActivity(MeizuHaloActivity.class).setup();
        activity = controller.get();
        // Only the reason homekey finishes the activity; recentapps leaves it running.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertFalse(activity.isFinishing());
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(activity.isFinishing());

        // Destroying the activity must unregister exactly two receivers.
        int registered = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        controller.pause().stop().destroy();
        assertEquals(registered - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
