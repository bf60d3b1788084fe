package se.evnotor.jp.alarmclock;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: a server process on a local port, a stand-in from stubs/servers/ on a free port, or
 * mosquitto.
 */
public final class LocalServer implements AutoCloseable {
    public static final String HOST = "127.0.0.1";

    private final Process mProcess;
    private final int mPort;

    /** Starts stubs/servers/{script} with the arguments on a free port. */
    public LocalServer(String script, String... args) throws Exception {
        mPort = freePort();
        List<String> command = new ArrayList<>(List.of("python3", "stubs/servers/" + script, "--port", String.valueOf(mPort)));
        command.addAll(Arrays.asList(args));
        mProcess = start(mPort, command.toArray(new String[0]));
    }

    public String url() {
        return "http://" + HOST + ":" + mPort;
    }

    @Override
    public void close() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor();
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the command and waits until it listens on the port. */
    public static Process start(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            if (listening(port)) {
                return process;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(command[0] + " did not start");
    }

    public static boolean listening(int port) {
        try (Socket ignored = new Socket(HOST, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
