/*
 * Runs all guide work on one background daemon thread: paging one channel's programmes, building
 * per-channel strips, checking whether a scope has a guide address, and downloading a remote XMLTV
 * guide into the persistent store. Each page, update, invalidate and close increments a shared
 * revision counter. Ticketed tasks keep the value they took and throw CancellationException once
 * it is stale, the selection is no longer current or closing is set, so only the newest request
 * reports back. The store is created lazily, and every shown access runs inside a worker task. A
 * redirect needing consent yields a retry that reruns the update with external redirects allowed.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme
import dev.valvitix.core.epg.XmltvEvents
import dev.valvitix.desktop.client.RedirectConsentRequired
import dev.valvitix.desktop.client.RedirectRetry
import dev.valvitix.desktop.client.RemoteM3uReader
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

internal class ClientGuideController(
    private val onPage: (GuideView) -> Unit,
    private val onNotice: (GuideNotice) -> Unit,
    private val onRedirect: (RedirectRetry) -> Unit,
    private val createStore: () -> PersistentGuideStore = { PersistentGuideStore.forWindowsUser() },
    private val onUpdated: (Long, GuideSelection) -> Unit = { _, _ -> },
) {
    // A single thread runs tasks one at a time in submission order. The daemon flag keeps it from
    // holding the JVM open.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "grn-guide-io").apply { isDaemon = true }
    }
    // Set once by close. It is checked when a task is submitted and again when the task starts
    // running.
    private val closing = AtomicBoolean(false)
    private val revision = AtomicLong()
    private val store by lazy(createStore)

    fun currentRevision(): Long = revision.get()

    fun invalidate() { revision.incrementAndGet() }

    // A ticket stays live only while close has not run, no newer ticketed call has incremented
    // revision, and the selection still reports itself current.
    private fun live(ticket: Long, selection: GuideSelection) =
        !closing.get() && revision.get() == ticket && selection.isCurrent

    fun page(
        selection: GuideSelection,
        from: Long,
        cursor: GuideCursor? = null,
    ) {
        // The ticket is taken on the caller's thread before queuing. A later call therefore
        // supersedes this one even if this task has not started.
        val ticket = revision.incrementAndGet()
        submit {
            // Also passed into the store so a long read can abort partway.
            val check = { if (!live(ticket, selection)) throw CancellationException() }
            var notice = "No se pudo consultar la guía."
            // Stays null when the configuration lookup throws or the task is cancelled before it.
            var configured: Boolean? = null
            try {
                check()
                configured = store.configuration(selection.scope) != null
                // A blank channel skips the store read, but configured has already been computed.
                if (selection.channel.isBlank()) notice = "Este canal no indica un identificador de guía."
                else {
                    val page = store.page(selection.scope, selection.channel, from, cursor, check)
                    check()
                    onPage(GuideView(ticket, selection, page))
                    notice = if (page.programmes.isEmpty()) "No hay programas disponibles para este canal."
                    else "Horas según tu configuración de Windows."
                }
            } catch (_: CancellationException) { return@submit }
            catch (_: Exception) {}
            catch (_: LinkageError) {}
            // Cancellation ends silently. Any other Exception or LinkageError falls through with
            // whatever notice was set last.
            if (live(ticket, selection)) onNotice(GuideNotice(ticket, notice, false, configured))
        }
    }

    fun strips(
        scope: String,
        channels: List<String>,
        from: Long,
        to: Long,
        isCurrent: () -> Boolean,
        reply: (Map<String, List<Programme>>?, Boolean) -> Unit,
    ) {
        submit {
            // Uses the caller's isCurrent instead of a revision ticket, so page and update calls
            // do not cancel strips.
            val check = { if (closing.get() || !isCurrent()) throw CancellationException() }
            try {
                check()
                val configured = store.configuration(scope) != null
                val result = linkedMapOf<String, List<Programme>>()
                // Blank and duplicate channels are skipped. An unconfigured scope replies with an
                // empty map and false.
                if (configured) channels.filter { it.isNotBlank() }.distinct().forEach { channel ->
                    check()
                    val page = store.page(scope, channel, from, null, check)
                    // Keeps programmes overlapping from..to. With from=100 and to=200, a programme
                    // from 50 to 100 is dropped, 150 to 250 is kept, and 200 to 300 is dropped.
                    result[channel] = page.programmes.filter { it.end > from && it.start < to }
                }
                check()
                reply(result, configured)
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // A failure replies null and false, but only while the request is still current.
                if (isCurrent()) reply(null, false)
            } catch (_: LinkageError) {
                if (isCurrent()) reply(null, false)
            }
        }
    }

    // Any lookup Exception is reported as false. The reply runs on the worker thread.
    fun configured(scope: String, reply: (Boolean) -> Unit) =
        submit { reply(try { store.configuration(scope) != null } catch (_: Exception) { false }) }

    // The first attempt refuses external redirects. Only the consent retry enables them.
    fun update(selection: GuideSelection, address: String? = null) =
        updateAttempt(selection, address, externalRedirects = false)

    private fun updateAttempt(
        selection: GuideSelection,
        address: String?,
        externalRedirects: Boolean,
    ) {
        val ticket = revision.incrementAndGet()
        submit {
            val check = { if (!live(ticket, selection)) throw CancellationException() }
            var notice = "No se pudo actualizar la guía. Se conserva la anterior."
            var retry: RedirectRetry? = null
            var requestedAddress: String? = null
            var replaced = false
            try {
                check()
                // Progress notice sent before any network work. The final notice uses false for
                // the same flag.
                onNotice(
                    GuideNotice(
                        ticket,
                        "Actualizando guía…",
                        true,
                    ),
                )
                // An explicit address takes precedence over the stored one. Keeping it in
                // requestedAddress lets a redirect retry reuse it.
                requestedAddress = address ?: store.configuration(selection.scope)
                val requested = requestedAddress
                if (requested == null) {
                    notice = "Añade una URL XMLTV propia para esta lista."
                } else {
                    val remote = RemoteM3uReader.openBinary(requested, externalRedirects, check)
                    // Both streams are closed by use, the reader first.
                    xmlInput(remote.input).use { raw ->
                        StaxXmltvReader.open(raw, remote.charset?.name()).use { reader ->
                            val update = store.update(
                                selection.scope,
                                requested,
                                { events -> XmltvEvents().parse(reader, check, events) },
                                check,
                                commitGuard = { task -> selection.commit { check(); task() } },
                            )
                            // Set only after store.update returns. A later exception, such as one
                            // from closing the streams, then reports the guide as saved.
                            replaced = true
                            notice = if (update.cleanupWarning)
                                "Guía guardada. No se confirmó toda la limpieza anterior."
                            else
                                "Guía actualizada. Selecciona un canal para verla."
                        }
                    }
                }
            } catch (required: RedirectConsentRequired) {
                notice = "La guía solicita permiso para una redirección."
                // The retry stays valid while this ticket is live. Its action takes a fresh ticket
                // through updateAttempt.
                requestedAddress?.let { oldUrl ->
                    retry = RedirectRetry(
                        valid = { live(ticket, selection) },
                        action = { updateAttempt(selection, oldUrl, externalRedirects = true) },
                    )
                }
            } catch (_: CancellationException) {
                return@submit
            } catch (_: Exception) {
                if (replaced) notice = "Guía guardada. No se confirmó el cierre de la fuente."
            } catch (_: LinkageError) {
                if (replaced) notice = "Guía guardada. No se confirmó el cierre de la fuente."
            }
            // Final notice, update callback and redirect offer are all dropped once the ticket is
            // stale.
            if (live(ticket, selection)) {
                onNotice(GuideNotice(ticket, notice, false))
                if (replaced) onUpdated(ticket, selection)
                retry?.let(onRedirect)
            }
        }
    }

    // Wraps the stream in a gzip decoder when it starts with the gzip magic bytes.
    private fun xmlInput(input: InputStream): InputStream {
        // Tracks the outermost stream created so far so the catch closes the whole chain.
        var current = input
        try {
            current = BufferedInputStream(current)
            // Marking two bytes lets the peek be undone, so the decoder or parser still reads from
            // the first byte.
            current.mark(2)
            val first = current.read()
            val second = current.read()
            current.reset()
            // A plain XML stream starting with '<' (0x3c) is returned buffered but undecoded.
            if (first == 0x1f && second == 0x8b) current = GZIPInputStream(current)
            return current
        } catch (failure: Throwable) {
            // The original failure is always rethrown.
            try { current.close() } catch (_: Exception) { failure.addSuppressed(GuideUnavailable()) }
            throw failure
        }
    }

    private fun submit(action: () -> Unit) {
        // Once closing is set, new work is dropped without any callback.
        if (closing.get()) return
        try { worker.execute { if (!closing.get()) action() } } catch (_: RejectedExecutionException) {}
    }

    fun close(onClosed: () -> Unit) {
        // Only the first call proceeds, so onClosed runs at most once.
        if (!closing.compareAndSet(false, true)) return
        revision.incrementAndGet()
        // onClosed runs on the worker after queued tasks, which skip their actions since closing
        // is set. If the executor rejects it, onClosed runs on the caller's thread. shutdown lets
        // the queue drain.
        try { worker.execute { onClosed() } } catch (_: RejectedExecutionException) { onClosed() } finally { worker.shutdown() }
    }
}
