/*
 * Runs the launch path under Robolectric. After a key is set, launching the app activity should
 * initialize AppTrace and store the first session id. A second launch must draw a new session id
 * while the stored one stays. Background work is awaited by polling the shared executor's task
 * counters.
 */
package cn.net.shoot.sharetracesdk;

import static org.junit.Assert.*;

import android.os.Looper;

import app.AppTrace;
import app.ThreadHelper;
import bridge.AppActivityBridge;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvanex.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import storage.KeyValueStore;

@RunWith(RobolectricTestRunner.class)
public class ShareTraceTest {
    private static final ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) ThreadHelper.executor;

    // Bounded wait until every task handed to ThreadHelper has run.
    private static void drain() throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, and stops early once completed
        // tasks catch up with submitted ones. It does not fail when time runs out.
        for (int i = 0; i < 500 && EXECUTOR.getCompletedTaskCount() < EXECUTOR.getTaskCount(); i++) Thread.sleep(10);
    }

    private static AppTrace launch() throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        drain();
        return AppTrace.getInstance();
    }

    @Test
    public void firstLaunchStoresSessionIdAndLaterLaunchesKeepIt() throws Exception {
        drain();
        // The key given here is expected back in trace.traceKey after the launch.
        AppActivityBridge.checkKey("trace-key");
        AppTrace trace = launch();
        String first = trace.sessionId;
        assertTrue(trace.initialized);
        assertEquals("trace-key", trace.traceKey);
        assertNotNull(first);
        assertFalse(trace.needsTraceInit());
        assertEquals(first, KeyValueStore.getString("share_trace_init"));

        trace = launch();
        assertNotEquals(first, trace.sessionId);
        assertEquals(first, KeyValueStore.getString("share_trace_init"));
    }

    @Test
    public void nullTaskIsDroppedAndMainHandlerUsesMainLooper() {
        long before = EXECUTOR.getTaskCount();
        ThreadHelper.execute(null);
        // An unchanged task count shows that a null task is never submitted to the executor.
        assertEquals(before, EXECUTOR.getTaskCount());
        assertSame(Looper.getMainLooper(), ThreadHelper.getMainHandler().getLooper());
    }
}
