package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetApi();
    }

    @Test
    public void guestSeesFiveTabsAndTheSpheres() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, activity.adapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTabScan).getVisibility());
        TestSupport.idleUntil(() -> {
            ListView lv = activity.findViewById(R.id.lvSpheres);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
    }
}
