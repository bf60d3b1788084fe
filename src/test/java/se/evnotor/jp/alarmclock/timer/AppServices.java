package se.evnotor.jp.alarmclock.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.evnotor.jp.alarmclock.data.MqttPublishHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support: plays Android's part for the services the app starts, stops and binds. A service is
 * created on its first start or bind, gets each start intent through onStartCommand, and is destroyed
 * when stopped while nothing binds it.
 */
final class AppServices {
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private final Map<String, Boolean> mBound = new HashMap<>();
    private final List<String> mPublished = new ArrayList<>();
    private int mStartId;

    /** Creates the service so that bindService connects to it, as BIND_AUTO_CREATE would. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        mRunning.put(serviceClass.getName(), controller);
        mBound.put(serviceClass.getName(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), controller.get().onBind(intent));
        return controller.get();
    }

    /** The running instance of the service, or null. */
    <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Hands each stop and start the app asked for since the last call to its service. */
    void deliver() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        for (String name : mRunning.keySet().toArray(new String[0])) {
            if (shadowOf(mRunning.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intent = parcelled(intent);
            String name = intent.getComponent().getClassName();
            MqttPublishHolder holder = intent.getParcelableExtra("publish_holder_parcel");
            if (holder != null) {
                mPublished.add(holder.getTopic());
            }
            ServiceController<? extends Service> controller = mRunning.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mRunning.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** A copy as Android hands it over; Robolectric would hand on the very extras the sender still changes. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(AppServices.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** The topics (without prefix) the app handed to the MQTT service since the last call. */
    List<String> takePublished() {
        List<String> topics = new ArrayList<>(mPublished);
        mPublished.clear();
        return topics;
    }

    private void stop(String name) {
        if (!mBound.containsKey(name) && mRunning.containsKey(name)) {
            mRunning.remove(name).destroy();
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
