/*
 * Fixed-size pool: core and maximum thread counts are equal, the queue is unbounded so extra tasks
 * wait instead of being rejected, and every thread gets the same name.
 */
package com.draratix.android.sdk.utility

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BaseThreadPoolExecutor(name: String, threads: Int) :
        ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadFactory { Thread(it, name) }) {
    companion object {
        fun newFixedThreadPool(name: String, threads: Int) = BaseThreadPoolExecutor(name, threads)
    }
}
