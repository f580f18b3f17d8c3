/*
 * Supplies executors shared across the process for three kinds of work: a single background thread
 * that runs tasks in the order they were submitted, a pool of three threads for I/O, and the main
 * thread through a Handler. One instance is created lazily on first use and shared by every
 * caller.
 */
package device.info;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorProvider {

    private final Executor serialExecutor;
    private final Executor ioExecutor;
    private final Executor mainExecutor;


    /**
     * The holder class is loaded on the first getInstance call, so the JVM builds the instance
     * exactly once, on first use, without explicit locking.
     */
    private static final class InstanceHolder {
        private static ExecutorProvider INSTANCE = new ExecutorProvider
                (
                        new SerialExecutor(),
                        Executors.newFixedThreadPool(3),
                        new MainThreadExecutor()
                );
    }


    public static ExecutorProvider getInstance() {
        return ExecutorProvider.InstanceHolder.INSTANCE;
    }

    private ExecutorProvider(Executor serialExecutor, Executor ioExecutor, Executor mainExecutor) {
        this.serialExecutor = serialExecutor;
        this.ioExecutor = ioExecutor;
        this.mainExecutor = mainExecutor;
    }

    public Executor getMainExecutor() {
        return this.mainExecutor;
    }

    public Executor getIoExecutor() {
        return this.ioExecutor;
    }


    /**
     * Tasks run one at a time on a single worker thread, in the order they were submitted.
     */
    static class SerialExecutor implements Executor {

        private final Executor delegate = Executors.newSingleThreadExecutor();

        public SerialExecutor() {
        }

        @Override
        public void execute(final Runnable command) {
            delegate.execute(command);
        }
    }


    private static class MainThreadExecutor implements Executor {

        private Handler handler;

        private MainThreadExecutor() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable command) {

            // Queues the task on the main looper; it runs later on the UI thread, not inside this
            // call.
            handler.post(command);

        }
    }
}
