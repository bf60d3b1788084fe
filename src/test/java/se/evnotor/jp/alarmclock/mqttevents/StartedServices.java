package se.evnotor.jp.alarmclock.mqttevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: plays Android's part for the services the app starts. A service is created on its
 * first start, gets every start intent through onStartCommand, and is destroyed once it was stopped
 * (by itself or by stopService), so the next start creates a new one.
 */
final class StartedServices {
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private int mStartId;

    /** Hands every service start and stop the app asked for since the last call to the service. */
    void deliver() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        mRunning.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = mRunning.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mRunning.get(name);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mRunning.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Destroys every service still running. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            controller.destroy();
        }
        mRunning.clear();
    }
}
