package lk.appslanka.kanidistribution.print.helper.printer.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Connection to a Bluetooth printer. connect() opens an RFCOMM socket to the Serial Port Profile
 * on a thread of its own, and write() sends bytes to the connected printer. Each change of state
 * goes to the handler as MESSAGE_STATE_CHANGE with the new state in arg1: STATE_CONNECTED once
 * the socket is open, STATE_NONE when it could not be opened.
 */
public class BtService {

    private static final String TAG = "BtService";
    // Serial Port Profile (SPP) UUID, which RFCOMM serial printers accept
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int MESSAGE_STATE_CHANGE = 1;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private BluetoothSocket mSocket;
    private int mState = STATE_NONE;

    public BtService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any connection and connects to the device; the handler hears how it went.
     */
    public synchronized void connect(BluetoothDevice device) {
        stop();
        mConnectThread = new ConnectThread(device);
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }

    /**
     * Closes the socket and cancels a connection under way, without a message to the handler.
     */
    public synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        closeSocket(mSocket);
        mSocket = null;
        mState = STATE_NONE;
    }

    /**
     * Writes the bytes to the connected printer on the caller's thread.
     */
    public void write(byte[] out) throws IOException {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mSocket;
        }
        if (socket == null) {
            throw new IOException("Not connected");
        }
        socket.getOutputStream().write(out);
        socket.getOutputStream().flush();
    }

    /**
     * Called by the connect thread when its socket is open. A thread that stop() cancelled
     * meanwhile only closes its socket.
     */
    private synchronized void connected(ConnectThread thread, BluetoothSocket socket) {
        if (mConnectThread != thread) {
            closeSocket(socket);
            return;
        }
        mConnectThread = null;
        mSocket = socket;
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread != thread) {
            return;
        }
        mConnectThread = null;
        setState(STATE_NONE);
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "CouldNotCloseSocket", e);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mThreadSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mThreadSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // An ongoing discovery slows an RFCOMM connection down
                mAdapter.cancelDiscovery();
                mThreadSocket.connect();
            } catch (IOException e) {
                Log.d(TAG, "CouldNotConnectToSocket", e);
                closeSocket(mThreadSocket);
                connectionFailed(this);
                return;
            }
            connected(this, mThreadSocket);
        }

        void cancel() {
            closeSocket(mThreadSocket);
        }
    }
}
