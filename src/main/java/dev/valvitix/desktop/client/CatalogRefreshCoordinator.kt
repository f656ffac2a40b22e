/*
 * Runs catalog refresh work one job at a time on a dedicated loader thread, and hands the outcome
 * to a caller-supplied actor callback. start admits a Work only when nothing is active, closed or
 * draining. The job can run steps on the actor through Work.actor and register resources that must
 * be closed. cancel, drainAfterCancel and close set the work's latch. A cleanup pass on the loader
 * then closes the registered resources, and its result goes back through the actor.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** One admitted loader at a time, a cancellation latch, and a set of resources still to close. */
internal class CatalogRefreshCoordinator(
    private val postActor: (() -> Unit) -> Boolean
) {
    /**
     * A single thread runs refresh bodies and cleanup passes one at a time, in submission order.
     */
    private val loader = Executors.newSingleThreadExecutor { task ->
        Thread(task, "grn-refresh-loader")
    }
    /**
     * Guards active, closed and draining; Work.checkCurrent also takes it through the currency
     * closure.
     */
    private val lock = Any()
    private var active: Work? = null
    private var closed = false
    private var draining = false
    /**
     * Insertion-ordered, so a duplicate registration is ignored; only retryCleanup, called from
     * loader tasks, iterates it.
     */
    private val cleanup = linkedSetOf<AutoCloseable>()

    class Work internal constructor(
        private val current: () -> Boolean,
        private val postActor: (() -> Unit) -> Boolean
    ) {
        internal val cancelled = AtomicBoolean()

        // Throws once the latch is set, the coordinator is closed or another Work has replaced
        // this one.
        fun checkCurrent() {
            if (cancelled.get() || !current()) {
                throw CancellationException("Actualización cancelada.")
            }
        }

        // Runs action on the actor and blocks the caller until it finishes. Before the actor
        // admits the action, cancellation abandons it; after admission the caller waits for
        // completion even if cancelled.
        fun <T> actor(action: () -> T): T {
            checkCurrent()
            val result = CompletableFuture<T>()
            val boundary = Any()
            var begun = false
            val posted = postActor {
                try {
                    // Admission and abandonment both happen under boundary, so an action either
                    // starts or is cancelled, never both.
                    val admitted = synchronized(boundary) {
                        if (result.isCancelled) {
                            false
                        } else {
                            checkCurrent()
                            begun = true
                            true
                        }
                    }
                    if (admitted) {
                        result.complete(action())
                    }
                } catch (failure: Throwable) {
                    result.completeExceptionally(failure)
                }
            }
            // A refused post means the actor no longer accepts work, which is treated as
            // cancellation.
            if (!posted) throw CancellationException("Catálogo cerrado.")
            while (true) {
                synchronized(boundary) {
                    if (!begun) {
                        // Until the actor admits the action, cancellation or losing
                        // currency abandons it.
                        try {
                            checkCurrent()
                        } catch (failure: CancellationException) {
                            result.cancel(false)
                            throw failure
                        }
                    }
                }
                try {
                    // A short timeout lets the loop re-check currency every 25 ms while the action
                    // is not yet admitted.
                    return result.get(25, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                } catch (failure: ExecutionException) {
                    // The action's own exception is rethrown, so a CancellationException from it
                    // still counts as cancellation.
                    throw failure.cause ?: failure
                }
            }
        }

        override fun toString(): String = "CatalogRefreshWork([redacted])"
    }

    /**
     * cleanupComplete is true only if no registered resource failed to close.
     */
    data class Result(val cancelled: Boolean, val failed: Boolean, val cleanupComplete: Boolean)

    fun start(
        run: (Work, (AutoCloseable) -> Unit, (AutoCloseable) -> Unit) -> Unit,
        finished: (Result) -> Unit
    ): Boolean {
        val work = synchronized(lock) {
            if (closed || draining || active != null) return false
            lateinit var created: Work
            // lateinit lets the closure compare against the Work being built, so only the current
            // job passes the check.
            created = Work({ synchronized(lock) { !closed && active === created } }, postActor)
            active = created
            created
        }
        return try {
            loader.execute {
                var failed = false
                var cancelled = false
                try {
                    // Resources that an earlier run failed to close get another attempt before new
                    // work starts.
                    retryCleanup()
                    work.checkCurrent()
                    run(work, { cleanup.add(it) }, { cleanup.remove(it) })
                } catch (_: CancellationException) {
                    cancelled = true
                } catch (_: Exception) {
                    failed = true
                } finally {
                    val clean = retryCleanup()
                    // The identity check avoids clearing a slot that another job could hold.
                    synchronized(lock) { if (active === work) active = null }
                    postActor { finished(Result(cancelled, failed, clean)) }
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            // The loader is shut down after close, so the admitted work is released and start
            // reports failure.
            synchronized(lock) { if (active === work) active = null }
            false
        }
    }

    /**
     * Only sets the latch; the job stops at its next checkCurrent or actor call.
     */
    fun cancel() {
        synchronized(lock) { active?.cancelled?.set(true) }
    }

    fun isBusy(): Boolean = synchronized(lock) { active != null }

    /**
     * Cancels the active work, then retries cleanup on the loader and reports through the
     * actor whether it completed. Returns false if already closed or draining, or if the
     * loader rejects the task.
     */
    fun drainAfterCancel(finished: (Boolean) -> Unit): Boolean {
        synchronized(lock) {
            if (closed || draining) return false
            draining = true
            active?.cancelled?.set(true)
        }
        return try {
            loader.execute {
                val clean = retryCleanup()
                if (!postActor {
                        try {
                            finished(clean)
                        } finally {
                            // Draining ends only after finished runs, so a new start cannot
                            // overlap the report.
                            synchronized(lock) { draining = false }
                        }
                    }
                ) {
                    // If the actor refuses the post, finished never runs and draining must be
                    // cleared here.
                    synchronized(lock) { draining = false }
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            synchronized(lock) { draining = false }
            false
        }
    }

    fun close(finished: (Boolean) -> Unit) {
        synchronized(lock) {
            if (closed) return
            closed = true
            active?.cancelled?.set(true)
        }
        // Queued behind any running job, so this final cleanup runs after it ends.
        loader.execute {
            val clean = retryCleanup()
            postActor { finished(clean) }
        }
        loader.shutdown()
    }

    /**
     * Closes each resource in order and keeps those that throw. Example: for A, B, C where B
     * throws, only B remains and the result is false.
     */
    private fun retryCleanup(): Boolean {
        val iterator = cleanup.iterator()
        while (iterator.hasNext()) {
            try {
                iterator.next().close()
                iterator.remove()
            } catch (_: Exception) {
                // Keep the resource so a later pass retries closing it.
            }
        }
        return cleanup.isEmpty()
    }
}
