package scheduler

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The one background thread on which the entity extraction client is started and stopped, so that
 * a stop never overtakes the start it is meant to end.
 */
class DSScheduler private constructor() {

    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DSScheduler").apply { isDaemon = true }
    }

    companion object {
        val instance: DSScheduler by lazy { DSScheduler() }
    }
}
