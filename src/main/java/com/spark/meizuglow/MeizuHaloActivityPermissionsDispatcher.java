package com.spark.meizuglow;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the location permission check in front of initBluetooth: it runs straight away when
 * granted, shows a rationale first when the user declined before, or else asks the system.
 */
final class MeizuHaloActivityPermissionsDispatcher {
    private static final int REQUEST_INITBLUETOOTH = 0;
    private static final String[] PERMISSION_INITBLUETOOTH = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private MeizuHaloActivityPermissionsDispatcher() {
    }

    static void initBluetoothWithCheck(MeizuHaloActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBLUETOOTH)) {
            target.initBluetooth();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITBLUETOOTH)) {
            target.showRationaleForLocation(new MeizuHaloActivityPermissionsDispatcher.InitBluetoothPermissionRequest(target));
        } else {
            // Request code 0 must match REQUEST_INITBLUETOOTH and the case in
            // onRequestPermissionsResult, or the result is dropped.
            ActivityCompat.requestPermissions(target, PERMISSION_INITBLUETOOTH, 0);
        }
    }

    static void onRequestPermissionsResult(MeizuHaloActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 0:
                // Below target SDK 23 the grant array does not reflect the real state, so the
                // current permission is checked again instead.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBLUETOOTH)) {
                    target.showLocationDenied();
                    return;
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.initBluetooth();
                    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITBLUETOOTH)) {
                        target.onLocationNeverAskAgain();
                    } else {
                        target.showLocationDenied();
                    }

                    return;
                }
            default:
        }
    }

    /**
     * Holds the activity weakly so a pending rationale dialog does not keep a finished activity
     * alive; both actions do nothing once it is collected.
     */
    private static final class InitBluetoothPermissionRequest implements PermissionRequest {
        private final WeakReference<MeizuHaloActivity> weakTarget;

        private InitBluetoothPermissionRequest(MeizuHaloActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            MeizuHaloActivity target = (MeizuHaloActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, MeizuHaloActivityPermissionsDispatcher.PERMISSION_INITBLUETOOTH, 0);
        }

        public void cancel() {
            MeizuHaloActivity target = (MeizuHaloActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showLocationDenied();
        }
    }
}
