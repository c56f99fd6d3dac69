package coroutine

class CoroutineTrace {

    // Builds an artificial frame under the "_COROUTINE." prefix that points at this call site
    fun getCallerStackElement(): StackTraceElement {
        val thr = Exception()
        val simpleName = CoroutineMarker::class.java.simpleName
        val ste = thr.stackTrace[0]
        val className = "_COROUTINE." + simpleName
        // Frame 0 is where the Exception above was created, so the file name and line number are
        // those of this method. The class name is "_COROUTINE." plus the marker's simple name, and
        // the method name is "_".
        return StackTraceElement(className, "_", ste.fileName, ste.lineNumber)
    }


}
