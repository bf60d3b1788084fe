package se.evnotor.jp.alarmclock.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.services.AlarmService;

/**
 * Test support: plays Android's part while the MQTT client works on its own threads. It runs the
 * main looper, creates a service on its first start, hands it every start intent, and destroys it
 * once it was stopped (by itself or by stopService), so the next start creates a new one.
 */
final class AndroidSide implements AutoCloseable {
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private int mStartId;

    /** Runs the main looper and hands on service starts and stops until the condition holds. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Sends the message once a second until the condition holds, since the app subscribes a moment
     * after it connects.
     */
    boolean publishUntil(MqttBroker broker, String topic, String payload, BooleanSupplier condition) throws Exception {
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

    /** Sends messages on the topic until an alarm rings, then dismisses it. */
    boolean alarmRingsOn(MqttBroker broker, String topic) throws Exception {
        boolean rang = publishUntil(broker, topic, "ring", () -> running(AlarmService.class) != null);
        // Messages still on their way ring the same alarm, which is then dismissed
        runUntil(() -> false, 1000);
        Context context = RuntimeEnvironment.getApplication();
        context.stopService(new Intent(context, AlarmService.class));
        runUntil(() -> running(AlarmService.class) == null, 1000);
        return rang;
    }

    /** The running instance of the service, or null. */
    <T extends Service> T running(Class<T> service) {
        ServiceController<? extends Service> controller = mRunning.get(service.getName());
        return controller == null ? null : service.cast(controller.get());
    }

    private void deliver() throws ClassNotFoundException {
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
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mRunning.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Destroys every service still running. */
    @Override
    public void close() {
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            controller.destroy();
        }
        mRunning.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
