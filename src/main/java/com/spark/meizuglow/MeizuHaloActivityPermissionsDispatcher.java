/*
 * Gates MeizuHaloActivity.initBluetooth behind the fine and coarse location permissions, which are
 * checked as one group. The same request code and permission array are shared by the direct
 * request and by the rationale object's proceed path, so both produce the same callback. The
 * activity must pass its permission results into onRequestPermissionsResult for the flow to
 * finish. Each outcome ends in exactly one activity call: initBluetooth, showLocationDenied or
 * onLocationNeverAskAgain.
 */
package com.spark.meizuglow;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the location permission check in front of initBluetooth: it runs straight away when
 * granted, shows a rationale first when the user declined before, or else asks the system.
 */
final class MeizuHaloActivityPermissionsDispatcher {
    /**
     * The switch in onRequestPermissionsResult matches on this code; results with any other code
     * fall to the default branch and are ignored.
     */
    private static final int REQUEST_INITBLUETOOTH = 0;
    private static final String[] PERMISSION_INITBLUETOOTH = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private MeizuHaloActivityPermissionsDispatcher() {
    }

    /**
     * Checks run in a fixed order: already granted, then rationale, then a plain system request.
     * The result of that request comes back later through onRequestPermissionsResult.
     */
    static void initBluetoothWithCheck(MeizuHaloActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBLUETOOTH)) {
            target.initBluetooth();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITBLUETOOTH)) {
            target.showRationaleForLocation(new InitBluetoothPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_INITBLUETOOTH, REQUEST_INITBLUETOOTH);
        }
    }

    static void onRequestPermissionsResult(MeizuHaloActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_INITBLUETOOTH:
                // For apps targeting below Android M, grantResults is not relied on; the actual
                // permission state is rechecked, and a missing permission shows the denied
                // message.
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBLUETOOTH)) {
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
     * Handed to the activity's rationale UI. The weak reference lets the activity be collected if
     * the UI outlives it; proceed repeats the system request and cancel reports denial.
     */
    private static final class InitBluetoothPermissionRequest implements PermissionRequest {
        private final WeakReference<MeizuHaloActivity> weakTarget;

        private InitBluetoothPermissionRequest(MeizuHaloActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            MeizuHaloActivity target = this.weakTarget.get();
            // If the activity is gone, the user's choice is dropped.
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_INITBLUETOOTH, REQUEST_INITBLUETOOTH);
        }

        public void cancel() {
            MeizuHaloActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showLocationDenied();
        }
    }
}
