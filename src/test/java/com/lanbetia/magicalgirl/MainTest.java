/*
 * Starts Main through Robolectric's create, start and resume sequence and checks that the
 * lifecycle monitor reports it as RESUMED.
 */
package com.lanbetia.magicalgirl;

import static org.junit.Assert.assertEquals;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launcherActivityStartsAndResumes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(main));
    }
}
