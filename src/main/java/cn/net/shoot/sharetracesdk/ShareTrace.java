/*
 * Prepares the shared AppTrace singleton at launch: it stores the application and the configured
 * trace key, draws a fresh random session id on every call and marks the trace initialized. When
 * needsTraceInit reports true, a background task writes that session id under the share_trace_init
 * key.
 */
package cn.net.shoot.sharetracesdk;

import android.app.Application;

import java.util.UUID;

import app.AppTrace;
import app.ThreadHelper;
import storage.KeyValueStore;
import support.SdkConfig;

public class ShareTrace {
    public static void init(Application application) {
        final AppTrace trace = AppTrace.getInstance();
        trace.application = application;
        trace.traceKey = SdkConfig.traceKey;
        trace.sessionId = UUID.randomUUID().toString();
        trace.initialized = true;

        // Only the first launch stores its session id; later launches keep that value.
        if (trace.needsTraceInit()) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    KeyValueStore.putString("share_trace_init", trace.sessionId);
                }
            });
        }
    }
}
