/*
 * Drives MeizuHaloActivity's pairing and light-control flows under Robolectric against a
 * LightStandIn peripheral at a fixed address. setUp turns Bluetooth on, grants location and
 * enables location services before building the activity, so the activity starts able to scan.
 * Tests trigger work by clicking or tapping views, then wait with until, which advances the main
 * looper while polling a condition. The polling is needed because GATT callbacks and the delayed
 * 0x55 reply arrive on later looper turns or from another thread. light.written records every
 * command the app sends, so tests check its size and its last entry.
 */
package com.spark.meizuglow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth jobs, through the activity as the app starts it, against the light's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LightJobsTest {
    private LightStandIn light;
    private ActivityController<MeizuHaloActivity> controller;
    private MeizuHaloActivity activity;

    @Before
    public void setUp() {
        // Set before the activity is built, so its creation and first resume already see Bluetooth
        // on, location granted and location services enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MeizuHaloActivityTest.LOCATION);
        setLocationEnabled(true);
        // Built before the activity so its connection interceptor is already set on the device
        // that scan results will carry.
        light = new LightStandIn("C4:7C:8D:6A:12:34");
        controller = Robolectric.buildActivity(MeizuHaloActivity.class).setup();
        activity = controller.get();
    }

    private static void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
            .setLocationEnabled(enabled);
    }

    /** Idles the main looper, 10 ms of its clock at a time, until the condition holds (10 s of real time at most). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each round advances the looper clock
        // by 10 ms and sleeps 5 ms, so work from other threads, such as the 0x55 reply sent after
        // 100 ms, can land.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * True when the shadow LE scanner has no scan running.
     */
    private static boolean noScan() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    private static void click(View view) {
        view.performClick();
        // Runs the work that is due now without moving the looper clock, so timed work such as the
        // scan timeout stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean onSecondScreen() {
        // lay_second turning visible marks the end of pairing.
        return activity.lay_second.getVisibility() == View.VISIBLE;
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void pair() throws InterruptedException {
        click(activity.bt_pairing);
        // Needs an earlier advertise call, or no scan result reaches the app and this times out
        // after 10 s.
        until(this::onSecondScreen);
    }

    /** The last command the light got, once the app's write has reached it. */
    private byte[] lastCommand(int count) throws InterruptedException {
        // count is the expected total. If the write has not reached the light yet, the wait goes
        // on, and if there is an extra write the size never equals count and the wait times out.
        until(() -> light.written.size() == count);
        return light.written.get(count - 1);
    }

    private int image() {
        // The resource id of the mipmap last set on iv_adjust, which the tests read as the
        // brightness level shown.
        return shadowOf(activity.iv_adjust.getDrawable()).getCreatedFromResId();
    }

    /** Taps iv_adjust at a point of its 746 x 746 background. */
    private void tap(float x, float y) {
        View view = activity.iv_adjust;
        // Scales from the 746-unit background to the laid-out view. For example, in a view 373
        // pixels wide, x 484 becomes 484 * 373 / 746 = 242.
        float viewX = x * view.getWidth() / 746f;
        float viewY = y * view.getHeight() / 746f;
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point and time, so the view sees a single tap with no
        // movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, viewX, viewY, 0));
    }

    @Test
    public void pairsWithTheLightByDeviceNameAndShowsItsState() throws Exception {
        // 0x07 is the light's code for pulsate, so after pairing the radio group must have
        // rb_pulsate checked.
        light.mode = 0x07;
        light.brightness = (byte) 0x79;
        light.advertise(LightStandIn.NAME, LightStandIn.FLAGS);
        click(activity.bt_pairing);
        // While connecting, the button shows the connecting text and takes no further clicks.
        assertEquals(activity.getString(R.string.on_connectting), activity.bt_pairing.getText().toString());
        assertFalse(activity.bt_pairing.isClickable());
        until(this::onSecondScreen);

        // The first command written after the link comes up is the 0x55 state request.
        assertArrayEquals(new byte[] {0x55}, light.written.get(0));
        assertEquals(R.id.rb_pulsate, activity.rg_mode.getCheckedRadioButtonId());
        assertEquals(R.mipmap.pct_040, image());
        assertTrue(activity.findViewById(R.id.rb_light).isEnabled());
        assertEquals(View.INVISIBLE, activity.lay_first.getVisibility());
    }

    @Test
    public void findsTheLightByTheNameInItsAdvertisingDataAlone() throws Exception {
        // With a null device name, the app can only match the light through the complete local
        // name carried in NAMED.
        light.advertise(null, LightStandIn.NAMED);
        pair();
        // No mode is set, so the light reports its default 0x06, which shows as rb_light.
        assertEquals(R.id.rb_light, activity.rg_mode.getCheckedRadioButtonId());
    }

    @Test
    public void passesOverAnotherNameUntilTheTimeoutStopsTheScan() throws Exception {
        light.advertise("Desk lamp", LightStandIn.FLAGS);
        click(activity.bt_pairing);
        // Moves the looper clock 10 s in one step to reach the scan timeout while hardly any real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(activity.getString(R.string.scan_timeout), latestToast());
        assertEquals(activity.getString(R.string.restart_connect), activity.bt_pairing.getText().toString());
        until(LightJobsTest::noScan);
        // The device advertised under another name was never connected, so nothing was written.
        assertTrue(light.written.isEmpty());
    }

    @Test
    public void locationServicesOrBluetoothOffRefuseTheScan() {
        // With location services off, the click gives ScanException3 and disables the pairing
        // button. Turning them back on and idling enables the button again.
        setLocationEnabled(false);
        click(activity.bt_pairing);
        assertEquals(activity.getString(R.string.ScanException3), latestToast());
        assertFalse(activity.bt_pairing.isEnabled());
        setLocationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.bt_pairing.isEnabled());

        // With Bluetooth off, the click gives ScanException0 and starts no scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(activity.bt_pairing);
        assertEquals(activity.getString(R.string.ScanException0), latestToast());
        assertTrue(noScan());
    }

    @Test
    public void scanErrorShowsItsReason() throws Exception {
        // Permission is revoked after setUp, so the activity was created with it, but the scan
        // then fails. The toast can come on a later turn, hence until.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MeizuHaloActivityTest.LOCATION);
        click(activity.bt_pairing);
        until(() -> latestToast() != null);
        assertEquals(activity.getString(R.string.ScanException2), latestToast());
    }

    @Test
    public void pausingStopsTheScan() throws Exception {
        click(activity.bt_pairing);
        until(() -> !noScan());
        // Pausing must stop a running scan. The 10 s idle that follows shows that no timeout toast
        // comes afterwards.
        controller.pause();
        until(LightJobsTest::noScan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(activity.getString(R.string.restart_connect), activity.bt_pairing.getText().toString());
        assertNull(latestToast());
    }

    @Test
    public void lostConnectionReturnsToPairingAndPairingAgainReconnects() throws Exception {
        // connectButton alone does not pair, so the first screen stays up.
        click(activity.connectButton);
        assertFalse(onSecondScreen());

        light.advertise(LightStandIn.NAME, LightStandIn.FLAGS);
        pair();
        // Dropping the link takes the app back to the pairing screen, with the restart text and
        // the warning snackbar.
        light.switchOff();
        until(() -> !onSecondScreen());
        assertEquals(activity.getString(R.string.restart_connect), activity.bt_pairing.getText().toString());
        assertTrue(MeizuHaloActivityTest.showsSnackbar(activity, R.string.warning));

        pair();
        // Each pairing sends its own state request, so reconnecting leaves two 0x55 commands in
        // written.
        assertEquals(2, light.written.stream().filter(command -> command[0] == 0x55).count());
        // Pausing while connected also returns the app to the pairing screen.
        controller.pause();
        until(() -> !onSecondScreen());
        assertEquals(activity.getString(R.string.restart_connect), activity.bt_pairing.getText().toString());
    }

    @Test
    public void modeButtonsSendTheirCommandsAndMusicLocksTheBrightness() throws Exception {
        light.advertise(LightStandIn.NAME, LightStandIn.FLAGS);
        pair();
        // Counting starts here because pairing has already written the state request.
        int count = light.written.size();

        click(activity.findViewById(R.id.rb_music));
        // Music sends 0x4E 0x12. The light's mode becomes 0x01, iv_adjust goes into forbidden mode
        // and pct_100 is shown.
        assertArrayEquals(new byte[] {0x4E, 0x12}, lastCommand(++count));
        assertEquals(0x01, light.mode);
        assertTrue(activity.iv_adjust.isForbiddenMode());
        assertEquals(R.mipmap.pct_100, image());

        click(activity.findViewById(R.id.rb_pulsate));
        // Pulsate (0x53) and light (0x52) each carry three bytes after the code and set modes 0x07
        // and 0x06.
        assertArrayEquals(new byte[] {0x53, 0x12, 0x34, 0x56}, lastCommand(++count));
        assertEquals(0x07, light.mode);
        assertFalse(activity.iv_adjust.isForbiddenMode());

        click(activity.findViewById(R.id.rb_light));
        assertArrayEquals(new byte[] {0x52, 0x12, 0x34, 0x56}, lastCommand(++count));
        assertEquals(0x06, light.mode);
    }

    @Test
    public void brightnessTapsStepTheLevelInsideTheirRegionsOnly() throws Exception {
        // From 0xAF, the tap at x 484 must write 0xA0 and show pct_010, and the tap at x 264 must
        // write 0xAF again and show pct_000.
        light.brightness = (byte) 0xAF;
        light.advertise(LightStandIn.NAME, LightStandIn.FLAGS);
        pair();
        int count = light.written.size();

        tap(484, 669);
        assertArrayEquals(new byte[] {0x54, (byte) 0xA0}, lastCommand(++count));
        assertEquals((byte) 0xA0, light.brightness);
        assertEquals(R.mipmap.pct_010, image());
        tap(264, 669);
        assertArrayEquals(new byte[] {0x54, (byte) 0xAF}, lastCommand(++count));
        assertEquals(R.mipmap.pct_000, image());

        // None of the five taps from here on may write. They hit the low limit, the gap between
        // regions, a point above the regions, the high limit after setDefaultlight(10), and the
        // music lock.
        tap(264, 669);  // already at 0
        tap(374, 669);  // between the regions
        tap(484, 500);  // above them
        activity.iv_adjust.setDefaultlight(10);
        tap(484, 669);  // already at 10
        click(activity.findViewById(R.id.rb_music));
        // The music click's own command is the only write expected after this point.
        count++;
        tap(264, 669);  // locked
        // A real-time sleep followed by an idle gives any late write time to arrive before the
        // count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, light.written.size());
    }

    @Test
    public void signalStrengthIsReadAndReadAgainAfterReconnecting() throws Exception {
        light.advertise(LightStandIn.NAME, LightStandIn.FLAGS);
        pair();
        click(activity.tv_cmd);
        // The expected text joins the address with read_rssi formatted with the light's RSSI,
        // which is -58 unless changed.
        String reading = "MAC:" + light.address + "," + activity.getString(R.string.read_rssi, light.rssi);
        until(() -> reading.equals(activity.tv_rssi.getText().toString()));
        click(activity.tv_cmd);
        assertEquals(activity.getString(R.string.rssi_awake), latestToast());

        light.switchOff();
        until(() -> !onSecondScreen());
        // Changed before pairing again. The next connection reports the new value, so the text
        // must show -61 and not the old reading.
        light.rssi = -61;
        pair();
        click(activity.tv_cmd);
        String again = "MAC:" + light.address + "," + activity.getString(R.string.read_rssi, -61);
        until(() -> again.equals(activity.tv_rssi.getText().toString()));
    }
}
