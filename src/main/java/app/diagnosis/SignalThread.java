package app.diagnosis;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reads button signals over TCP. Handler messages go to the handler's thread, but the callback
 * runs on this thread.
 */
public class SignalThread extends Thread {
    private Callback callback;
    private Handler handler;
    private volatile boolean running;
    private volatile Socket socket;

    public interface Callback {
        void onError();

        void onSuccess();
    }

    public SignalThread(Handler handler, Callback callback) {
        this.running = false;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Returns 0 once running is cleared while reading. Returns -1 on a failed connect, a failed
     * read, a closed socket or too many empty reads.
     */
    private int readSignal() {
        int retConnect = -1;
        String INADDR = System.getProperty("buyume.camera.host", "10.10.1.1");
        int PORTNUM = 15002;

        Log.e("SingnalThread", "connectHttp()");

        InetSocketAddress socketAddress = new InetSocketAddress(INADDR, PORTNUM);

        InputStream is = null;
        while (true) {
            try {
                // A failed connect closes its socket, so each attempt takes a new one.
                socket = new Socket();
                socket.connect(socketAddress, 5000);

                is = socket.getInputStream();
                if (is != null && socket.isConnected()) {
                    retConnect = 0;
                    break;
                }
                socket.close();

            } catch (IOException connectException) {

                Log.e("dfsaf", connectException.toString());
                running = false;
                // onError fires for every failed connect, before the 50 s wait. It retries only if
                // startListening sets running again during that wait.
                this.callback.onError();

                try {
                    Thread.sleep(50000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }

                if (!running)
                    return -1;
                connectException.printStackTrace();
            }
        }

        int n = 0;
        int emptyReads = 0;
        // A packet longer than 50 bytes is split across reads and checked in pieces.
        byte[] buff = new byte[50];
        String text;

        // socket一直监听设备发过来的数据包，有数据返回则进行判断:
        // 1. 包含 0，则通知按键按下
        // 2. 包含 1，则为按键抬起，sleep 100毫秒后继续读数据
        while (running) {
            try {
                // 如果断开连接，则跳出循环
                if (socket.isClosed() || socket.isInputShutdown())
                    return -1;
                n = is.read(buff);
                if (n > 0) {
                    emptyReads = 0;
                    text = new String(buff, 0, n);  //缓存区有数据的长度处理为要显示的字符
                    // "0" is tested first, so a read containing both digits counts as a press.
                    if(text.contains("0")) {
                        Log.e("SingnalThread", "mHandler >>> Constant.HANDLER_DEVICE_PRESSED");
                        // Message 4 carries no data; the receiver tells it apart only by its what
                        // value.
                        handler.sendEmptyMessage(4);

                    } else if(text.contains("1")) {
                        Log.e("SingnalThread", "mHandler >>> Constant.HANDLER_DEVICE_UP");
                        try {
                            Thread.sleep(100);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!running){
                        try {
                            is.close();
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // Give up after more than 50 empty reads in a row
                    if (++emptyReads > 50) {
                        is.close();
                        socket.close();
                        Log.i("SingnalThread", "mHandler >>> Constant.HANDLER_SIGNAL_THREAD");
                        this.callback.onError();
                        return -1;
                    }
                }
            } catch (IOException exception) {
                // A read that fails while running is an error; one ended by stopListening closing
                // the socket is a requested stop. stopListening interrupts this same thread, so
                // the sleep below throws at once and the loop exits on the next check.
                if (running) retConnect = -1;
                stopListening();
                exception.printStackTrace();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    stopListening();
                    e.printStackTrace();
                }
            }
        }
        // Reached only after running is cleared, so onSuccess reports a requested stop, not
        // received data, and onError a failed read.
        if (retConnect == 0) this.callback.onSuccess(); else this.callback.onError();

        return retConnect;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * start is called only from NEW, and a finished thread cannot restart, so a new SignalThread
     * is needed once readSignal returns.
     */
    public void startListening() {
        this.running = true;
        if (getState() == Thread.State.NEW) {
            start();
        }
    }

    /**
     * interrupt cuts the sleeps short; closing the socket ends a blocking read.
     */
    public void stopListening() {
        this.running = false;
        interrupt();
        Socket listening = socket;
        if (listening != null) {
            try {
                listening.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        readSignal();
    }
}
