package se.evnotor.jp.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.services.AlarmService;

/**
 * Test support: plays Android's part for the services the app starts, stops and binds. A service is
 * created on its first start or bind, gets each start intent through onStartCommand as a copy that
 * went through a parcel (as on a device), and is destroyed once it was stopped (by itself or by
 * stopService) while nothing binds it, so the next start creates a new one.
 */
public final class AndroidServices implements AutoCloseable {
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private final Set<String> mBound = new HashSet<>();
    private final List<String> mPublished = new ArrayList<>();
    private int mStartId;

    /** Creates the service so that bindService connects to it, as BIND_AUTO_CREATE would. */
    public <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        mRunning.put(serviceClass.getName(), controller);
        mBound.add(serviceClass.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller.get();
    }

    /** The running instance of the service, or null. */
    public <T extends Service> T running(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Hands each stop and start the app asked for since the last call to its service. */
    public void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : mRunning.keySet().toArray(new String[0])) {
            stopIfStoppedBySelf(name);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intent = throughParcel(intent);
            String name = intent.getComponent().getClassName();
            MqttPublishHolder holder = intent.getParcelableExtra("publish_holder_parcel");
            if (holder != null) {
                mPublished.add(holder.getTopic());
            }
            stopIfStoppedBySelf(name);
            ServiceController<? extends Service> controller = mRunning.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                mRunning.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** The intent as the service gets it on a device: a copy through a parcel, not the very extras the sender still changes. */
    private static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(AndroidServices.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private void stopIfStoppedBySelf(String name) {
        ServiceController<? extends Service> controller = mRunning.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            stop(name);
        }
    }

    private void stop(String name) {
        if (!mBound.contains(name) && mRunning.containsKey(name)) {
            mRunning.remove(name).destroy();
        }
    }

    /** The topics (without prefix) the app handed to the MQTT service since the last call. */
    public List<String> takePublished() {
        List<String> topics = new ArrayList<>(mPublished);
        mPublished.clear();
        return topics;
    }

    /** Runs the main looper and hands on service starts and stops until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        return ViewActions.waitFor(() -> {
            deliver();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * Sends the message once a second until the condition holds, since the app subscribes a moment
     * after it connects.
     */
    public boolean publishUntil(MqttBroker broker, String topic, String payload, BooleanSupplier condition) {
        long[] next = {0};
        return runUntil(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                try {
                    broker.publish(topic, payload);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Sends messages on the topic until an alarm rings, then dismisses it; gives the ringing alarm's id, or 0 if none rang. */
    public int alarmRingsOn(MqttBroker broker, String topic) {
        publishUntil(broker, topic, "ring", () -> running(AlarmService.class) != null
                && shadowOf(running(AlarmService.class)).getLastForegroundNotification() != null);
        AlarmService service = running(AlarmService.class);
        int rang = service == null ? 0 : shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent)
                .getSavedIntent().getIntExtra("alarm_id", 0);
        // Messages still on their way ring the same alarm, which is then dismissed
        runUntil(() -> false, 1000);
        Context context = RuntimeEnvironment.getApplication();
        context.stopService(new Intent(context, AlarmService.class));
        runUntil(() -> running(AlarmService.class) == null, 1000);
        return rang;
    }

    /** Destroys every service still running. */
    @Override
    public void close() {
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            controller.destroy();
        }
        mRunning.clear();
        ViewActions.idle();
    }
}
