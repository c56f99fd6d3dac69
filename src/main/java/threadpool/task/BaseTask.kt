package threadpool.task

/** A named job for [threadpool.ThreadPool]: [run] works on a pool thread, the other members run on the main thread. */
abstract class BaseTask<T>(val name: String) {
    abstract fun run(): T

    open fun onSuccess(result: T) {}

    open fun onFailed(t: Error?) {}

    open fun onCanceled() {}
}
