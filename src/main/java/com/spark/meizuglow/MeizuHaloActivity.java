/*
 * Finds a nearby Bluetooth LE device by its advertised name, connects to it and turns this screen
 * into a remote control for its light modes and brightness. Control runs in order: a pairing tap
 * scans, addScanResult builds one shared connection observable and presses connect, and the
 * connect subscription enables notifications. notificationHasBeenSetUp then writes a one-byte
 * request, and the device's two-byte reply switches to the control layout. The shared connection,
 * bleDevice and scanDisposable link these steps, and MyHandler carries the delayed scan timeout
 * and the RSSI readings back to the UI. Broadcast receivers re-enable buttons when Bluetooth or
 * location comes back, and close the screen on the Home key.
 */
package com.spark.meizuglow;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MeizuHaloActivity extends RxAppCompatActivity {
    /**
     * Characteristic that setupNotification subscribes to; every report the device sends arrives
     * through it and reaches onNotificationReceived.
     */
    private static final UUID NOTIFY_UUID = new UUID(0x6e400003b5a3f393L, 0xe0a9e50e24dcca9eL);
    /**
     * Characteristic that every outgoing write targets, both in sendCmd and in the request sent by
     * notificationHasBeenSetUp; its properties also decide in updateUI whether the mode buttons
     * are enabled.
     */
    private static final UUID WRITE_UUID = new UUID(0x6e400002b5a3f393L, 0xe0a9e50e24dcca9eL);
    // mode switch commands
    private static final byte[] MODE_MUSIC = {0x4e, 0x12};
    /**
     * The radio group listener writes these byte arrays unchanged; MODE_MUSIC is two bytes long
     * while these two are four.
     */
    private static final byte[] MODE_LIGHT = {0x52, 0x12, 0x34, 0x56};
    private static final byte[] MODE_PULSATE = {0x53, 0x12, 0x34, 0x56};

    //byte:-81  -96 -109 -122 121 108 95 82 69 56  43
    private static final byte[] LIGHT_PARA = {(byte) 0xAF, (byte) 0xA0, (byte) 0x93, (byte) 0x86, 0x79, 0x6C, 0x5F, 0x52, 0x45, 0x38, 0x2B};
    /**
     * All bound views are null until ButterKnife.bind runs in onCreate, so every listener that
     * touches them is attached after that call.
     */
    @BindView(R.id.bt_pairing)
    Button bt_pairing;
    @BindView(R.id.connect)
    Button connectButton;
    @BindView(R.id.rg_mode)
    RadioGroup rg_mode;
    @BindView(R.id.tv_cmd)
    TextView tv_cmd;
    @BindView(R.id.tv_rssi)
    TextView tv_rssi;
    @BindView(R.id.lay_first)
    RelativeLayout lay_first;
    @BindView(R.id.lay_second)
    LinearLayout lay_second;
    @BindView(R.id.iv_adjust)
    RegionCoordView iv_adjust;
    @BindView(R.id.lay_view)
    FrameLayout lay_view;
    /**
     * Holds 1 for the pairing layout or 2 for the control layout, and only showCurrentLayout sets
     * it; failure handlers switch back and warn only while it is not 1, so one dropped connection
     * shows one warning.
     */
    private int currentLayout;
    /**
     * A single subject that lives as long as the activity; any value it emits ends the current
     * connection through takeUntil. Because it is a PublishSubject, an emission made while no
     * connection is open is not kept.
     */
    private PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();
    /**
     * Built once for each found device; ReplayingShare lets the connect, notification, write and
     * RSSI chains share one connection instead of each opening its own.
     */
    private Observable<RxBleConnection> connectionObservable = null;
    private RxBleDevice bleDevice = null;
    /**
     * Set by the back key and onBackPressed; while it is true, the failure and UI callbacks return
     * early, so a closing screen neither switches layout nor shows a Snackbar.
     */
    private boolean isUserExit = false;//是否是用户强制退出的
    /**
     * Stops a second RSSI poll from starting; clearSubscription resets it when the poll's chain
     * ends.
     */
    private boolean isOnShowRssi = false;
    /**
     * Set in addScanResult from the matched device and shown next to each RSSI reading.
     */
    private String macAddress = null;
    private RxBleClient rxBleClient = null;
    /**
     * Non-null exactly while a scan subscription is live: it is assigned in onPairingClick, and
     * the scan's doFinally sets it back to null.
     */
    private Disposable scanDisposable = null;
    /**
     * Created in initBluetooth; every scan-timeout and RSSI message goes through it.
     */
    private MyHandler myHandler = null;

    private HomeWatcherReceiver mHomeWatcherReceiver = null;
    /**
     * Undoes the disabling done by onPairingClick: Bluetooth reaching STATE_ON enables both
     * buttons, and location services coming back enable pairing.
     */
    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // With the default of 0, a missing extra matches none of the adapter states
                    // below, so nothing changes.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON://开启
                            connectButton.setEnabled(true);
                            bt_pairing.setEnabled(true);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON://正在开启
                            break;
                        // Only the connect button is disabled here; a pairing tap while Bluetooth
                        // is off is caught by the isBLEOpen check in onPairingClick, which then
                        // disables pairing itself.
                        case BluetoothAdapter.STATE_TURNING_OFF://正在关闭
                            connectButton.setEnabled(false);
                            break;
                        case BluetoothAdapter.STATE_OFF://关闭
                            break;
                    }
                    break;
                case LocationManager.MODE_CHANGED_ACTION:
                    // Location services turned back on: pairing, refused while they were off, may be
                    // tapped again.
                    if (isLocationEnabled()) {
                        bt_pairing.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before ButterKnife.bind, which looks up the bound views in
        // it.
        setContentView(R.layout.compat);
        isUserExit = false;
        isOnShowRssi = false;
        ButterKnife.bind(this);
        // The dispatcher calls initBluetooth only once the location permission is granted. The
        // direct call below makes sure myHandler and rxBleClient exist even if it is denied.
        MeizuHaloActivityPermissionsDispatcher.initBluetoothWithCheck(this);
        // If the permission is already granted, the dispatcher has just run initBluetooth, so this
        // second call creates myHandler again, fetches rxBleClient again and shows layout 1 once
        // more.
        initBluetooth();
        registerReceiver();
        // The view reports a brightness index; out-of-range values such as -1 or 11 are dropped,
        // so the lookup cannot fail. For example, index 0 writes {0x54, (byte) 0xAF}.
        iv_adjust.setOnLightChangeFresh((index) -> {
            if (index < 0 || index >= LIGHT_PARA.length) {
                return;
            }
            byte[] params = {0x54, LIGHT_PARA[index]};
            sendCmd(params);
        });
        // Every selection writes its mode command at once, and only music mode locks the
        // brightness view. rg_mode.check in onNotificationReceived also fires this listener when
        // the selection changes, so applying a device report writes the matching mode command
        // back.
        rg_mode.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_light:
                    iv_adjust.setForbiddenMode(false);
                    sendCmd(MODE_LIGHT);
                    break;
                case R.id.rb_music:
                    iv_adjust.setForbiddenMode(true);
                    sendCmd(MODE_MUSIC);
                    break;
                case R.id.rb_pulsate:
                    iv_adjust.setForbiddenMode(false);
                    sendCmd(MODE_PULSATE);
                    break;
            }
        });
        // Registered here and unregistered in onDestroy, so the Bluetooth and location broadcasts
        // can re-enable buttons for the whole life of the activity.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(mStatusReceive, intentFilter);
    }

    /**
     * Only 1 and 2 are handled; any other value leaves both the views and currentLayout as they
     * were.
     */
    private void showCurrentLayout(int layout) {
        switch (layout) {
            case 1://第一个布局
                bt_pairing.setClickable(true);//这里如果设置false,连接失败后,按钮将始终处于不可点击状态,
                lay_first.setVisibility(View.VISIBLE);
                lay_second.setVisibility(View.INVISIBLE);
                currentLayout = 1;
                break;
            case 2://第二个布局
                lay_first.setVisibility(View.INVISIBLE);
                lay_second.setVisibility(View.VISIBLE);
                currentLayout = 2;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super, so any connection callback that runs while the activity
        // finishes already sees it and returns.
        isUserExit = true;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The connection observable is bound to the PAUSE event, so pausing also ends any open
        // connection and the RSSI poll.
        super.onPause();
        // The timeout message is removed before the scan is disposed; disposing runs doFinally,
        // which clears scanDisposable, so the next pairing tap starts a new scan.
        if (isScanning()) {
            // cancel the pending scan timeout
            myHandler.removeMessages(3344);
            scanDisposable.dispose();
            bt_pairing.setText(R.string.restart_connect);
        }
    }

    @OnClick(R.id.connect) public void onConnectToggleClick() {
        // Returns while Bluetooth is off or before any device has been found; checking bleDevice
        // first keeps isConnected from running without a device.
        if (!isBLEOpen() || bleDevice == null) {
            return;
        }
        if (isConnected()) {
            triggerDisconnect();
        } else {
            // Subscribing opens the shared connection if it is not open yet, discovers services
            // and fetches the write characteristic. Errors go to onConnectionFailure, and
            // completion goes to onConnectionFinished, which shows the pairing layout. Completion
            // comes from the disconnect trigger or from a pause.
            connectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                    .flatMapSingle(services -> services.getCharacteristic(WRITE_UUID))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> connectButton.setText(R.string.connecting))
                    .subscribe(characteristic -> {
                        setupNotification();//这里就开始去接受通知
                        updateUI(characteristic);
                    }, this::onConnectionFailure, this::onConnectionFinished);
        }
    }

    /**
     * A tap during a scan cancels it; otherwise the tap checks location and Bluetooth, starts a
     * scan and schedules the 10-second timeout.
     */
    @OnClick(R.id.bt_pairing) public void onPairingClick() {
        if (isScanning()) {
            scanDisposable.dispose();
            bt_pairing.setText(R.string.restart_connect);
        } else {
            // From Android M on, BLE scanning needs location services; the button stays disabled
            // until mStatusReceive sees location turned back on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()) {
                bt_pairing.setEnabled(false);
                Toast.makeText(this, R.string.ScanException3, Toast.LENGTH_LONG).show();
                return;
            }
            // The button stays disabled until a STATE_ON broadcast reaches mStatusReceive.
            if (!isBLEOpen()) {//这里在中途如果有设置BLE又可以用了
                bt_pairing.setEnabled(false);
                Toast.makeText(this, R.string.ScanException0, Toast.LENGTH_LONG).show();
                return;
            }
            // The empty filter lets every advertising device through, and addScanResult matches
            // the name itself; doFinally clears scanDisposable whether the scan ends by error or
            // by dispose.
            scanDisposable = rxBleClient.scanBleDevices(new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build(),
                new ScanFilter.Builder().build())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::clearScanDisposable)
                .subscribe(this::addScanResult, this::onScanFailure);
            bt_pairing.setText(R.string.on_connectting);
            bt_pairing.setClickable(false);//配对中按钮不可点击
            // scan timeout after 10 seconds
            myHandler.sendEmptyMessageDelayed(3344, 10000L);
        }
    }

    @OnClick(R.id.tv_learn_more) public void onMoreClick() {
        // Hands the link to whatever activity handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/"));
        startActivity(intent);
    }

    // reads the RSSI every 2 seconds once started
    @OnClick(R.id.tv_cmd) public void onRssiClick() {
        if (!isOnShowRssi) {
            // The RSSI poll stops when the activity pauses or the connection ends; clearSubscription
            // then resets isOnShowRssi, so a tap after reconnecting starts the poll again.
            connectionObservable.compose(bindUntilEvent(ActivityEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::clearSubscription)
                .flatMap(connection -> Observable.interval(2, TimeUnit.SECONDS)
                    .flatMapSingle(tick -> connection.readRssi()))
                .subscribe(this::updateRssi, this::onConnectionFailure);
            // The flag is set right after subscribing, so a second tap shows the rssi_awake toast
            // instead of opening another poll on the same connection.
            isOnShowRssi = true;
        } else {
            Toast.makeText(this, R.string.rssi_awake, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the reading through the handler as arg1; the handler's 1314 case gives it to
     * displayRssi.
     */
    private void updateRssi(int bleRssi) {
        myHandler.sendMessage(myHandler.obtainMessage(1314, bleRssi, 0));
    }

    /**
     * Does nothing while the pairing layout is already shown; otherwise it switches back to
     * pairing, offers a restart and shows one warning.
     */
    private void onConnectionFailure(Throwable throwable) {
        if (isUserExit) {
            return;
        }
        if (currentLayout != 1) {
            showCurrentLayout(1);
            bt_pairing.setText(R.string.restart_connect);
            Snackbar.make(lay_view, R.string.warning, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same shared connection; the outer flatMap yields the notification stream once
     * notifications are enabled, doOnNext uses that moment to send the request, and the inner
     * flatMap unwraps the stream into single byte arrays.
     */
    private void setupNotification() {
        if (isConnected()) {
            Log.i(getClass().getSimpleName(), "enabled receive notify");
            connectionObservable.flatMap(connection -> connection.setupNotification(NOTIFY_UUID))
                .doOnNext(notificationObservable -> runOnUiThread(this::notificationHasBeenSetUp))
                .flatMap(notificationObservable -> notificationObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNotificationReceived, this::onNotificationSetupFailure);
        }
    }

    /**
     * Completion of the connect chain counts as a lost connection: a null characteristic takes
     * updateUI's failure branch.
     */
    private void onConnectionFinished() {
        updateUI(null);
    }

    /**
     * A successful write needs no follow-up; any answer from the device arrives through
     * notifications instead.
     */
    private void onWriteSuccess() {
    }

    /**
     * Handles write errors the same way as connection errors, so a failed command sends the user
     * back to the pairing layout.
     */
    private void onWriteFailure(Throwable throwable) {
        if (isUserExit) {
            return;
        }
        if (currentLayout != 1) {
            showCurrentLayout(1);
            bt_pairing.setText(R.string.restart_connect);
            Snackbar.make(lay_view, R.string.warning, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A null characteristic means the connection ended. A real one hides the connect button and
     * enables the mode buttons only if the characteristic allows writes: properties 0x08 give 0x08
     * & PROPERTY_WRITE > 0, so they are enabled, while 0x04 alone gives 0 and leaves them
     * disabled.
     */
    private void updateUI(BluetoothGattCharacteristic characteristic) {
        if (isUserExit) {
            return;
        }
        if (characteristic == null) {
            if (currentLayout != 1) {
                showCurrentLayout(1);
                bt_pairing.setText(R.string.restart_connect);
                Snackbar.make(lay_view, R.string.warning, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        // The text is reset to connect so the button no longer reads connecting from
        // doOnSubscribe.
        connectButton.setText(R.string.connect);
        connectButton.setVisibility(View.INVISIBLE);
        for (int i = 0; i < rg_mode.getChildCount(); i++) {
            View child = rg_mode.getChildAt(i);
            child.setEnabled(hasProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE));
        }
    }

    /**
     * Only two-byte reports are used, and other lengths are ignored. The first byte picks the mode
     * radio, and an unknown value leaves it unchanged. The second byte is looked up in LIGHT_PARA
     * to restore the brightness position, and no match leaves it unchanged. For example, {0x06,
     * LIGHT_PARA[2]} checks light mode and calls setDefaultlight(2).
     */
    private void onNotificationReceived(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (bytes.length == 2) {
            // update ui
            switch (bytes[0]) {
                case 0x01:
                    rg_mode.check(R.id.rb_music);
                    iv_adjust.setForbiddenMode(true);
                    break;
                case 0x06:
                    rg_mode.check(R.id.rb_light);
                    iv_adjust.setForbiddenMode(false);
                    break;
                case 0x07:
                    rg_mode.check(R.id.rb_pulsate);
                    iv_adjust.setForbiddenMode(false);
                    break;
            }
            for (int i = 0; i < LIGHT_PARA.length; i++) {
                if (bytes[1] == LIGHT_PARA[i]) {
                    iv_adjust.setDefaultlight(i);
                    break;
                }
            }
            // The layout changes only when a two-byte report arrives, so a connected device that
            // never answers the request keeps the user on the pairing layout.
            showCurrentLayout(2);
            // pairing finished
            myHandler.removeMessages(3344);
            return;
        }
    }

    /**
     * Apart from the exit check, a notification failure changes nothing on screen.
     */
    private void onNotificationSetupFailure(Throwable throwable) {
        if (isUserExit) {
            return;
        }
    }

    /**
     * Writes the single byte 0x55 once notifications are enabled; the reply it asks for is the
     * two-byte report handled by onNotificationReceived.
     */
    private void notificationHasBeenSetUp() {
        if (isConnected()) {
            Log.i(getClass().getSimpleName(), "send parameter require command");
            final byte[] command = new byte[] {0x55};
            // firstOrError takes the current connection from the replayed share as a Single, so
            // this subscription ends after one write and leaves the connection to its other
            // subscribers.
            connectionObservable.firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(WRITE_UUID, command))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(characteristic -> onWriteSuccess(), this::onWriteFailure);
        }
    }

    /**
     * A result counts as a match when either the name known to the system or the name decoded from
     * the scan record equals the expected name; both checks run and either one is enough.
     */
    private void addScanResult(ScanResult bleScanResult) {
        String deviceName = bleScanResult.getBleDevice().getName();
        Log.e("MeizuPairingActivity", "Found : ADDRESS = " + bleScanResult.getBleDevice().getMacAddress());
        // decodeDeviceName may return null, which the check below handles, so only the system name
        // can then match.
        String advertisedName = ScannerServiceParser.decodeDeviceName(bleScanResult.getScanRecord().getBytes());
        boolean isFound = false;
        if (deviceName != null) {
            if (deviceName.equals("MEIZU Laser")) {
                isFound = true;
            } else {
                Log.e("MeizuPairingActivity", "Found : deviceName = " + deviceName);
            }
        }
        if (advertisedName != null) {
            if (advertisedName.equals("MEIZU Laser")) {
                isFound = true;
            } else {
                Log.e("MeizuPairingActivity", "Found : advertisedName = " + advertisedName);
            }
        }
        if (isFound) {
            myHandler.removeMessages(3344);
            // Disposing runs doFinally, which clears scanDisposable, so the pairing button treats
            // the scan as stopped.
            scanDisposable.dispose();
            macAddress = bleScanResult.getBleDevice().getMacAddress();
            bleDevice = rxBleClient.getBleDevice(macAddress);
            // This only assembles the observable; nothing connects until the delayed connect click
            // subscribes to it.
            connectionObservable = prepareConnectionObservable();
            //尝试自动连接
            new Handler().postDelayed(() -> connectButton.performClick(), 50);
        } else {
            Log.e("MeizuPairingActivity", "not Found");
        }
    }

    /**
     * Creates the handler and fetches the BLE client that onPairingClick uses, so pairing taps
     * depend on this having run. It also shows the pairing layout; the screen size is only logged.
     */
    @NeedsPermission({
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    })
    public void initBluetooth() {
        myHandler = new MyHandler(this);
        rxBleClient = SampleApplication.getRxBleClient(this);
        showCurrentLayout(1);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.e("MeizuPairingActivity", "screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
    }

    /**
     * Calls made while disconnected, or with null, are dropped without notice; each call is a
     * separate one-shot write, and a failure goes to onWriteFailure.
     */
    private void sendCmd(byte[] bytes) { //发送指令
        if (isConnected() && bytes != null) {
            connectionObservable.firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(WRITE_UUID, bytes))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(characteristic -> onWriteSuccess(), this::onWriteFailure);
        }
    }

    /**
     * takeUntil ends the connection when the disconnect subject emits, and bindUntilEvent ends it
     * on pause. ReplayingShare keeps one connection while any subscriber remains and hands the
     * latest one to late subscribers.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return bleDevice.establishConnection(false) //<-- autoConnect flag
            .takeUntil(disconnectTriggerSubject)
            .compose(bindUntilEvent(ActivityEvent.PAUSE))
            .compose(ReplayingShare.instance());
    }

    /**
     * bleDevice is only set in addScanResult, so this needs a found device: onConnectToggleClick
     * returns before it while none was found, and sendCmd and setupNotification are only reached
     * after.
     */
    private boolean isConnected() {
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Reads scanDisposable, which doFinally clears whenever the scan ends.
     */
    private boolean isScanning() {
        return scanDisposable != null;
    }

    /**
     * A plain bit test on the property mask; a null characteristic gives false.
     */
    private boolean hasProperty(BluetoothGattCharacteristic characteristic, int property) {
        return characteristic != null && (characteristic.getProperties() & property) > 0;
    }

    /**
     * Only BleScanException gets a message; any other error ends the scan without a message, and
     * doFinally still clears scanDisposable.
     */
    private void onScanFailure(Throwable throwable) {
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    /**
     * Maps each known reason to its message string, with a generic message for unknown reasons,
     * and then resets the pairing button.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        @StringRes
        final int textResId;
        // map the scan failure reason to its message
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_DISABLED:
                textResId = R.string.ScanException1;
                break;
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                textResId = R.string.ScanException0;
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                textResId = R.string.ScanException2;
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                textResId = R.string.ScanException3;
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                textResId = R.string.ScanException4;
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                textResId = R.string.ScanException5;
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                textResId = R.string.ScanException7;
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                textResId = R.string.ScanException6;
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                textResId = R.string.ScanException8;
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                textResId = R.string.ScanException9;
                break;
            default:
                textResId = R.string.ScanException;
                break;
        }
        Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
        // The scan has already failed, so the pending timeout is removed and cannot fire later.
        myHandler.removeMessages(3344);
        bt_pairing.setClickable(true);
        // doFinally clears scanDisposable only after this returns, so the scan still counts as
        // running and this click stops it and shows the restart text; no new scan starts.
        bt_pairing.performClick();
    }

    /**
     * The emission ends the shared connection through takeUntil; the connect chain then completes,
     * which brings back the pairing layout.
     */
    private void triggerDisconnect() {
        disconnectTriggerSubject.onNext(true);
    }

    /**
     * Runs in the RSSI chain's doFinally, so a poll ended by pause, error or disconnect can be
     * started again.
     */
    private void clearSubscription() {
        isOnShowRssi = false;
    }

    /**
     * Runs in the scan's doFinally after completion, error or dispose, so isScanning stays in step
     * with the scan.
     */
    private void clearScanDisposable() {
        scanDisposable = null;
    }

    /**
     * Forwarding lets the dispatcher call initBluetooth, showLocationDenied or
     * onLocationNeverAskAgain according to the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MeizuHaloActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; OK repeats the permission request, and
     * cancel ends it as denied.
     */
    @OnShowRationale({
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    }) void showRationaleForLocation(PermissionRequest request) {
        new android.support.v7.app.AlertDialog.Builder(this).setPositiveButton(android.R.string.ok,(dialog, which) -> {
            request.proceed();
        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            request.cancel();
        }).setCancelable(false).setMessage(R.string.isPermission).show();
    }

    /**
     * Only informs the user; scanning still meets the location check or a
     * LOCATION_PERMISSION_MISSING scan error later.
     */
    @OnPermissionDenied({
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    })
    void showLocationDenied() {
        Snackbar.make(lay_view, R.string.resultOfDeny, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Both buttons only close the dialog; the message is all that points the user to the system
     * settings.
     */
    @OnNeverAskAgain({
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    })
    void onLocationNeverAskAgain() {
        new android.support.v7.app.AlertDialog.Builder(this).setPositiveButton(android.R.string.ok,(dialog, which) -> {
            dialog.cancel();
        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.cancel();
        }).setCancelable(false).setMessage(R.string.isToPermission).show();
    }

    /**
     * Combines macAddress from addScanResult with the formatted read_rssi string; it runs on the
     * main thread through MyHandler.
     */
    private void displayRssi(int rssi) {
        tv_rssi.setText("MAC:" + macAddress + "," + getString(R.string.read_rssi, rssi));
    }

    /**
     * Makes the button tappable again, since starting the scan made it unclickable. If the scan is
     * still running, the click disposes it and shows the restart text.
     */
    private void scanTimeout() { //无特殊需求，连接失败和超时统一处理
        bt_pairing.setClickable(true);
        bt_pairing.performClick();
        Toast.makeText(this, R.string.scan_timeout, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                isUserExit = true;
                this.finish();
                System.gc();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Holds the activity only through a weak reference, so a pending delayed message does not keep
     * it alive; messages that arrive after it is collected or finishing are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MeizuHaloActivity> activityWeakReference;

        MyHandler(MeizuHaloActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeizuHaloActivity activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case 3344: // scan timeout
                        activity.scanTimeout();
                        break;
                    case 1314: // rssi update
                        activity.displayRssi(msg.arg1);
                        break;
                }
            }
        }
    }

    /**
     * The receiver is kept in a field so onDestroy can unregister it.
     */
    private void registerReceiver() {
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//系统按下Home键广播
        registerReceiver(mHomeWatcherReceiver, filter);
    }

    /**
     * Finishes the activity when the close-system-dialogs broadcast gives the home key as its
     * reason; other reasons are ignored.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals handles a null action or a missing reason extra without throwing.
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
                    MeizuHaloActivity.this.finish();
                    System.gc();
                }
            }
        }
    }

    /**
     * Unregisters both receivers registered during onCreate; any exception, such as unregistering
     * a receiver that is not registered, is printed and skipped, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        if (mStatusReceive != null) {
            try {
                unregisterReceiver(mStatusReceive);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mHomeWatcherReceiver != null) {
            try {
                unregisterReceiver(mHomeWatcherReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private boolean isLocationEnabled() {
        // From KitKat on, location counts as off when LOCATION_MODE is off or the setting cannot
        // be read; on older versions it counts as off when the allowed-providers string is null or
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }

    /**
     * 判断蓝牙是否打开
     * @return true 为接通 false为断开
     */
    private boolean isBLEOpen() {
        // Without a Bluetooth service or adapter, as on hardware without Bluetooth, this reports
        // Bluetooth as off.
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
