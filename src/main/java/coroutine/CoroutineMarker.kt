/*
 * Empty internal class whose simple name CoroutineTrace uses to label frames.
 */
package coroutine

internal class CoroutineMarker
