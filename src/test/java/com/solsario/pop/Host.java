/*
 * Drives the app's services in tests: the constructor creates one AudioCacheService and registers
 * its binder, and runServices drains Robolectric's list of started services, idling loopers so
 * that each job and its broadcasts finish before the next one starts.
 */
package com.solsario.pop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric, which only records the services the app starts or binds:
 * it hands the bound AudioCacheService to bindService and runs each started service's intent.
 */
final class Host {
    /**
     * One instance serves both binds and started cache intents, so tests can query its cached
     * files afterwards.
     */
    final AudioCacheService cacheService;

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // This must run before an activity calls bindService, so that the call receives this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs the started services until none is left and every broadcast is delivered. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // The loop only ends once the queue is empty, so services started by earlier jobs are also
        // run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                if (intent.getAction() != null) { // Robolectric lists bindService's intent too
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                IntentService service = (IntentService) Robolectric
                        .buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1).get();
                // startCommand only queues the job on the service's own looper, which is read
                // reflectively; idling that looper runs it.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
