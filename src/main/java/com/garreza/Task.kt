package com.garreza

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs a block off the main thread and hands its result, or the exception it threw, to the
 * matching callback on the main thread. After cancel no callback runs.
 */
class Task<T>(private val onSuccess: (T) -> Unit, private val onError: (Exception) -> Unit) {

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false
    private var future: Future<*>? = null

    fun execute(block: () -> T) {
        future = executor.submit {
            try {
                val result = block()
                handler.post { if (!cancelled) onSuccess(result) }
            } catch (e: Exception) {
                handler.post { if (!cancelled) onError(e) }
            }
        }
    }

    /**
     * With mayInterrupt the worker thread is interrupted, so a blocking call may end early. A
     * result that arrives anyway is dropped.
     */
    fun cancel(mayInterrupt: Boolean) {
        cancelled = true
        future?.cancel(mayInterrupt)
    }

    companion object {
        // Daemon threads, so pending work never keeps the process alive on its own.
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "Task").apply { isDaemon = true }
        }
    }
}
