package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads of the app: a small pool for the network, and the main thread.
 */
public class AppExecutors {

    private static final AppExecutors INSTANCE = new AppExecutors();

    /**
     * At most three network jobs run at once; others wait in the queue. The pool is never shut
     * down.
     */
    private final ExecutorService networkIO = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public ExecutorService networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        // Every execute posts to the main looper's queue, so the task runs later even when called
        // from the main thread.
        return mainHandler::post;
    }
}
