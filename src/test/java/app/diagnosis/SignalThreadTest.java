/*
 * Checks SignalThread against a loopback ServerSocket on port 15002 that plays the camera. The
 * host is passed through the buyume.camera.host system property, and the callbacks are recorded in
 * calls. tearDown stops the thread and clears the property so each test starts fresh.
 */
package app.diagnosis;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SignalThreadTest {
    private static final String HOST = "127.0.0.17";
    /**
     * The list is copy-on-write because callbacks may add to it while the test thread is polling
     * it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final SignalThread thread = new SignalThread(new Handler(Looper.getMainLooper()),
            new SignalThread.Callback() {
                public void onError() { calls.add("error"); }
                public void onSuccess() { calls.add("success"); }
            });

    private ServerSocket camera() throws Exception {
        ServerSocket camera = new ServerSocket(15002, 50, InetAddress.getByName(HOST));
        // accept gives up after 3 seconds, so a missing connection fails the test instead of
        // hanging it.
        camera.setSoTimeout(3000);
        return camera;
    }

    @After
    public void tearDown() {
        thread.stopListening();
        System.clearProperty("buyume.camera.host");
    }

    @Test
    public void retriesWithANewSocketWhenListeningRestartsAfterAFailedConnect() throws Exception {
        System.setProperty("buyume.camera.host", HOST);
        thread.startListening();
        // Waits up to about 2 seconds (100 x 20 ms) for the first connect to fail, since nothing
        // is listening yet.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) Thread.sleep(20);
        try (ServerSocket camera = camera()) {
            thread.startListening();
            thread.interrupt(); // cuts the wait before the retry short
            // This succeeds only if the restarted listening opens a new socket and connects.
            camera.accept().close();
        }
    }

    @Test
    public void aResetConnectionIsReportedAsAnError() throws Exception {
        System.setProperty("buyume.camera.host", HOST);
        try (ServerSocket camera = camera()) {
            thread.startListening();
            Socket app = camera.accept();
            Thread.sleep(300); // the reset comes once the thread reads, not while it connects
            // A linger time of zero makes close reset the connection instead of closing it
            // normally.
            app.setSoLinger(true, 0);
            app.close();
            thread.join(3000);
        }
        // The reset must produce exactly one error and no success.
        assertEquals("[error]", calls.toString());
    }
}
