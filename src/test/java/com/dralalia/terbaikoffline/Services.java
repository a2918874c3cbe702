package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records the intents the app starts services with but runs none of them: this
 * delivers them as Android would. A service the app has bound gets the intent on its live
 * instance; any other is created once and kept; an IntentService's work is awaited.
 */
final class Services {
    private static final Map<Class<?>, Service> started = new HashMap<>();
    private static int startId;

    private Services() {
    }

    /** Forgets the services started by an earlier test. */
    static void reset() {
        started.clear();
    }

    /** Delivers every started intent, and those they start in turn, then runs the main looper. */
    static void drain() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
    }

    static void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void deliver(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Service service = bound(intent.getComponent());
        if (service != null && intent.getAction() == null) {
            return; // Robolectric records a bind intent as started too
        }
        if (service == null) {
            service = started.get(cls);
        }
        if (service == null) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            service = controller.get();
            started.put(cls, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            shadowOf(looper).idle();
        }
    }

    /** The instance Robolectric created for the app's bindService calls, else null. */
    static Service bound(ComponentName component) throws Exception {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Object realBound = field(instrumentation, ShadowInstrumentation.class, "realBoundServices");
        Object record = ((Map<?, ?>) field(realBound, "records")).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    static Object field(Object target, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object field(Object target, String name) throws Exception {
        return field(target, target.getClass(), name);
    }
}
