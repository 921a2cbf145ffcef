package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsCategoryScreenAndAsksAboutLitresOnFirstRun() {
        Host host = new Host();
        MainActivity activity = host.launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.category), toolbar.getTitle());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("show_litres"));
    }
}
