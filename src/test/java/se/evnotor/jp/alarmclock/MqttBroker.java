package se.evnotor.jp.alarmclock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Test support: Debian's mosquitto on 127.0.0.1:1883 (started when nothing listens there), the app's
 * MQTT settings pointed at it, and a client that records what reaches the broker or sends to the app.
 */
public final class MqttBroker implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private final MqttClient mClient;
    private final List<String[]> mMessages = new ArrayList<>();

    /** Starts mosquitto if needed and connects a recording client subscribed to every topic. */
    public MqttBroker() throws Exception {
        this(startedPort());
    }

    /** Connects a recording client subscribed to every topic to a broker already listening on the port. */
    public MqttBroker(int port) throws Exception {
        mClient = new MqttClient("tcp://" + HOST + ":" + port, MqttClient.generateClientId(), new MemoryPersistence());
        mClient.connect();
        mClient.subscribe("#", (topic, message) -> {
            synchronized (mMessages) {
                mMessages.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
                mMessages.notifyAll();
            }
        });
    }

    private static int startedPort() throws Exception {
        ensureRunning();
        return PORT;
    }

    public static void ensureRunning() throws Exception {
        if (!LocalServer.listening(PORT)) {
            LocalServer.start(PORT, "mosquitto", "-p", String.valueOf(PORT));
        }
    }

    /** Points the app's MQTT settings (host, port, topic prefix) at the broker. */
    public static void configureApp(String topicPrefix) {
        DataModel.getDataModel().getPreferences().setString("MQTT_Host", HOST);
        DataModel.getDataModel().getPreferences().setString("MQTT_Port", String.valueOf(PORT));
        DataModel.getDataModel().setMqttTopicPrefix(topicPrefix);
    }

    public void publish(String topic, String payload) throws MqttException {
        mClient.publish(topic, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The payload of the first message on the topic, waiting up to timeoutMillis; null if none came. */
    public String await(String topic, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mMessages) {
            while (true) {
                for (String[] message : mMessages) {
                    if (message[0].equals(topic)) {
                        return message[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mMessages.wait(left);
            }
        }
    }

    @Override
    public void close() throws MqttException {
        mClient.disconnect();
        mClient.close();
    }
}
