package threadpool.task;

/** A named job for {@link threadpool.ThreadPoolManager}: run works on a pool thread, onSuccess on the main thread. */
public abstract class BackgroundTask<T> {
    public final String name;
    public final int priority;

    public BackgroundTask(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public abstract void run() throws Exception;

    public void onSuccess(T result) {
    }
}
