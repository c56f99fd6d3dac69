/*
 * Wraps a BackgroundTask as a BaseTask<Unit> under the same name, so ThreadPool runs its run on a
 * pool thread and calls its onSuccess with null on the main thread.
 */
package threadpool

import threadpool.task.BackgroundTask
import threadpool.task.BaseTask

/** Runs a [BackgroundTask] through [ThreadPool]. */
object ThreadPoolManager {
    @JvmStatic
    fun execute(task: BackgroundTask<*>) {
        // The cast lets onSuccess take null whatever T is; because of erasure, nothing is checked
        // at runtime.
        @Suppress("UNCHECKED_CAST")
        val typed = task as BackgroundTask<Any?>
        ThreadPool.execute(object : BaseTask<Unit>(task.name) {
            override fun run() = typed.run()
            override fun onSuccess(result: Unit) = typed.onSuccess(null)
        })
    }
}
