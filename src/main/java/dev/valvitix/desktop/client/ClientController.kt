package dev.valvitix.desktop.client

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.security.ListPinVault
import dev.valvitix.core.sources.HlsManifestRejected
import dev.valvitix.core.sources.HtmlPlaylistRejected
import dev.valvitix.core.sources.M3uSourceParser
import dev.valvitix.core.sources.NetworkSource
import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.core.sources.TitleDetails
import dev.valvitix.core.sources.XtreamAuthenticationRejected
import dev.valvitix.core.sources.XtreamLiveImporter
import dev.valvitix.core.sources.XtreamMediaImporter
import dev.valvitix.core.sources.XtreamSourceRecognizer
import dev.valvitix.core.sources.XtreamTransport
import dev.valvitix.desktop.client.adult.AdultAccessPermit
import dev.valvitix.desktop.client.adult.AdultPinService
import dev.valvitix.desktop.client.cloud.RemoteListExecutor
import dev.valvitix.desktop.client.cloud.RemoteListJob
import dev.valvitix.desktop.client.cloud.RemoteListResult
import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.io.BufferedReader
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities

/**
 * Owns the open list: its registry record, repository and catalog, the per-user stores, the
 * catalog refresh coordinator and the epoch, generation, intent and authorization counters that
 * the small `*Check`, `*Current` and `*Admitted` adapters call back into. Stores are built on first
 * use from the factories handed in, so a store that cannot open fails only where it is used.
 */
