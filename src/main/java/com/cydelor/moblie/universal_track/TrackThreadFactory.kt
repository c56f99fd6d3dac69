/*
 * Names the tracker pool's threads from a counter starting at 1, giving "#1", "#2" and so on.
 */
package com.cydelor.moblie.universal_track

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

//线程工厂
class TrackThreadFactory : ThreadFactory {
    private val threadCounter: AtomicInteger = AtomicInteger(1)
    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, "UniversalTracker_Thread #${threadCounter.getAndIncrement()}")
    }
}
