package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the start. */
public class StartTest extends AppTest {

    @Test
    public void launchShowsCategoryScreenAndAsksAboutLitresOnFirstRun() {
        assertEquals(activity.getString(R.string.category), title());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("show_litres"));
    }
}
