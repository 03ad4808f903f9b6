/*
 * Holds a game connection whose mode picks the transport: mode 1 uses a BluetoothLink and mode 2
 * uses a CommandQueue, while the active flag gates reads, status and the connection check.
 * Messages travel as "key|value" strings and are read back by key. enableBluetooth sets mode 1 and
 * prepares the link, then hostGame or joinGame start it with 2, or with 1 and a picker class, once
 * the adapter is on; activity results and resumes are handed to the link.
 */
package app.consent;

import android.app.Activity;
import android.content.Intent;

import app.bluetooth.BluetoothLink;

import java.util.UUID;

public class BluetoothGame {
    public static final UUID serviceUuid = new UUID(20120901, 20230859);

    public static class Connection {

        /**
         * Changed only through setActive; while false, receive returns null, the status text is
         * empty and isConnected is false.
         */
        private boolean active = false;
        /**
         * Selects the transport: 1 goes through link, 2 through queue, and any other value makes
         * send do nothing and receive return null.
         */
        private int mode = 0;
        private boolean keepAlive = false;
        private BluetoothLink link = new BluetoothLink(this);
        private CommandQueue queue = new CommandQueue();

        /**
         * Cancels the link worker only while active and when a worker exists, then clears active
         * in every case.
         */
        public synchronized void disconnect() {
            if (this.active) {
                if (this.link != null) {
                    if (this.link.worker != null) this.link.worker.cancel();
                }
            }
            setActive(false);
        }

        public synchronized String getStatusText() {
            if (this.active) return this.link.getStatusText();
            return "";
        }

        public synchronized boolean isConnected() {
            if (!active) return false;
            // En modo 2 basta con estar activo.
            if (this.mode == 2) return true;

            // In mode 1 the answer comes from the worker, and it is false while no worker exists.
            if (this.link.worker != null) return this.link.worker.isConnected();
            return false;
        }

        public synchronized boolean isActive() {
            return active;
        }

        // True on the side that joined the other as client: it waits for the dealt game.
        public synchronized boolean isClient() {
            return this.link.mode == 1;
        }

        public synchronized boolean isAdapterEnabled() {
            if (this.link.adapter != null) return this.link.adapter.isEnabled();
            return false;
        }

        /**
         * Sets mode 1 and initializes the link before asking for Bluetooth to be enabled; always
         * returns 0.
         */
        public int enableBluetooth(final Activity parent) {
            this.mode = 1;
            this.link.initialize();
            this.link.requestEnable(parent);
            return 0;
        }

        public int hostGame(final Activity parent) {
            // Returns 1 without starting when the adapter is missing or off, and 0 after starting
            // the link.
            if (!isAdapterEnabled()) return 1;
            this.link.start(parent, 2, null);
            return 0;
        }

        public int joinGame(final Activity parent, final Class<?> pickerClass) {
            if (!isAdapterEnabled()) return 1;
            this.link.start(parent, 1, pickerClass);
            return 0;
        }

        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            if (this.link != null) this.link.onActivityResult(requestCode, resultCode, data);
        }

        public void onResume(final Activity parent) {
            this.link.onResume(parent);
        }

        /**
         * Mode 1 reads from the link only once a worker exists; mode 2 takes the first queued
         * message for the key, so a queued "bid|3" read with key "bid" yields "3".
         */
        public synchronized String receive(final String key) {
            if (!active) return null;

            if (mode == 1 && link.worker != null) return link.receive(key);

            if (mode == 2) return queue.takeMessage(key);

            return null;
        }

        /**
         * Unlike receive, this neither locks nor checks active; the key and value are joined with
         * "|", which receive later strips by key.
         */
        public void send(final String key, final String value) {
            if (mode == 1) {
                link.send(key + "|" + value);
            } else if (mode == 2) {
                queue.send(key + "|" + value);
            }
        }

        public synchronized void setActive(boolean active) {
            this.active = active;
        }
    }
}
