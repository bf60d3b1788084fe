package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.LocalServer;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.services.workers.MqttReconnectWorker;

/**
 * J16: the MQTT service connects, publishes what was queued before it was connected, subscribes
 * the stored subscriptions, and after its broker restarts the reconnect work connects it again.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    @Test
    public void publishesQueueSubscribesAndReconnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = LocalServer.freePort();
        Process mosquitto = LocalServer.start(port, "mosquitto", "-p", String.valueOf(port));
        try (AndroidServices android = new AndroidServices()) {
            MqttBroker.configureApp("j16/");
            DataModel.getDataModel().getPreferences().setString("MQTT_Port", String.valueOf(port));
            AlarmValuesHolder alarm = new AlarmValuesHolder();
            alarm.setAlarmTime(System.currentTimeMillis() + 3_600_000);
            AlarmHandler.createNewAlarm(context, alarm);
            SubscriptionModel subscription = new SubscriptionModel();
            subscription.setTopic("j16/ring");
            subscription.setIncomeType(SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT);
            subscription.setAlarmId(alarm.getAlarmId());

            // The service starts with a subscription and a message queued before it is connected
            MqttBroker broker = new MqttBroker(port);
            subscription.save();
            MqttSettingsHandler.publishPayload(message("first"));
            android.runUntil(() -> false, 0);
            assertEquals("first", broker.await("j16/queued", 10000));
            assertEquals(alarm.getAlarmId(), android.alarmRingsOn(broker, "j16/ring"));

            // The broker restarts: the connection is lost, the reconnect work connects again
            broker.close();
            mosquitto.destroy();
            mosquitto.waitFor();
            assertTrue(android.runUntil(() -> MqttForegroundService.DISCONNECTED.equals(MqttForegroundService.connectionState), 5000));
            mosquitto = LocalServer.start(port, "mosquitto", "-p", String.valueOf(port));
            broker = new MqttBroker(port);
            runReconnectWork(context);
            assertTrue(android.runUntil(() -> MqttForegroundService.CONNECTED.equals(MqttForegroundService.connectionState), 5000));
            MqttSettingsHandler.publishPayload(message("again"));
            android.runUntil(() -> false, 0);
            assertEquals("again", broker.await("j16/queued", 10000));
            assertEquals(alarm.getAlarmId(), android.alarmRingsOn(broker, "j16/ring"));
            broker.close();
        } finally {
            mosquitto.destroy();
        }
    }

    private static MqttPublishHolder message(String payload) {
        MqttPublishHolder holder = new MqttPublishHolder();
        holder.setType(MqttPublishHolder.TYPE_TEST);
        holder.setTopic("queued");
        holder.setMessage(payload);
        return holder;
    }

    /** Runs the enqueued reconnect work as WorkManager does once the network is there. */
    private static void runReconnectWork(Context context) throws Exception {
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("work_request_reconnect").get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkerParameters parameters = new WorkerParameters(work.getId(), work.getOutputData(), work.getTags(),
                        new WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), Runnable::run, null, null, null, null);
                assertEquals(androidx.work.ListenableWorker.Result.success(), new MqttReconnectWorker(context, parameters).doWork());
                return;
            }
        }
        throw new AssertionError("No reconnect work enqueued");
    }
}
