/*
 * Runs a Bluetooth serial-port server on its own thread and reports results to a BluetoothSession.
 * The thread makes the device discoverable, registers the service and reports readiness. It then
 * accepts connections in a loop and hands each one to a single ConnectionWorker. The accept thread
 * and the worker share the worker's connection slot under the worker's monitor, so only one
 * pending connection is held at a time. readSeed reads one length-prefixed payload and passes
 * either the data or an error status to the listener. stop sets the flag, closes the notifier to
 * end a blocked accept, joins the accept thread and then shuts the worker down.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class ClientLink implements Runnable {
    /**
     * Service identifier that the server registers under; the false argument selects the full
     * 128-bit form.
     */
    private static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040303545", false);
    private BluetoothSession listener;
    private StreamConnectionNotifier notifier;
    private LocalDevice localDevice;
    /**
     * Volatile because the accept thread and the worker poll it while stop and markStopped write
     * it from other threads.
     */
    private volatile boolean stopped;
    private Thread thread;
    private ConnectionWorker connectionWorker;

    public ClientLink(final BluetoothSession listener) {
        this.listener = listener;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Регистрирует Bluetooth-сервис и принимает входящие подключения.
     */
    public final void run() {
        boolean ready = false;

        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            final StringBuffer url = new StringBuffer(64);
            url.append(CONNECTION_PROTOCOL).append("localhost").append(':');
            url.append(SERVICE_UUID.toString());
            url.append(";name=Seed Server");
            url.append(";authorize=false");
            notifier = (StreamConnectionNotifier) Connector.open(url.toString());
            ready = true;
        } catch (Exception e) {
            // Регистрируем ошибку
            System.err.println("Can't initialize bluetooth: " + e);

        }

        // The listener is told the outcome either way; on failure no worker is created, so stop
        // later skips the worker shutdown.
        listener.setReady(ready);
        if (!ready) {
            return;
        }
        connectionWorker = new ConnectionWorker(this);

        while (!stopped) {
            StreamConnection conn = null;
            try {
                // A failed accept just retries; after stop closes the notifier, the call throws
                // and the loop condition sees stopped and exits.
                conn = notifier.acceptAndOpen();
            } catch (IOException e) {
                continue;
            }

            final ConnectionWorker worker = connectionWorker;
            synchronized (worker) {
                // Holds at most one pending connection: a client arriving while the worker still
                // has one is closed at once.
                if (worker.connection == null) {
                    worker.connection = conn;
                } else {
                    try {
                        conn.close();
                    } catch (IOException e) {
                    }
                }
                // Wakes the worker even when the new connection was rejected; the worker waits
                // again if its slot is empty.
                worker.notify();
            }
        }
    }

    /**
     * The order matters: the flag is set before the notifier is closed so the accept loop exits,
     * and the accept thread is joined before the worker stops, so no connection is handed over
     * after shutdown.
     */
    public final void stop() {
        stopped = true;
        if (notifier != null) {
            try {
                notifier.close();
            } catch (IOException e) {
            }
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
        // wait for worker thread to stop
        if (connectionWorker != null) {
            connectionWorker.shutdown();
        }
        connectionWorker = null;
    }

    static boolean isStopped(final ClientLink link) {
        return link.stopped;
    }

    static BluetoothSession getListener(final ClientLink link) {
        return link.listener;
    }

    /**
     * The stream holds a two-byte big-endian length and then the data, so bytes 0x01 0x2C announce
     * 300 data bytes. A missing byte makes read return -1, and the OR then gives -1, so end of
     * stream and a zero length are both rejected; the largest length is 65535.
     */
    static void readSeed(final ClientLink link, final StreamConnection conn) {
		/* Структура потока приема данных
			Первые два байта: длина
			Остальные байты: данные
		 */
        InputStream in = null;
        try {
            link.listener.markSent(true);
            in = conn.openInputStream();

            // read a length
            int dataLen = in.read() << 8 | in.read();
            if (dataLen <= 0) {
                throw new IOException("Can't read a length");
            }

            // read the data
            final byte data[] = new byte[dataLen];
            // A single read may return fewer bytes than asked for, so reading continues at offset
            // i until the buffer is full or the stream ends.
            for (int i = 0; i != data.length; ) {
                final int r = in.read(data, i, data.length - i);
                if (r == -1) {
                    throw new IOException("Can't read a data");
                }
                i += r;
            }
            link.listener.setData(data);
            in.close();
        } catch (IOException e) {
            link.listener.setStatus("Can't read seed: " + e.getMessage());
        } finally {
            // The connection is closed here on both success and failure.
            try {
                conn.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets the stopped flag that both the accept loop and the worker loop check.
     */
    static boolean markStopped(final ClientLink link, final boolean stop) {
        link.stopped = true;
        return true;
    }

    private static final String CONNECTION_PROTOCOL = "btspp://";
}
