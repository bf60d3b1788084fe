package se.evnotor.jp.alarmclock.mqttevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: plays Android's part for the services the app starts. A service is created on its
 * first start, gets every start intent through onStartCommand, and is destroyed once it was stopped
 * (by itself or by stopService), so the next start creates a new one. As on a device, the service
 * gets a copy of the intent that went through a parcel.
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
            controller.withIntent(throughParcel(intent)).startCommand(0, ++mStartId);
        }
    }

    /** The intent as the service gets it on a device: written to a parcel and read back. */
    private static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(StartedServices.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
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
