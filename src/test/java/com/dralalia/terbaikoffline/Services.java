/*
 * Delivers the service intents that Robolectric only records. drain repeatedly takes the next
 * recorded start intent and passes it to deliver, idling the main looper between deliveries so
 * that intents started in turn are picked up in the same call. Instances stay in a static map
 * across drains until reset clears it, so a service sees successive intents as a live one would,
 * and startId grows with every start. reset must run before each test's screen starts. The
 * reflective helpers read private fields of Robolectric and the framework to find bound instances
 * and IntentService loopers.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records the intents the app starts services with but runs none of them: this
 * delivers them as Android would. A service the app has bound gets the intent on its live
 * instance; any other is created once and kept; an IntentService's work is awaited.
 */
final class Services {
    /**
     * One kept instance per service class, used when the app has not bound that class.
     */
    private static final Map<Class<?>, Service> started = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across tests.
     */
    private static int startId;

    private Services() {
    }

    /**
     * Forgets what an earlier test left in the process: the services it started, the receivers of
     * the support library's static LocalBroadcastManager, the managers' current lists and the
     * cache index; the device has its shared storage.
     */
    static void reset() throws Exception {
        started.clear();
        // Clearing the singleton makes the next getInstance build a new manager without the
        // receivers of destroyed screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Audio559876_PlaylistManager.setCurrentPlaylist(null);
        Audio559877_PlaylistManager.setCurrentPlaylist(null);
        Audio571738_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putMap(Storage.CACHE_FILE, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Delivers every started intent, and those they start in turn, then runs the main looper.
     * Returns the intents delivered.
     */
    static List<Intent> drain() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> delivered = new ArrayList<>();
        idle();
        // Idles after each delivery so that intents started by that service are queued before the
        // next poll; the loop ends only when none are left.
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            delivered.add(intent);
            deliver(intent);
        }
        return delivered;
    }

    static void idle() throws Exception {
        // Five idles, each followed by a 20 ms sleep, give work posted back from other threads
        // about 100 ms to reach the main looper before the final idle.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void deliver(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // A bound instance is preferred; an intent without an action for a bound service is
        // skipped.
        Service service = bound(intent.getComponent());
        if (service != null && intent.getAction() == null) {
            return; // Robolectric records a bind intent as started too
        }
        // Falls back to the kept instance, and creates and keeps a new one only the first time a
        // class is started.
        if (service == null) {
            service = started.get(cls);
        }
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            started.put(cls, service);
        }
        // Passes flags 0 and a new start id, as the system would.
        service.onStartCommand(intent, 0, ++startId);
        awaitWork(service);
    }

    /** Creates the intent's service and hands it the intent, without awaiting its work. */
    static Service start(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Awaits an IntentService's work on its worker thread. */
    static void awaitWork(Service service) throws Exception {
        if (service instanceof IntentService) {
            // Idling the worker looper runs onHandleIntent for the queued intents before this
            // returns.
            shadowOf((Looper) field(service, IntentService.class, "mServiceLooper")).idle();
        }
    }

    /** The instance Robolectric created for the app's bindService calls, else null. */
    static Service bound(ComponentName component) throws Exception {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        // realBoundServices holds a record for each component, carrying the instance created for
        // bindService.
        Object realBound = field(instrumentation, ShadowInstrumentation.class, "realBoundServices");
        Object record = ((Map<?, ?>) field(realBound, "records")).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    static Object field(Object target, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Looks only in the target's own runtime class, not in its superclasses.
     */
    static Object field(Object target, String name) throws Exception {
        return field(target, target.getClass(), name);
    }
}
