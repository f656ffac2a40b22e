/*
 * Decides which engine runtime configuration to use, hands it to the engine through configure, and
 * reports only status objects to onStatus. initialize checks for a development configuration
 * first, then a bundled runtime, then a stored directory. select saves a directory the user chose
 * and then applies it. All of this runs inside submit on one daemon thread, so damaged,
 * bundledActive and the lazy store are only touched there. The revision counter drops stale work:
 * select and close both bump it, and saves and engine callbacks whose captured value no longer
 * matches publish nothing.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.proof.RuntimeApplication
import dev.valvitix.desktop.proof.RuntimeConfig
import dev.valvitix.desktop.proof.RuntimeLocation
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * UI-facing adapter for engine runtime configuration.
 *
 * Every persistence and engine configuration operation is serialized on one background daemon
 * worker. The UI receives only status text, and a corrupt stored configuration blocks further
 * selection.
 */
internal class ClientRuntimeController(
    private val configure: (RuntimeConfig, (RuntimeApplication) -> Unit) -> Unit,
    private val onStatus: (ClientRuntimeStatus) -> Unit,
    private val storeFactory: () -> RuntimeConfigStore = { RuntimeConfigStore.forWindowsUser() },
    private val bundledFactory: () -> RuntimeConfig? = {
        RuntimeLocation.bundled()?.let { RuntimeConfig.fromDirectory(it.directory) }
    },
) {
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "grn-runtime-settings").apply { isDaemon = true }
    }
    private val closing = AtomicBoolean(false)
    // Bumped by every select and by close. A task compares the value it captured with the current
    // one to tell whether it is still the latest request.
    private val revision = AtomicLong(0)
    // Set only on the worker, when a task throws RuntimeConfigCorrupt. Once set, every later
    // select task returns without saving.
    private var damaged = false
    // Set once a bundled runtime is found. From then on, select tasks do nothing.
    private var bundledActive = false

    /** Created lazily, on first use from the worker. */
    private val store: RuntimeConfigStore by lazy(storeFactory)

    fun initialize() {
        submit {
            // An active development configuration disables selection. If resolving it throws, the
            // status reports that instead of falling back to the bundled or stored settings.
            if (RuntimeLocation.hasDevelopmentConfiguration()) {
                try {
                    RuntimeLocation.configured()
                } catch (_: Exception) {
                    publish(ClientRuntimeStatus("La configuración de desarrollo del motor no está disponible", selectionAllowed = false))
                    return@submit
                }
                publish(ClientRuntimeStatus("Configuración de desarrollo activa", selectionAllowed = false))
                return@submit
            }
            // A failing bundled lookup is treated like no bundled runtime, so startup falls
            // through to the stored directory.
            val bundled = try {
                bundledFactory()
            } catch (_: Exception) {
                null
            }
            if (bundled != null) {
                bundledActive = true
                if (!closing.get()) apply(bundled, cleanupWarning = false, bundled = true)
                return@submit
            }
            val stored = store.read()
            if (stored == null) {
                publish(ClientRuntimeStatus("Motor incluido no disponible · selecciona una carpeta compatible en Ajustes"))
            } else {
                val config = RuntimeConfig.fromDirectory(stored)
                if (!closing.get()) apply(config, cleanupWarning = false, bundled = false)
            }
        }
    }

    fun select(directory: Path) {
        // The ticket is taken on the caller's thread, so a later select invalidates it before this
        // task runs. For example, ticket 3 sees revision 4, so the predicate passed to save and
        // the check after it both fail.
        val ticket = revision.incrementAndGet()
        submit {
            if (damaged || bundledActive || RuntimeLocation.hasDevelopmentConfiguration()) return@submit
            val config = RuntimeConfig.fromDirectory(directory)
            val saved = store.save(config) { !closing.get() && revision.get() == ticket }
            if (saved.saved && !closing.get() && revision.get() == ticket) apply(
                config,
                saved.cleanupWarning,
                bundled = false,
            )
        }
    }

    private fun apply(config: RuntimeConfig, cleanupWarning: Boolean, bundled: Boolean) {
        // The engine answers through a callback. A select or close made before that callback
        // changes revision, and the stale result is then dropped.
        val expected = revision.get()
        configure(config) { result ->
            if (revision.get() != expected) return@configure
            val base = when (result) {
                RuntimeApplication.APPLIED -> if (bundled) "Motor incluido listo" else "Carpeta del motor seleccionada"
                RuntimeApplication.RESTART_REQUIRED -> "Carpeta guardada · reabre GRN para aplicarla"
                RuntimeApplication.DEVELOPMENT -> "Configuración de desarrollo activa"
                RuntimeApplication.UNAVAILABLE -> "No se pudo aplicar esa carpeta. Puedes volver a seleccionarla."
            }
            val message = if (cleanupWarning) "$base · No se confirmó toda la limpieza temporal" else base
            // Selection stays allowed unless the runtime is bundled or the engine reports a
            // development configuration.
            publish(
                ClientRuntimeStatus(
                    message = message,
                    selectionAllowed = !bundled && result != RuntimeApplication.DEVELOPMENT,
                ),
            )
        }
    }

    private fun publish(status: ClientRuntimeStatus) {
        if (!closing.get()) onStatus(status)
    }

    private fun submit(action: () -> Unit) {
        // closing is checked both before queuing and again when the task starts. Tasks still
        // queued when close happens therefore return without running.
        if (closing.get()) return
        try {
            worker.execute {
                if (closing.get()) return@execute
                try {
                    action()
                } catch (_: RuntimeConfigCorrupt) {
                    // Marks the stored configuration as unreadable for the rest of this
                    // controller's life, so select no longer saves over it.
                    damaged = true
                    publish(
                        ClientRuntimeStatus(
                            "No se pudo leer la configuración guardada del motor",
                            selectionAllowed = false,
                        ),
                    )
                } catch (_: RuntimeConfigUnavailable) {
                    publish(
                        ClientRuntimeStatus(
                            "No se pudo guardar o leer la configuración del motor. Puedes volver a intentarlo.",
                        ),
                    )
                } catch (_: Exception) {
                    publish(ClientRuntimeStatus("No se pudo utilizar esa carpeta. Selecciona VLC 3 para Windows de 64 bits."))
                } catch (_: LinkageError) {
                    publish(ClientRuntimeStatus("No se pudo preparar la configuración del motor. Puedes volver a intentarlo."))
                }
            }
        } catch (_: RejectedExecutionException) {
            // Shutdown won the race after the state check. The worker owns no further UI work.
        }
    }

    /** Runs [onClosed] once, after the work already running on the worker finishes. */
    fun close(onClosed: () -> Unit) {
        // compareAndSet lets only the first close act. Later calls return without running their
        // callback.
        if (!closing.compareAndSet(false, true)) return
        revision.incrementAndGet()
        try {
            // Queued behind any pending tasks, which now see closing and return. If the executor
            // already rejects work, onClosed runs on the caller's thread instead.
            worker.execute { onClosed() }
        } catch (_: RejectedExecutionException) {
            onClosed()
        } finally {
            // shutdown still runs the queued onClosed task while refusing any new submissions.
            worker.shutdown()
        }
    }
}
