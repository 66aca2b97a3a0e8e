package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Инкапсуляция объекта, получающего связь со стороны пользователя.
 */
final class ConnectionWorker implements Runnable {

    /**
     * Содержит основную логику для работы со сторонним подключением
     */
    private final ClientLink server;

    /**
     * Содерит коннект, на который пришло новое подключение
     */
    StreamConnection connection;

	/**
	 * Конструктор. Создает поток обработки и сразу запускает его.
	 */
    ConnectionWorker(final ClientLink server) {
        this.server = server;
        connection = null;
        this.thread = new Thread(this);
        thread.start();
    }

    /**
     * The worker method.
     */
    public final void run() {
        while (!ClientLink.isStopped(server)) {
            synchronized (this) {
                if (connection == null) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        ClientLink.getListener(server).setStatus("Unexpected exception: " + e);
                        shutdown();
                        return;
                    }
                }
            }
            synchronized (this) { // safety
                if (!ClientLink.isStopped(server)) {
                    ClientLink.readSeed(server, connection);
                    connection = null;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Запускает остановку потока. ВНИМАНИЕ: вызванный не из самого потока,
     * метод дожидается завершения его работы - быть аккуратнее!
     */
    final void shutdown() {
        ClientLink.markStopped(server, true);
        synchronized (this) {
            this.notify();
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        try {
            if (thread != Thread.currentThread())
                thread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Поток обработки подключений
     */
    private Thread thread;
}
