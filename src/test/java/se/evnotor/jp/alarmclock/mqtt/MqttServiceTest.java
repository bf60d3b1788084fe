/*
 * Runs MqttForegroundService against real mosquitto brokers. The first test starts its own
 * mosquitto on a free port and points the app at it. It queues a publish and stores a one-shot
 * subscription, then kills and restarts mosquitto and runs the reconnect and keep-alive workers by
 * hand, building WorkerParameters from the enqueued WorkInfo. The second test, on MqttBroker.PORT,
 * checks that a Wi-Fi wait registers one network callback that is removed on destroy or once Wi-Fi
 * arrives. It also checks that connect failures split by a success never raise the
 * maximum-attempts error. Connection state is read from the static
 * MqttForegroundService.connectionState, and failures are counted as error titles in LogDatabase.
 */
package se.evnotor.jp.alarmclock.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.evnotor.jp.alarmclock.AndroidServices;
import se.evnotor.jp.alarmclock.LocalServer;
import se.evnotor.jp.alarmclock.MqttBroker;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.ViewActions;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.MqttPublishHolder;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.LogDatabase;
import se.evnotor.jp.alarmclock.services.MqttForegroundService;
import se.evnotor.jp.alarmclock.services.workers.MqttKeepAliveWorker;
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
        // The test runs its own mosquitto process on a free port, so it can kill that process and
        // restart it on the same number.
        int port = LocalServer.freePort();
        Process mosquitto = LocalServer.start(port, "mosquitto", "-p", String.valueOf(port));
        try (AndroidServices android = new AndroidServices()) {
            MqttBroker.configureApp("j16/");
            // The MQTT_Port preference is stored as a string, pointing the app at this process
            // instead of the default broker.
            DataModel.getDataModel().getPreferences().setString("MQTT_Port", String.valueOf(port));
            AlarmValuesHolder alarm = new AlarmValuesHolder();
            alarm.setAlarmTime(System.currentTimeMillis() + 3_600_000);
            AlarmHandler.createNewAlarm(context, alarm);
            SubscriptionModel subscription = new SubscriptionModel();
            subscription.setTopic("j16/ring");
            // This is a one-shot subscription tied to the alarm just created; alarmRingsOn later
            // checks that a message on j16/ring rings this alarm's id.
            subscription.setIncomeType(SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT);
            subscription.setAlarmId(alarm.getAlarmId());

            // The service starts with a subscription and a message queued before it is connected
            MqttBroker broker = new MqttBroker(port);
            subscription.save();
            // publishPayload is called before the service has connected. Topic "queued" is
            // expected as j16/queued on the broker, so the app prefix is added when the message is
            // sent.
            MqttSettingsHandler.publishPayload(message("first"));
            android.runUntil(() -> false, 0);
            assertEquals("first", broker.await("j16/queued", 10000));
            assertEquals(alarm.getAlarmId(), android.alarmRingsOn(broker, "j16/ring"));

            // The broker restarts: the connection is lost, the reconnect work connects again
            broker.close();
            mosquitto.destroy();
            mosquitto.waitFor();
            // The lost connection must show in connectionState before the restart, so the
            // CONNECTED seen later comes from a new connection.
            assertTrue(android.runUntil(() -> MqttForegroundService.DISCONNECTED.equals(MqttForegroundService.connectionState), 5000));
            mosquitto = LocalServer.start(port, "mosquitto", "-p", String.valueOf(port));
            broker = new MqttBroker(port);
            runReconnectWork(context);
            assertTrue(android.runUntil(() -> MqttForegroundService.CONNECTED.equals(MqttForegroundService.connectionState), 5000));
            // A second queued message and a second ring show that both the publish queue and the
            // subscription work again after the reconnect.
            MqttSettingsHandler.publishPayload(message("again"));
            android.runUntil(() -> false, 0);
            assertEquals("again", broker.await("j16/queued", 10000));
            assertEquals(alarm.getAlarmId(), android.alarmRingsOn(broker, "j16/ring"));
            // The keep-alive work reaches the connected service through its binding
            shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context,
                    MqttForegroundService.class), android.running(MqttForegroundService.class).onBind(null));
            // Success requires the worker, on its own thread, to reach the service through the
            // binder registered just above.
            assertEquals(ListenableWorker.Result.success(), runKeepAliveWork(context, android));
            broker.close();
        } finally {
            // The variable was reassigned at the restart, so this destroys the mosquitto process
            // that is running now.
            mosquitto.destroy();
        }
    }

    @Test
    public void aWifiWaitLeavesNoNetworkCallbackAndOnlyFailuresInARowStopTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        MqttBroker.ensureRunning();
        MqttBroker.configureApp("j16w/");
        // Wi-Fi mode makes connect wait for Wi-Fi through a ConnectivityManager network callback;
        // the asserts below see exactly one callback registered.
        DataModel.getDataModel().getPreferences().setBoolean("MQTT_WIFI_MODE", true);
        // The service stops while it waits for Wi-Fi
        ServiceController<MqttForegroundService> controller = Robolectric.buildService(MqttForegroundService.class).create();
        controller.get().connect();
        assertEquals(1, shadowOf(network).getNetworkCallbacks().size());
        controller.destroy();
        // destroy must unregister the callback that connect registered while it waited for Wi-Fi.
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());
        // Wi-Fi comes, the service connects
        MqttForegroundService service = Robolectric.buildService(MqttForegroundService.class).create().get();
        service.connect();
        // Robolectric now reports a connected Wi-Fi network, and each registered callback is told
        // it is available. The list is copied first because a callback may unregister itself while
        // the loop runs.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(network).getNetworkCallbacks())) {
            callback.onAvailable(network.getActiveNetwork());
        }
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());

        // 15 failed connects, one that succeeds, 15 more: the service keeps trying
        assertTrue(ViewActions.waitFor(() -> service.mCustomMqttAsyncClient.isConnected(), 5000));
        // Nothing listens on this free port, so a connect there fails.
        String closedPort = String.valueOf(LocalServer.freePort());
        // Trace: i 0 to 14 fail (15 failures), i 15 connects to MqttBroker.PORT, and i 16 to 30
        // fail (15 more). The client is dropped and the port changed only at i 0, 15 and 16, where
        // the outcome switches.
        for (int i = 0; i < 31; i++) {
            boolean fails = i != 15;
            if (i == 0 || i == 15 || i == 16) {
                if (service.mCustomMqttAsyncClient.isConnected()) {
                    service.mCustomMqttAsyncClient.disconnect().waitForCompletion();
                }
                // After the disconnect, the next connect starts with no client.
                service.mCustomMqttAsyncClient = null;
                DataModel.getDataModel().getPreferences().setString("MQTT_Port", fails ? closedPort : String.valueOf(MqttBroker.PORT));
            }
            // A failure must add at least one error row beyond this count; a success must reach
            // isConnected instead.
            int errors = errors().size();
            service.connect();
            assertTrue(ViewActions.waitFor(() -> fails ? errors().size() > errors : service.mCustomMqttAsyncClient.isConnected(), 5000));
        }
        // With 20 as the format argument, the max-attempts message must be absent: 15 failures,
        // then a success, then 15 more never make 20 in a row.
        assertFalse(errors().contains(context.getString(R.string.mqtt_max_connection_attempts, 20)));
    }

    /**
     * Collects the titles of every error-level log row; a null cursor yields an empty list. The
     * first title is read before any moveToNext, so the loop relies on getLogs returning a cursor
     * already on its first row.
     */
    private static List<String> errors() {
        List<String> titles = new ArrayList<>();
        Cursor errors = LogDatabase.getLogs(LogDatabase.LOG_LEVEL_ERROR);
        for (int i = 0; errors != null && i < errors.getCount(); i++, errors.moveToNext()) {
            titles.add(errors.getString(errors.getColumnIndexOrThrow(LogDatabase.LOG_TITLE)));
        }
        return titles;
    }

    /** Runs the enqueued keep-alive work on a worker thread, as WorkManager does, while the main thread runs. */
    private static ListenableWorker.Result runKeepAliveWork(Context context, AndroidServices android) throws Exception {
        // Takes the first work item tagged for keep-alive; if none is enqueued, get(0) throws and
        // the test fails.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag("work_request_keep_alive").get().get(0);
        WorkerParameters parameters = new WorkerParameters(work.getId(), work.getOutputData(), work.getTags(),
                new WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), Runnable::run, null, null, null, null);
        // doWork runs in a FutureTask on a separate thread. runUntil keeps the main thread running
        // until the task is done, and get with a one-second limit then returns the result or
        // throws.
        FutureTask<ListenableWorker.Result> run = new FutureTask<>(new MqttKeepAliveWorker(context, parameters)::doWork);
        new Thread(run).start();
        android.runUntil(run::isDone, 5000);
        return run.get(1, TimeUnit.SECONDS);
    }

    private static MqttPublishHolder message(String payload) {
        MqttPublishHolder holder = new MqttPublishHolder();
        // Only the type, topic and payload are set; the rest of the holder keeps its defaults.
        holder.setType(MqttPublishHolder.TYPE_TEST);
        holder.setTopic("queued");
        holder.setMessage(payload);
        return holder;
    }

    /** Runs the enqueued reconnect work as WorkManager does once the network is there. */
    private static void runReconnectWork(Context context) throws Exception {
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("work_request_reconnect").get()) {
            // Only work still ENQUEUED is run, and only the first such item; it must return
            // success.
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkerParameters parameters = new WorkerParameters(work.getId(), work.getOutputData(), work.getTags(),
                        new WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), Runnable::run, null, null, null, null);
                assertEquals(androidx.work.ListenableWorker.Result.success(), new MqttReconnectWorker(context, parameters).doWork());
                return;
            }
        }
        // Reached when no reconnect work is ENQUEUED.
        throw new AssertionError("No reconnect work enqueued");
    }
}
