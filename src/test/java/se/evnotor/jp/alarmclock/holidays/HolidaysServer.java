package se.evnotor.jp.alarmclock.holidays;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Test support: the holidays API stand-in (stubs/servers/holidays_server.py) on a free local port.
 */
public final class HolidaysServer implements AutoCloseable {
    private final Process mProcess;
    private final int mPort;

    public HolidaysServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            mPort = socket.getLocalPort();
        }
        mProcess = new ProcessBuilder("python3", "stubs/servers/holidays_server.py", "--port", String.valueOf(mPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(50);
        }
    }

    private boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", mPort)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mPort + "/";
    }

    /** Points the app's setting HOLIDAYS_Api_Url at the stand-in. */
    public void configureApp() {
        DataModel.getDataModel().getPreferences().setHolidaysApiUrl(url());
    }

    @Override
    public void close() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor();
    }
}
