package com.spark.meizuglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.polidea.rxandroidble2.RxBleClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeizuHaloActivityTest {

    @Test
    public void opensOnPairingScreenWithEveryViewBoundAndTheAppsClient() throws Exception {
        MeizuHaloActivity activity = Robolectric.buildActivity(MeizuHaloActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.lay_first.getVisibility());
        assertEquals(View.INVISIBLE, activity.lay_second.getVisibility());
        for (View view : new View[] {activity.bt_pairing, activity.connectButton, activity.rg_mode, activity.tv_cmd,
            activity.tv_rssi, activity.iv_adjust, activity.lay_view}) {
            assertNotNull(view);
        }
        RxBleClient client = SampleApplication.getRxBleClient(RuntimeEnvironment.getApplication());
        assertNotNull(client);
        java.lang.reflect.Field field = MeizuHaloActivity.class.getDeclaredField("rxBleClient");
        field.setAccessible(true);
        assertSame(client, field.get(activity));
    }
}
