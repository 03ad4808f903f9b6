package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.consent.BluetoothGame;
import app.consent.CommandQueue;

/**
 * The RFCOMM link between two devices. One side listens (start mode 2), the other picks it from
 * a device list and connects (start mode 1). Messages are "key|value" frames ended by '~'.
 */
public class BluetoothLink {
    public static final String EXTRA_ADDRESS = "device_address";
    private static final int REQUEST_ENABLE = 7001;
    private static final int REQUEST_DISCOVERABLE = 7002;
    private static final int REQUEST_DEVICE = 7003;

    private final BluetoothGame.Connection owner;
    public BluetoothAdapter adapter = null;
    public Worker worker = null;
    // 1 = joined as client, 2 = hosting
    public int mode = 0;
    private BluetoothServerSocket server = null;
    private CommandQueue received = new CommandQueue();
    private String status = "";

    public BluetoothLink(BluetoothGame.Connection owner) {
        this.owner = owner;
    }

    public void initialize() {
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Asks the user to turn Bluetooth on when it is off.
     */
    public void requestEnable(Activity parent) {
        if (adapter != null && !adapter.isEnabled()) {
            parent.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
        }
    }

    /**
     * Mode 2 listens for the other device and asks to be discoverable; mode 1 opens the device
     * picker, whose result is connected to in onActivityResult.
     */
    public void start(Activity parent, int mode, Class<?> picker) {
        this.mode = mode;
        closeServer();
        if (mode == 2) {
            if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                parent.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), REQUEST_DISCOVERABLE);
            }
            new Thread() {
                public void run() {
                    try {
                        BluetoothServerSocket listener = adapter.listenUsingRfcommWithServiceRecord("Escoba", BluetoothGame.serviceUuid);
                        server = listener;
                        BluetoothSocket socket = listener.accept();
                        listener.close();
                        connected(socket, socket.getRemoteDevice());
                    } catch (IOException e) {
                        // closed or failed: no link
                    }
                }
            }.start();
        } else {
            parent.startActivityForResult(new Intent(parent, picker), REQUEST_DEVICE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The enable and discoverable answers need nothing more: the menu reads the adapter's
        // state, and the server already listens.
        if (requestCode == REQUEST_DEVICE && resultCode == Activity.RESULT_OK && data != null) {
            final BluetoothDevice device = adapter.getRemoteDevice(data.getStringExtra(EXTRA_ADDRESS));
            new Thread() {
                public void run() {
                    adapter.cancelDiscovery();
                    try {
                        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothGame.serviceUuid);
                        socket.connect();
                        connected(socket, device);
                    } catch (IOException e) {
                        // failed: no link
                    }
                }
            }.start();
        }
    }

    public void onResume(Activity parent) {
        // The link's threads outlive the activities, so there is nothing to restart.
    }

    public String getStatusText() {
        return status;
    }

    public void send(String message) {
        Worker current = worker;
        if (current != null) current.write(message + "~");
    }

    public String receive(String key) {
        return received.takeMessage(key);
    }

    private void closeServer() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        server = null;
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (worker != null) worker.cancel();
        status = device.getName() != null ? device.getName() : device.getAddress();
        received = new CommandQueue();
        worker = new Worker(socket, received);
        worker.start();
        owner.setActive(true);
    }

    /**
     * Reads the frames of one connection into the queue; a lost connection is told to the owner.
     */
    public class Worker extends Thread {
        private final BluetoothSocket socket;
        private final CommandQueue queue;
        private volatile boolean connected = true;

        Worker(BluetoothSocket socket, CommandQueue queue) {
            this.socket = socket;
            this.queue = queue;
            setDaemon(true);
        }

        public void run() {
            StringBuilder pending = new StringBuilder();
            char[] buffer = new char[1024];
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                int count;
                while (connected && (count = in.read(buffer)) > 0) {
                    pending.append(buffer, 0, count);
                    int end = pending.lastIndexOf("~");
                    if (end >= 0) {
                        queue.enqueueMessages(pending.substring(0, end));
                        pending.delete(0, end + 1);
                    }
                }
            } catch (IOException e) {
                // connection lost
            }
            cancel();
            if (worker == this) owner.setActive(false);
        }

        synchronized void write(String frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                cancel();
            }
        }

        public void cancel() {
            connected = false;
            interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
