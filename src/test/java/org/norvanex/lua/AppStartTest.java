/*
 * Checks that the package's launch intent resolves to AppActivity, and that building that activity
 * through its lifecycle does three things: it sets the static AppActivity.instance, initializes
 * the AppTrace singleton with the same Application, and writes a "start" record under the
 * AppsFlyerLib log tag.
 */
package org.norvanex.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.AppTrace;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsTheApp() {
        // Also prints the captured log records to standard out, so they can be seen when an assert
        // fails.
        ShadowLog.stream = System.out;
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A null result here means the manifest has no launcher entry for this package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, post-create, resume and visible, so everything done in those
        // callbacks has already happened before the asserts.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();

        assertSame(activity, AppActivity.instance);
        assertTrue(AppTrace.getInstance().initialized);
        assertSame(activity.getApplication(), AppTrace.getInstance().getApplication());
        // Passes if any record under the tag has exactly the message start.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(log -> log.msg.equals("start")));
    }
}