internal class ClientController(
    openRegistry: () -> SavedListRegistry = SavedListRegistry::forWindowsUser,
    private val openRepository: (SavedListRecord) -> PersistentCatalogRepository = SavedListRegistry::repositoryFor,
    openVault: () -> ListPinVault = {
        ListPinVault(FileListPinStorage(SavedListRegistry.windowsUserBase().resolve("list-pins.properties")))
    },
    private val transport: XtreamTransport = JvmXtreamTransport(),
    openAdult: () -> AdultPinService = AdultPinService::forWindowsUser,
    openRecents: () -> PersistentLiveRecents = PersistentLiveRecents::forWindowsUser,
    openProgress: () -> PersistentPlaybackProgress = PersistentPlaybackProgress::forWindowsUser,
    openSeriesReferences: () -> PersistentSeriesReferences = PersistentSeriesReferences::forWindowsUser,
    openEpisodeFavorites: () -> PersistentEpisodeFavorites = PersistentEpisodeFavorites::forWindowsUser,
    /** Where the Continuar viendo and TV recents runs go; null keeps each index's own default. */
    private val continueParent: Path? = null,
    private val recentParent: Path? = continueParent?.resolve("tv-recents"),
    private val post: (() -> Unit) -> Unit = { SwingUtilities.invokeLater(it) },
    private val onImport: (ImportNotice) -> Unit = {},
    private val onCatalog: () -> Unit = {},
    private val onRedirect: (RedirectRetry) -> Unit = {},
) : RemoteListExecutor {
    /** What a playback was admitted with, captured for its progress and recents writes. */
    class ProgressContext internal constructor(
        val intent: Long,
        val sourceEpoch: Long,
        val generation: Long,
        val authorization: Long,
        val source: SavedCatalogSource,
        val entry: PlaylistEntry,
        val parent: PlaylistEntry?,
        internal val access: AdultAccessPermit?,
        internal val lease: CanonicalPlaybackLease,
    ) {
        override fun toString(): String = "ProgressContext([redacted])"
    }

    /** A list opened in this session with the catalog it shows, once one is loaded. */
    private class Opened(val record: SavedListRecord, val repository: PersistentCatalogRepository) {
        var saved: SavedCatalog? = null
    }

    val registry: SavedListRegistry by lazy(openRegistry)
    val vault: ListPinVault by lazy(openVault)
    val adult: AdultPinService by lazy(openAdult)
    val recents: PersistentLiveRecents by lazy(openRecents)
    val progress: PersistentPlaybackProgress by lazy(openProgress)
    val seriesReferences: PersistentSeriesReferences by lazy(openSeriesReferences)
    val episodeFavorites: PersistentEpisodeFavorites by lazy(openEpisodeFavorites)

    private val repositories = HashMap<String, PersistentCatalogRepository>()
    private val publication = Any()
    private val coordinator = CatalogRefreshCoordinator(RefreshLoaderPostActor(this))
    @Volatile private var closed = false
    @Volatile private var opened: Opened? = null

    /** Raised whenever the open list or its connection changes. */
    val sourceEpoch = AtomicLong()
    /** Raised whenever another catalog is installed. */
    val generation = AtomicLong()
    /** Raised by every playback request; the newest one is the only current playback. */
    val intent = AtomicLong()
    /** Raised whenever adult access changes, so earlier authorizations lapse. */
    val authorization = AtomicLong()
    /** Raised whenever the shown filter, category or query changes. */
    val filter = AtomicLong()

    /** The record of the open list, or null. */
    val record: SavedListRecord? get() = opened?.record
    /** The loaded catalog of the open list, or null. */
    val catalog: SavedCatalog? get() = opened?.saved
    val busy: Boolean get() = coordinator.isBusy()

    /** Queues the action on the actor (the event thread); false once closed. */
    fun postActor(action: () -> Unit): Boolean {
        if (closed) return false
        post(action)
        return true
    }

    // ---- Lists ----

    fun lists(): SavedListState = registry.load()

    /**
     * Adds a new list or renames one. A changed connection of an existing list is not saved here:
     * the name is saved with the old connection and the returned request carries the new one, to
     * be kept only once its catalog loads.
     */
    fun save(submission: ListEditorSubmission): ConnectionEditRequest? {
        val id = submission.editingId ?: run {
            registry.add(submission.name, submission.source)
            return null
        }
        val old = registry.load().lists.firstOrNull { it.id == id } ?: throw SavedListChanged()
        val updated = registry.update(id, submission.expectedRevision, submission.name, old.source)
        if (submission.source == old.source || submission.source.kind == "file") return null
        val candidate = NetworkSource(submission.source.kind, submission.source.address, submission.source.username, submission.source.password)
        val epoch = sourceEpoch.get()
        return ConnectionEditRequest(candidate, ConnectionForEditCurrent(this, epoch, old.source)) { source, redirects ->
            editConnection(updated, source, redirects)
        }
    }

    /** Current while no other list was opened meanwhile and a saved list still has [origin]. */
    fun connectionForEditCurrent(expectedSourceEpoch: Long, origin: SavedCatalogSource?): Boolean =
        !closed && sourceEpoch.get() == expectedSourceEpoch && registry.load().lists.any { it.source == origin }

    /** Loads the new connection into the list's repository and saves it once published. */
    private fun editConnection(record: SavedListRecord, source: NetworkSource, redirects: Boolean): Boolean {
        val network = SavedCatalogSource.network(source)
        val target = open(record.id, reload = false) ?: return false
        return refresh(CatalogOperation.REFRESH, network, redirects) {
            val state = registry.load()
            val current = state.lists.firstOrNull { it.id == target.id } ?: return@refresh
            val saved = registry.update(current.id, state.revision, current.name, network)
            opened?.takeIf { it.record.id == saved.id }?.let { opened = Opened(saved, it.repository).also { next -> next.saved = it.saved } }
        }
    }

    /** Forgets the list's catalog, removes it from the registry and deletes its own folder. */
    fun remove(id: String, revision: Long): Boolean {
        // A registry changed since [revision] refuses the removal before anything is forgotten.
        val record = registry.load().takeIf { it.revision == revision }?.lists?.firstOrNull { it.id == id } ?: throw SavedListChanged()
        if (opened?.record?.id == id) close(id)
        if (!SavedListRegistry.forgetCatalogue(repository(record))) return false
        registry.remove(id, revision)
        synchronized(repositories) { repositories.remove(id) }
        runCatching { vault.remove(id) }
        return registry.deleteOwnedDirectory(record)
    }

    /** One repository per list root for the whole run. */
    fun repository(record: SavedListRecord): PersistentCatalogRepository =
        synchronized(repositories) { repositories.getOrPut(record.id) { openRepository(record) } }

    // ---- Opening and loading ----

    /**
     * Opens a saved list: its saved catalog is reopened without a download, otherwise it is
     * imported (not without [reload]: a connection edit loads its own). Returns the record, or
     * null when the list is gone.
     */
    fun open(id: String, reload: Boolean = true): SavedListRecord? {
        val record = registry.load().lists.firstOrNull { it.id == id } ?: return null
        registry.select(id)
        if (opened?.record?.id == id && opened?.record == record) return record
        close(null)
        sourceEpoch.incrementAndGet()
        val next = Opened(record, repository(record))
        opened = next
        val saved = try { next.repository.reopen() } catch (_: Exception) { null }
        // A catalog saved for another connection, or one asked to be downloaded again from web
        // management, is not shown: the list is imported again.
        if (saved != null && saved.source == record.source && !(reload && stale.remove(id))) {
            install(next, saved)
            if (reload) onImport(ImportNotice(false, "Lista cargada."))
        } else {
            saved?.close()
            if (reload) refresh(CatalogOperation.IMPORT)
        }
        return record
    }

    /** Closes the open list (only when it is [id], if given) and its catalog. */
    fun close(id: String?) {
        val current = opened ?: return
        if (id != null && current.record.id != id) return
        coordinator.cancel()
        synchronized(publication) {
            opened = null
            sourceEpoch.incrementAndGet()
            generation.incrementAndGet()
        }
        runCatching { current.saved?.close() }
    }

    /**
     * Downloads the open list again (or [source], for a connection edit) into a candidate and
     * publishes it; a failure or a cancel discards the candidate and keeps the previous catalog.
     */
    fun refresh(
        operation: CatalogOperation,
        source: SavedCatalogSource? = null,
        allowExternalRedirects: Boolean = false,
        published: () -> Unit = {},
    ): Boolean {
        val target = opened ?: return false
        val from = source ?: target.record.source
        val epoch = sourceEpoch.get()
        var message: String? = null
        var redirect = false
        val started = coordinator.start({ work, retain, release ->
            val check = StartedWorkCheck(work)
            val current = { if (sourceEpoch.get() != epoch) throw CancellationException() }
            try {
                val repository = target.repository
                val baseline = repository.capturePromotionBaseline()
                val candidate = repository.createCandidate()
                val discard = AutoCloseable { repository.discard(candidate) }
                retain(discard)
                val scope = from.scopeFingerprint()
                val series = HashMap<String, String>()
                var added = 0L
                importEntries(from, allowExternalRedirects, { check(); current() }) { found ->
                    var entry = found.copy(scope = scope)
                    // An M3U episode with a series title stands under one series entry per series
                    // key, added before its first episode, as an Xtream episode stands under its series.
                    if (entry.kind == "episode" && entry.parent.isNotBlank()) {
                        val parent = series.getOrPut(entry.parent) {
                            PlaylistEntry(entry.parentName, entry.group, "", "series", entry.parent, entry.icon, scope = scope, adult = entry.adult)
                                .also { candidate.append(it) }.identity()
                        }
                        entry = entry.copy(parent = parent)
                    }
                    candidate.append(entry)
                    added += 1
                    if (added % 500 == 0L) post { onImport(ImportNotice(true, "$added entradas…", operation)) }
                }
                if (candidate.count == 0L) throw EmptyCatalog()
                val saved = repository.promoteExpected(candidate, from, baseline, check) { block ->
                    synchronized(publication) { work.checkCurrent(); current(); block() }
                }
                release(discard)
                try {
                    work.actor {
                        current()
                        install(target, saved)
                        published()
                    }
                } catch (failure: Throwable) {
                    saved.close()
                    throw failure
                }
                saved.previous?.let { repository.cleanupPrevious(it, check) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: RedirectConsentRequired) {
                redirect = true
                message = "La lista solicita permiso para una redirección."
                throw failure
            } catch (failure: Exception) {
                message = importMessage(failure)
                throw failure
            }
        }) { result ->
            val text = when {
                result.cancelled -> if (target.saved != null) "Actualización cancelada. Se conserva la lista anterior." else "Carga cancelada."
                result.failed -> message ?: "No se pudo cargar la lista."
                else -> "Lista cargada."
            }
            onImport(ImportNotice(false, text, operation))
            if (redirect && sourceEpoch.get() == epoch) {
                onRedirect(RedirectRetry({ sourceEpoch.get() == epoch && !coordinator.isBusy() }, operation) {
                    refresh(operation, source, allowExternalRedirects = true, published = published)
                })
            }
        }
        if (started) onImport(ImportNotice(true, if (operation == CatalogOperation.IMPORT) "Cargando la lista…" else "Actualizando la lista…", operation))
        return started
    }

    fun cancel() = coordinator.cancel()

    /** Makes a published catalog the shown one; runs on the actor. */
    private fun install(target: Opened, saved: SavedCatalog) {
        synchronized(publication) {
            if (opened !== target) {
                saved.close()
                return
            }
            val previous = target.saved
            target.saved = saved
            generation.incrementAndGet()
            runCatching { previous?.close() }
        }
        onCatalog()
    }

    /** Reads the source's entries: M3U (or an Xtream link in it) or Xtream live, films and series. */
    private fun importEntries(
        source: SavedCatalogSource,
        allowExternalRedirects: Boolean,
        check: () -> Unit,
        emit: (PlaylistEntry) -> Unit,
    ) {
        val network = network(source)
        if (network.kind == "xtream") {
            XtreamLiveImporter(network, transport).load(check, emit)
            val media = XtreamMediaImporter(network, transport)
            media.load("movie", check, emit)
            media.load("series", check, emit)
            return
        }
        val playlist = RemoteM3uReader.open(network.address, allowExternalRedirects, check)
        BufferedReader(playlist.reader).use { reader ->
            M3uSourceParser().parse(reader, playlist.baseUrl, check, emit)
        }
    }

    /** The user's message for a failed import. */
    private fun importMessage(failure: Exception): String = when (failure) {
        is RemotePlaylistFailure, is XtreamReadFailure, is PersistentCatalogFailure -> failure.message.orEmpty()
        is XtreamAuthenticationRejected -> SourceDiagnosisResult(SourceDiagnosis.ACCESS_REJECTED).userMessage()
        is HlsManifestRejected -> SourceDiagnosisResult(SourceDiagnosis.VIDEO_MANIFEST).userMessage()
        is HtmlPlaylistRejected ->
            if (failure.blocked) "El proveedor ha bloqueado el acceso a la lista." else "El enlace devuelve una página web, no una lista."
        is EmptyCatalog -> "La lista no contiene entradas."
        else -> "No se pudo cargar la lista."
    }

    private class EmptyCatalog : Exception()

    private companion object {
        const val PAGE = 50
        const val PROGRESS_STEP_MILLIS = 5_000L
        const val ENDED = Long.MIN_VALUE
    }

    // ---- Adult access ----

    /** The permit for one operation; without the PIN service only non-adult entries pass. */
    fun permit(): AdultAccessPermit? = runCatching { adult.acquirePermit() }.getOrNull()

    private fun allows(entry: PlaylistEntry, permit: AdultAccessPermit?): Boolean =
        permit?.allows(entry) ?: !AdultContent.isAdultEntry(entry)

    /** Locks adult content again; authorizations taken before lapse. */
    fun lockAdult() {
        runCatching { adult.lock() }
        authorization.incrementAndGet()
    }

    /** Marks an adult unlock or PIN change, so views and indexes are built again. */
    fun adultChanged() {
        authorization.incrementAndGet()
    }

    // ---- Views ----

    /** A section's entries in display order, built once per catalog and channel order. */
    private class Listing(val key: List<Any?>, val indexes: LongArray, val categories: List<LiveCategory>)

    @Volatile private var listings: Map<String, Listing> = emptyMap()

    private fun kinds(section: String): Set<String> = when (section) {
        "live" -> setOf("live")
        "movie" -> setOf("movie")
        else -> setOf("series", "episode")
    }

    private fun listing(saved: SavedCatalog, section: String): Listing {
        val order = if (section == "live") channelOrder() else null
        val key = listOf(saved, generation.get(), order)
        listings[section]?.takeIf { it.key == key }?.let { return it }
        val catalog = saved.catalog
        val kinds = kinds(section)
        val found = ArrayList<Long>()
        val groups = LinkedHashMap<String, Pair<Int?, Boolean>>()
        val positions = HashMap<String, ArrayDeque<Long>>()
        for (index in 0 until catalog.count) {
            val entry = catalog.entry(index)
            // Episodes that stand under a series are listed with it, not on their own.
            if (entry.kind !in kinds || entry.kind == "episode" && entry.parent.isNotBlank()) continue
            found += index
            if (order != null) positions.getOrPut(entry.identity()) { ArrayDeque() }.addLast(index)
            val known = groups[entry.group]
            groups[entry.group] = (known?.first ?: entry.categoryRank) to ((known?.second ?: false) || AdultContent.isAdultEntry(entry))
        }
        // A saved channel order comes first, each key naming one channel (channels that share a
        // link share a key); channels it does not name keep the list's order after it.
        val indexes = if (order == null) found else {
            val ordered = order.mapNotNull { positions[it]?.removeFirstOrNull() }
            val placed = ordered.toHashSet()
            ordered + found.filter { it !in placed }
        }
        val categories = groups.entries.filter { it.key.isNotBlank() }
            .sortedBy { it.value.first ?: Int.MAX_VALUE }
            .map { LiveCategory(it.key, it.value.second) }
        return Listing(key, indexes.toLongArray(), categories).also { listings = listings + (section to it) }
    }

    /** The section's categories that are shown: not hidden in Settings, and adult ones only when unlocked. */
    fun categories(section: String): List<LiveCategory> {
        val saved = catalog ?: return emptyList()
        val permit = permit()
        val hidden = hiddenCategories()[section].orEmpty()
        return listing(saved, section).categories.filter { category ->
            category.name !in hidden && (permit?.allows(category.name, category.adult) ?: (!category.adult && !AdultContent.isAdultCategory(category.name)))
        }
    }

    /** All of a section's categories, for the visibility dialog. */
    fun allCategories(section: String): List<LiveCategory> = catalog?.let { listing(it, section).categories }.orEmpty()

    private fun row(catalog: SessionCatalog, index: Long, entry: PlaylistEntry = catalog.entry(index)) = CatalogRow(
        index, entry.name, entry.group, entry.kind, catalog.favorite(index), AdultContent.isAdultEntry(entry),
        entry.season, entry.episode, entry.icon, entry.epgId,
    )

    /**
     * One page of a section from [cursor] (a position in the listing): rows of [category] (null
     * for all) whose name or group holds [query], only favourites when asked, never hidden or
     * locked ones.
     */
    fun page(section: String, favorites: Boolean, category: String?, query: String, cursor: Long = 0L): ClientPage? {
        val saved = catalog ?: return null
        val gen = generation.get()
        val permit = permit()
        val hidden = hiddenCategories()[section].orEmpty()
        val listing = listing(saved, section)
        val rows = ArrayList<CatalogRow>(PAGE)
        var position = cursor
        while (position < listing.indexes.size) {
            val index = listing.indexes[position.toInt()]
            val entry = saved.catalog.entry(index)
            val shown = (category == null || entry.group == category) && entry.group !in hidden &&
                (query.isBlank() || entry.name.contains(query, true) || entry.group.contains(query, true)) &&
                (!favorites || saved.catalog.favorite(index)) && allows(entry, permit)
            if (shown) {
                if (rows.size == PAGE) break
                rows += row(saved.catalog, index, entry)
            }
            position += 1
        }
        val next = position.takeIf { it < listing.indexes.size }
        return ClientPage(gen, listing.indexes.size.toLong(), CatalogPage(rows, next, cursor), filter.get(), sourceEpoch = sourceEpoch.get(), authorizationEpoch = authorization.get())
    }

    /** The catalog entry behind a row, while that catalog is still shown. */
    fun entry(index: Long): PlaylistEntry? = catalog?.catalog?.let { if (index in 0 until it.count) it.entry(index) else null }

    /** Flips a catalog favourite and returns the row as it now stands. */
    fun toggleFavorite(index: Long): CatalogRow? {
        val target = opened ?: return null
        val saved = target.saved ?: return null
        val epoch = sourceEpoch.get()
        if (!target.repository.toggleFavorite(saved.catalog, index) { sourceEpoch.get() == epoch && target.saved === saved }) return null
        return row(saved.catalog, index)
    }

    /**
     * Whether the open list, its catalog, adult access and [revision] are still what they were
     * when this was called; an index built under them stays in use while it holds.
     */
    private fun unchangedSince(revision: () -> Long): () -> Boolean {
        val epoch = sourceEpoch.get()
        val gen = generation.get()
        val auth = authorization.get()
        val at = revision()
        return { sourceEpoch.get() == epoch && generation.get() == gen && authorization.get() == auth && revision() == at }
    }

    private var recentIndex: TvRecentsIndex? = null

    /** TV recents of the open list, newest first, from [cursor]. */
    @Synchronized
    fun recentPage(query: String, cursor: TvRecentCursor? = null): ClientTvRecentPage? {
        val saved = catalog ?: return null
        val store = recents
        val epoch = sourceEpoch.get()
        val gen = generation.get()
        val auth = authorization.get()
        val revision = store.currentRevision()
        val index = recentIndex?.takeIf { it.isCurrent } ?: run {
            recentIndex?.let { runCatching { it.close() } }
            val permit = permit()
            TvRecentsIndex.build(
                saved.catalog, saved.source, store, epoch, gen, revision, auth, { allows(it, permit) },
                unchangedSince(store::currentRevision), {}, {},
                recentParent ?: Path.of(System.getProperty("java.io.tmpdir"), "grn-tv-recents"),
            ).also { recentIndex = it }
        }
        val permit = permit()
        val page = index.page(cursor?.takeIf { it.belongsTo(index) }, query, false, saved.catalog, saved.source, store, { allows(it, permit) }, { catalog === saved }, {})
        return ClientTvRecentPage(gen, epoch, auth, revision, page)
    }

    private var movieIndex: MovieContinuationIndex? = null
    private var seriesIndex: SeriesContinuationIndex? = null

    /** Films with progress to continue, newest first. */
    @Synchronized
    fun movieContinuePage(query: String, favorites: Boolean, cursor: MovieContinueCursor? = null): ClientContinuePage? {
        val saved = catalog ?: return null
        val store = progress
        val epoch = sourceEpoch.get()
        val gen = generation.get()
        val auth = authorization.get()
        val revision = store.currentRevision()
        val permit = permit()
        val index = movieIndex?.takeIf { it.isCurrent } ?: run {
            movieIndex?.let { runCatching { it.close() } }
            val valid = unchangedSince(store::currentRevision)
            val parent = continueParent
            (if (parent == null) MovieContinuationIndex.build(saved.catalog, saved.source, store, epoch, gen, revision, auth, { allows(it, permit) }, valid, {})
            else MovieContinuationIndex.build(saved.catalog, saved.source, store, epoch, gen, revision, auth, { allows(it, permit) }, valid, {}, parent.resolve("continue-sessions")))
                .also { movieIndex = it }
        }
        val page = index.page(cursor?.takeIf { it.belongsTo(index) }, query, favorites, saved.catalog, saved.source, store, { allows(it, permit) }, { catalog === saved }, {})
        return ClientContinuePage(gen, epoch, auth, revision, page)
    }

    /** Series of an Xtream list with an episode to continue, newest first. */
    @Synchronized
    fun seriesContinuePage(query: String, favorites: Boolean, cursor: SeriesContinueCursor? = null): ClientSeriesContinuePage? {
        val saved = catalog ?: return null
        if (saved.source.kind != "xtream") return null
        val store = progress
        val references = seriesReferences
        val epoch = sourceEpoch.get()
        val gen = generation.get()
        val auth = authorization.get()
        val revision = store.currentRevision()
        val permit = permit()
        val index = seriesIndex?.takeIf { it.isCurrent() } ?: run {
            seriesIndex?.let { runCatching { it.close() } }
            // Progress and remembered episodes both decide which series continue.
            val valid = unchangedSince { store.currentRevision() + references.currentRevision() }
            SeriesContinuationIndex.build(
                saved.catalog, saved.source, references, store, "$epoch:$gen:$revision:$auth", { allows(it, permit) },
                { parent, check, emit -> episodeImporter(saved.source).episodes(parent, check, emit) }, valid, {}, {},
                continueParent?.resolve("series-continue-sessions"),
            ).also { seriesIndex = it }
        }
        val page = index.page(cursor?.takeIf { it.belongsTo(index) }, query, favorites, saved.catalog, saved.source, store, { allows(it, permit) }, { catalog === saved }, {})
        return ClientSeriesContinuePage(gen, epoch, auth, revision, page)
    }

    /** Where the source is read from: an M3U link that is an Xtream link reads as Xtream. */
    private fun network(source: SavedCatalogSource): NetworkSource =
        if (source.kind == "m3u") XtreamSourceRecognizer.sourceForImport(source.address)
        else NetworkSource(source.kind, source.address, source.username, source.password)

    private fun episodeImporter(source: SavedCatalogSource): XtreamMediaImporter = XtreamMediaImporter(network(source), transport)

    /**
     * The episodes of [parent]: read from the provider for an Xtream list, taken from the open
     * catalog (same parent and scope) for an M3U list, whose episodes came with it.
     */
    private fun readEpisodes(source: SavedCatalogSource, parent: PlaylistEntry, check: () -> Unit, emit: (PlaylistEntry) -> Unit) {
        val network = network(source)
        if (network.kind == "xtream") {
            XtreamMediaImporter(network, transport).episodes(parent, check, emit)
            return
        }
        val saved = catalog?.takeIf { it.source == source } ?: throw CancellationException()
        for (index in 0 until saved.catalog.count) {
            check()
            val entry = saved.catalog.entry(index)
            if (entry.kind == "episode" && entry.parent == parent.identity() && entry.scope == parent.scope) emit(entry)
        }
    }

    /** Film or series details from an Xtream list; null for M3U lists or when they can't be read. */
    fun details(index: Long): TitleDetails? {
        val saved = catalog ?: return null
        val entry = entry(index)?.takeIf { it.kind in setOf("movie", "series") } ?: return null
        return runCatching { episodeImporter(saved.source).details(entry) {} }.getOrNull()
    }

    /** A series with its episodes, held while they are shown. */
    class Episodes internal constructor(val parent: PlaylistEntry, val entries: List<PlaylistEntry>, internal val source: SavedCatalogSource)

    /** Reads the episodes of the series at [index], sorted by season and number. */
    fun episodes(index: Long, check: () -> Unit = {}): Episodes {
        val saved = catalog ?: throw CancellationException()
        val parent = entry(index)?.takeIf { it.kind == "series" } ?: throw CancellationException()
        val found = ArrayList<PlaylistEntry>()
        readEpisodes(saved.source, parent, check) { found += it }
        return Episodes(parent, found.sortedWith(compareBy({ it.season }, { it.episode })), saved.source)
    }

    /** The rows of [episodes]; their index is the position among the episodes. */
    fun episodeRows(episodes: Episodes): List<CatalogRow> {
        val permit = permit()
        return episodes.entries.mapIndexedNotNull { position, entry ->
            if (!allows(entry, permit)) return@mapIndexedNotNull null
            val favorite = runCatching { episodeFavorites.read(episodes.source, episodes.parent, entry) }.getOrDefault(false)
            CatalogRow(position.toLong(), entry.name, entry.group, entry.kind, favorite, AdultContent.isAdultEntry(entry), entry.season, entry.episode, entry.icon)
        }
    }

    /** Flips an episode favourite, kept across starts. */
    fun toggleEpisodeFavorite(episodes: Episodes, position: Int): Boolean {
        val entry = episodes.entries[position]
        val epoch = sourceEpoch.get()
        val now = episodeFavorites.read(episodes.source, episodes.parent, entry)
        return episodeFavorites.write(episodes.source, episodes.parent, entry, !now) { sourceEpoch.get() == epoch }.saved
    }

    // ---- Playback ----

    /** An admitted playback: the address to open, its authorization and resume point. */
    class Playback internal constructor(
        val context: ProgressContext,
        val authorized: () -> Boolean,
        val resumeMillis: Long,
    ) {
        val address: String get() = context.entry.url
        val vod: Boolean get() = context.entry.kind != "live"
        override fun toString(): String = "Playback([redacted])"
    }

    private val progressWrites = HashMap<Long, Long>()

    /** Admits [entry] (an episode with its [parent] series) for playback, or null when it is not allowed. */
    fun admit(entry: PlaylistEntry, parent: PlaylistEntry? = null, resumeMillis: Long = 0L, authorized: (() -> Boolean)? = null): Playback? {
        val saved = catalog ?: return null
        val permit = permit()
        val token = intent.incrementAndGet()
        val lease = CanonicalPlaybackLease(token, sourceEpoch.get(), entry, parent, permit)
        if (!lease.allowed()) return null
        val context = ProgressContext(token, sourceEpoch.get(), generation.get(), authorization.get(), saved.source, entry, parent, permit, lease)
        return Playback(context, { current(context) && lease.allowed() && authorized?.invoke() != false }, resumeMillis)
    }

    /** The playback is still the newest one for the list it was admitted under. */
    fun current(context: ProgressContext): Boolean =
        !closed && intent.get() == context.intent && sourceEpoch.get() == context.sourceEpoch

    /** Ends the current playback; its authorization lapses. */
    fun stopPlayback() {
        intent.incrementAndGet()
    }

    /** A resume prompt for [entry] when it has saved, unfinished progress. */
    fun resumeRequest(entry: PlaylistEntry, choice: (Boolean) -> Unit): PlaybackResumeRequest? {
        val saved = catalog ?: return null
        val stored = runCatching { progress.read(saved.source, entry) }.getOrNull() ?: return null
        if (stored.completed || stored.resumePositionMillis <= 0L) return null
        val epoch = sourceEpoch.get()
        return PlaybackResumeRequest(stored.resumePositionMillis, { sourceEpoch.get() == epoch }, choice)
    }

    /**
     * Follows a playback's snapshots: a live channel is recorded in TV recents once it plays, a
     * film or episode writes its progress every few seconds and at the end, but not while a resume
     * or seek has yet to land. Snapshots of a superseded playback are ignored.
     */
    fun snapshot(context: ProgressContext, snapshot: PlaybackSnapshot, nativeCurrent: () -> Boolean = { true }) {
        if (!current(context) || snapshot.playbackToken != context.intent) return
        val entry = context.entry
        if (entry.kind == "live") {
            if (snapshot.state == 3 && recorded.add(context.intent)) {
                runCatching { recents.record(context.source, entry, RecordLiveAdmissionCurrent(this, context, snapshot, nativeCurrent)) }
            }
            return
        }
        if (snapshot.durationMillis <= 0L || snapshot.state !in 3..6 || snapshot.resumePending) return
        val ended = snapshot.state == 6
        val last = synchronized(progressWrites) { progressWrites[context.intent] }
        // The end is written once: the engine repeats its ended state every tick.
        if (last == ENDED || !ended && last != null && kotlin.math.abs(snapshot.timeMillis - last) < PROGRESS_STEP_MILLIS) return
        synchronized(progressWrites) { progressWrites.clear(); progressWrites[context.intent] = if (ended) ENDED else snapshot.timeMillis }
        val position = if (ended) snapshot.durationMillis else snapshot.timeMillis
        val allowed = { current(context) && context.lease.allowed() }
        runCatching { progress.write(context.source, entry, position, snapshot.durationMillis, ended, allowed) }
        val parent = context.parent
        if (parent != null && entry.kind == "episode") runCatching { seriesReferences.remember(context.source, parent, entry, allowed) }
    }

    private val recorded = java.util.Collections.synchronizedSet(HashSet<Long>())

    fun recordLiveAdmissionCurrent(context: ProgressContext, snapshot: PlaybackSnapshot, nativeCurrent: () -> Boolean): Boolean =
        current(context) && snapshot.playbackToken == context.intent && context.lease.allowed() && nativeCurrent()

    /** Plays a TV recent row: admitted while the row, its catalog and its stored time still hold. */
    fun playRecent(row: TvRecentRow): Playback? {
        val saved = catalog ?: return null
        val entry = entry(row.catalogRow.index)?.takeIf { it.kind == "live" && it.identity() == row.identity } ?: return null
        val access = permit() ?: return null
        var admitted: PlayRecentLiveAdmitted? = null
        val playback = admit(entry, authorized = { admitted?.invoke() == true }) ?: return null
        admitted = PlayRecentLiveAdmitted(this, playback.context.intent, row, saved.catalog, saved.source, playback.context.sourceEpoch, playback.context.generation, entry, access, recents)
        return playback.takeIf { admitted() }
    }

    fun playRecentLiveAdmitted(
        intent: Long, row: TvRecentRow, catalog: SessionCatalog, source: SavedCatalogSource, epoch: Long, gen: Long,
        entry: PlaylistEntry, access: AdultAccessPermit, store: PersistentLiveRecents,
    ): Boolean =
        this.intent.get() == intent && sourceEpoch.get() == epoch && generation.get() == gen &&
            this.catalog?.catalog === catalog && access.allows(entry) &&
            runCatching { store.read(source, entry) }.getOrNull()?.let { it == row.playedAt } == true

    /**
     * Offers the episode after the one that just ended, read again from the provider; null when
     * there is none or the playback has moved on.
     */
    fun nextEpisode(context: ProgressContext, snapshot: PlaybackSnapshot): NextEpisodeOffer? {
        val parent = context.parent ?: return null
        if (context.entry.kind != "episode") return null
        val check = OfferNextEpisodeCheck(this, context, snapshot, context.sourceEpoch, context.generation, filter.get(), context.intent, context.authorization, context.access)
        val found = ArrayList<PlaylistEntry>()
        readEpisodes(context.source, parent, check) { found += it }
        val ordered = found.sortedWith(compareBy({ it.season }, { it.episode }))
        val next = ordered.getOrNull(ordered.indexOfFirst { it.identity() == context.entry.identity() } + 1)
            ?.takeIf { allows(it, context.access) } ?: return null
        return NextEpisodeOffer(next.name, next.season, next.episode, { runCatching { check() }.isSuccess }) { choose, open ->
            val play = { resume: Long ->
                admit(next, parent, resume)?.let { playback ->
                    next(playback)
                    open(playback.address, true, playback.authorized, playback.context.intent, resume)
                }
            }
            resumeRequest(next) { continuePlayback -> play(if (continuePlayback) runCatching { progress.read(context.source, next)?.resumePositionMillis }.getOrNull() ?: 0L else 0L) }
                ?.let(choose) ?: play(0L)
        }
    }

    /** Set by the window: a playback started by the controller itself (the next episode). */
    @Volatile var next: (Playback) -> Unit = {}

    fun offerNextEpisodeCheckCurrent(
        context: ProgressContext, snapshot: PlaybackSnapshot, epoch: Long, gen: Long, filter: Long,
        requestedIntent: Long, authorization: Long, access: AdultAccessPermit?,
    ) {
        if (sourceEpoch.get() != epoch || generation.get() != gen || this.filter.get() != filter ||
            intent.get() != requestedIntent || snapshot.playbackToken != context.intent ||
            this.authorization.get() != authorization || access?.isAlive == false
        ) throw CancellationException()
    }

    /** Resolves the episode a series' Continuar viendo row stands for and admits it. */
    fun continueSeries(row: SeriesContinueRow, check: () -> Unit = {}): Playback? {
        val saved = catalog ?: return null
        val parent = entry(row.catalogRow.index)?.takeIf { it.kind == "series" && it.identity() == row.parentIdentity } ?: return null
        val access = permit() ?: return null
        val parsed = ReplayCanonicalEpisodeParsedCheck(check, this, sourceEpoch.get(), generation.get(), filter.get(), intent.get(), authorization.get(), parent, access) { row.isCurrent }
        var episode: PlaylistEntry? = null
        readEpisodes(saved.source, parent, parsed) { if (it.identity() == row.episodeIdentity) episode = it }
        parsed()
        return admit(episode ?: return null, parent, row.positionMillis)
    }

    fun replayCanonicalEpisodeCurrent(
        check: () -> Unit, epoch: Long, oldGeneration: Long, filter: Long, intent: Long, authorization: Long,
        parent: PlaylistEntry, access: AdultAccessPermit, additionalCurrent: () -> Boolean,
    ) {
        check()
        if (sourceEpoch.get() != epoch || generation.get() != oldGeneration || this.filter.get() != filter ||
            this.intent.get() != intent || this.authorization.get() != authorization || !access.allows(parent) ||
            !additionalCurrent()
        ) throw CancellationException()
    }

    // ---- Data and settings ----

    /** Clears TV recents of every list. */
    fun clearRecents(): HistoryClearResult = recents.clearAll { true }

    /** Clears film and series progress of every list; both stores are cleared. */
    fun clearProgress(): HistoryClearResult {
        val films = progress.clearAll { true }
        val series = seriesReferences.clearAll { true }
        return HistoryClearResult(films.cleared && series.cleared, films.removed + series.removed, films.started || series.started)
    }

    /** Hidden categories of the open list per section ("live", "movie", "series"). */
    fun hiddenCategories(): Map<String, Set<String>> {
        val id = record?.id ?: return emptyMap()
        val text = I18n.setting("hidden_categories.$id") ?: return emptyMap()
        return runCatching {
            JsonParser.parseString(text).asJsonObject.entrySet().associate { (section, names) ->
                section to names.asJsonArray.map { it.asString }.toSet()
            }
        }.getOrDefault(emptyMap())
    }

    fun saveHiddenCategories(hidden: Map<String, Set<String>>): Boolean {
        val id = record?.id ?: return false
        val json = JsonObject().apply {
            hidden.forEach { (section, names) -> add(section, JsonArray().apply { names.forEach(::add) }) }
        }
        return I18n.saveSetting("hidden_categories.$id", json.toString())
    }

    /** The saved channel order of the open list (entry identities), or null for the list's own order. */
    fun channelOrder(): List<String>? {
        val id = record?.id ?: return null
        val text = I18n.setting("channel_order.$id")?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { JsonParser.parseString(text).asJsonArray.map { it.asString } }.getOrNull()
    }

    /** Saves a channel order; null goes back to the list's own order. */
    fun saveChannelOrder(keys: List<String>?): Boolean {
        val id = record?.id ?: return false
        return I18n.saveSetting("channel_order.$id", keys?.let { JsonArray().apply { it.forEach(::add) }.toString() }.orEmpty())
    }

    /** The live channels in the order shown, for the channel order dialog. */
    fun orderEntries(): List<OrderEntry> {
        val saved = catalog ?: return emptyList()
        val permit = permit()
        val hidden = hiddenCategories()["live"].orEmpty()
        return listing(saved, "live").indexes.map { index ->
            val entry = saved.catalog.entry(index)
            OrderEntry(entry.identity(), entry.name, entry.group, allows(entry, permit) && entry.group !in hidden)
        }
    }

    // ---- Remote list jobs from web management ----

    private val stale = java.util.Collections.synchronizedSet(HashSet<String>())

    override fun busy(): Boolean = coordinator.isBusy()

    /** Adds, renames, edits, removes or refreshes a list as web management asks. */
    override fun execute(job: RemoteListJob): RemoteListResult = try {
        val state = registry.load()
        val record = job.sourceId?.let { id -> state.lists.firstOrNull { it.id == id } }
        when (job.op) {
            "add" -> RemoteListResult("success", registry.add(job.name.orEmpty(), checkNotNull(job.source)).id)
            "rename" -> RemoteListResult("success", registry.update(checkNotNull(record).id, state.revision, checkNotNull(job.name), record.source).id)
            "edit" -> {
                val updated = registry.update(checkNotNull(record).id, state.revision, record.name, checkNotNull(job.source))
                if (opened?.record?.id == updated.id) close(updated.id)
                RemoteListResult("success", updated.id)
            }
            "delete" -> RemoteListResult(if (remove(checkNotNull(record).id, state.revision)) "success" else "other", record.id)
            else -> {
                // The open list is downloaded again now; another list, the next time it opens.
                val target = checkNotNull(record)
                if (opened?.record?.id == target.id) post { refresh(CatalogOperation.REFRESH) } else stale += target.id
                RemoteListResult("success", target.id)
            }
        }
    } catch (_: SavedListLimitReached) {
        RemoteListResult("limit")
    } catch (_: SavedListChanged) {
        RemoteListResult("changed")
    } catch (_: Exception) {
        RemoteListResult("other")
    }

    /** Stops the loader; [finished] runs on the actor once its cleanup is done. */
    fun shutdown(finished: (Boolean) -> Unit) {
        coordinator.close { clean ->
            closed = true
            runCatching { opened?.saved?.close() }
            opened = null
            finished(clean)
        }
    }
}
