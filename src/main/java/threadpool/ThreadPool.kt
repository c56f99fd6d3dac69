package threadpool

import android.os.Handler
import android.os.Looper
import threadpool.task.BaseTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs named tasks on a pool and hands their outcome to the main thread; a cancelled task reports only onCanceled. */
object ThreadPool {
    private var executor: ExecutorService? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val running = ConcurrentHashMap<String, Pair<Future<*>, BaseTask<*>>>()

    @Synchronized
    fun prepare() {
        if (executor == null) executor = Executors.newCachedThreadPool()
    }

    fun <T> execute(task: BaseTask<T>) {
        prepare()
        lateinit var entry: Pair<Future<*>, BaseTask<*>>
        val future = executor!!.submit {
            val outcome = try {
                val result = task.run()
                Runnable { task.onSuccess(result) }
            } catch (t: Throwable) {
                Runnable { task.onFailed(t as? Error ?: Error(t)) }
            }
            mainHandler.post { if (running.remove(task.name, entry)) outcome.run() }
        }
        entry = Pair(future, task)
        running[task.name] = entry
    }

    /** Called on the main thread: the task's result is dropped and it reports onCanceled at once. */
    fun cancel(name: String) {
        running.remove(name)?.let { (future, task) ->
            future.cancel(true)
            task.onCanceled()
        }
    }
}
