package com.spark.meizuglow;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the location permission check in front of initAudio: it runs straight away when granted,
 * shows a rationale first when the user declined before, or else asks the system.
 */
final class MeizuHaloActivityPermissionsDispatcher {
    private static final int REQUEST_INITAUDIO = 0;
    private static final String[] PERMISSION_INITAUDIO = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private MeizuHaloActivityPermissionsDispatcher() {
    }

    static void initAudioWithCheck(MeizuHaloActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITAUDIO)) {
            target.initAudio();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITAUDIO)) {
            target.showRationaleForRecord(new MeizuHaloActivityPermissionsDispatcher.InitAudioPermissionRequest(target));
        } else {
            // Request code 0 must match REQUEST_INITAUDIO and the case in
            // onRequestPermissionsResult, or the result is dropped.
            ActivityCompat.requestPermissions(target, PERMISSION_INITAUDIO, 0);
        }
    }

    static void onRequestPermissionsResult(MeizuHaloActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 0:
                // Below target SDK 23 the grant array does not reflect the real state, so the
                // current permission is checked again instead.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_INITAUDIO)) {
                    target.showRecordDenied();
                    return;
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.initAudio();
                    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITAUDIO)) {
                        target.onRecordNeverAskAgain();
                    } else {
                        target.showRecordDenied();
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
    private static final class InitAudioPermissionRequest implements PermissionRequest {
        private final WeakReference<MeizuHaloActivity> weakTarget;

        private InitAudioPermissionRequest(MeizuHaloActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            MeizuHaloActivity target = (MeizuHaloActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, MeizuHaloActivityPermissionsDispatcher.PERMISSION_INITAUDIO, 0);
        }

        public void cancel() {
            MeizuHaloActivity target = (MeizuHaloActivity)this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showRecordDenied();
        }
    }
}
