package com.spark.meizuglow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (`mvn -q test -Dtest=AppStart`, see the README): Robolectric is the Android host
 * here. It turns Bluetooth on, grants location, opens the launcher activity that the manifest names
 * and prints what the screen shows. Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Location is granted before the activity opens, so it starts without a permission
        // request, as MeizuHaloActivityTest checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        // The class comes from the manifest's launch intent. Without a launcher entry, launch is
        // null and the next line throws.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // before they are printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Opened " + launcher.getSimpleName() + " (application " + application.getClass().getSimpleName() + ")");
        print(activity, activity.findViewById(R.id.lay_view), "  ");
    }

    /** Prints the visible views with an id, and the texts that they show. */
    private static void print(Activity activity, View view, String indent) {
        // INVISIBLE and GONE both count as hidden, and the children of a hidden view are not
        // walked.
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(indent + activity.getResources().getResourceEntryName(view.getId()) + ": hidden");
            return;
        }
        // Views without an id are not printed, but their children still are.
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + activity.getResources().getResourceEntryName(view.getId()) + ": "
                + view.getClass().getSimpleName() + text + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
