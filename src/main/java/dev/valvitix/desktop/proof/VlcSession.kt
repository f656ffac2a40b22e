/*
 * Plays local files and network streams through libVLC 3 via JNA into a host window. Every native
 * call runs on one single-threaded scheduled executor, so per-playback fields change only on that
 * thread; only `closing` and `playbackIntent` are touched directly from callers. Public commands
 * enqueue work through `submit` or `submitConfiguration`, and `guarded` turns any failure into an
 * `onError` code. A 750 ms poll reads the player, applies resume and seek targets, drives
 * reconnect recovery and emits `PlaybackSnapshot` and track updates. Each source carries a
 * playback token and an authorization callback that is rechecked around native steps, and
 * `clearPlaybackContext` resets all of that state whenever playback ends.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import dev.valvitix.core.sources.NetworkResumeGate
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns every libVLC pointer and runs all loading, playback and release
 * operations on one dedicated thread.
 */
internal class VlcSession(
    private val onSnapshot: (PlaybackSnapshot) -> Unit,
    private val onError: (ProofError) -> Unit,
    private val onTracks: (PlaybackTracks) -> Unit = {},
    private val monitorTracks: Boolean = false,
    runtimeConfig: RuntimeConfig? = null,
    private val networkStatus: () -> Boolean? = WindowsConnectivity::online,
) {
    // Non-daemon, so the JVM stays alive until `close()` shuts the executor down. Being
    // single-threaded, it runs the poll and the queued commands strictly one after another.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "grn-local-video-proof").apply { isDaemon = false }
    }
    // Set once by `close()`. It is checked both before enqueuing and again inside each task, so
    // work queued before `close()` is skipped instead of running against released pointers.
    private val closing = AtomicBoolean(false)
    // Created before `Native.load` in `initialize`. `cleanup` closes it last, and only when every
    // native release succeeded.
    private var scope: NativeRuntimeScope? = null
    private var api: LibVlc3? = null
    // Set at construction or by `configure`, but read only by `initialize`, so a change after the
    // one load never reaches the running library.
    private var selectedRuntime: RuntimeConfig? = runtimeConfig
    // Set as soon as an attempt is admitted, even if that attempt then fails. A second
    // `initialize` therefore throws `RUNTIME_RESTART`.
    private var loadAttemptedHere = false
    private var instance: Pointer? = null
    private var player: Pointer? = null
    // Once true it is never reset. Every later `submit` reports `CLEANUP`, the poll stops doing
    // work, and `guarded` maps every failure to `CLEANUP`.
    private var cleanupUncertain = false
    // Null means no playback is admitted, and most commands return early on null.
    private var currentAuthorization: (() -> Boolean)? = null
    // Zero when nothing is playing. Commands whose `expectedToken` differs are ignored, so a
    // command meant for an earlier source cannot act on a newer one.
    private var currentPlaybackToken = 0L
    // A resume position not yet sent to the player, with 0 meaning none. The poll applies it once
    // the player is playing or paused, has a known duration and is seekable.
    private var pendingSeekMillis = 0L
    // The position last passed to `set_time`, or -1 when none. It is cleared once the reported
    // time falls inside the tolerance window around it.
    private var awaitingSeekTarget = -1L
    // `nanoTime` at which the current resume or seek wait began, with 0 meaning no wait. The poll
    // measures the 15 s give-up limit from it.
    private var seekWaitStarted = 0L
    // Playing time since the seek target was set, capped at 15 s. It widens the upper tolerance,
    // because playback moves past the target while it plays.
    private var seekPlayingElapsedNanos = 0L
    private var seekLastTick = 0L
    private var seekLastTickPlaying = false
    private var manualSeekEnabled = false
    // Volatile because `pause()` reads it on the caller's thread. A fresh instance is made for
    // each admitted playback, so an identity comparison detects that playback changed.
    @Volatile private var playbackIntent: PlaybackIntent? = null
    private var recovery: PlaybackRecovery? = null
    private var lastRecoveryTick = 0L
    private var metrics: NativePlaybackMetrics? = null
    // Uses a millisecond clock derived from `nanoTime`. It is replaced by a new gate whenever the
    // playback context is cleared.
    private var networkResume = NetworkResumeGate(clock = { System.nanoTime() / 1_000_000 })
    // Enabled by `allowNetworkResume` for the matching token, and reset as soon as a network retry
    // starts, so each permission covers one retry.
    private var failureNetworkRetryAllowed = false
    private var lastConnectivityTick = 0L
    // Start of the current stretch of uninterrupted decoding, or null when decoding is not
    // happening.
    private var stableNetworkSince: Long? = null
    // The reader's callback sets `cleanupUncertain`, so a fault it reports also turns every later
    // `submit` into a `CLEANUP` error.
    private val trackReader = NativeTrackReader { cleanupUncertain = true }
    // Highest track-selection revision accepted so far. `selectTrack` ignores any request with a
    // lower revision.
    private var trackRevision = 0L
    // Zero forces an immediate track refresh on the next monitored tick.
    private var lastTrackRefresh = 0L
    // Installed as libVLC's log callback; every message is dropped.
    private val discardLog = object : LibVlc3.DiscardLog {
        // Returns without reading the format or arguments pointers.
        override fun invoke(
            data: Pointer?,
            level: Int,
            context: Pointer?,
            format: Pointer?,
            arguments: Pointer?,
        ) = Unit
    }

    // The poll starts 750 ms after construction and repeats 750 ms after each run ends, so ticks
    // never overlap. It does nothing until `initialize` has created a player.
    init {
        executor.scheduleWithFixedDelay({
            // Unlike `submit`, this skip reports no error, so an uncertain cleanup silences the
            // poll quietly.
            if (closing.get() || cleanupUncertain) return@scheduleWithFixedDelay
            guarded {
                val owned = player ?: return@guarded
                val library = api ?: return@guarded
                val authorization = currentAuthorization
                // Catches an authorization revoked between commands within one tick, stopping the
                // player and clearing its context.
                if (authorization != null && !authorizationAllowed(authorization)) {
                    library.libvlc_media_player_stop(owned)
                    clearPlaybackContext()
                }
                // A `var` because it is re-read after a reconnect, so the seek logic and the
                // snapshot see the post-retry state.
                var state = library.libvlc_media_player_get_state(owned)
                val duration = library.libvlc_media_player_get_length(owned)
                val now = System.nanoTime()
                // This is the caller's desired pause, which can differ from the state libVLC
                // reports.
                val pausedIntent = playbackIntent?.paused?.get() == true
                // Connectivity is polled at most every two seconds.
                if (now - lastConnectivityTick >= 2_000_000_000L) {
                    lastConnectivityTick = now
                    networkStatus()?.let { networkResume.report(it) }
                }
                // While the user holds pause during a pending resume or seek, the wait start moves
                // forward by the gap since the last tick. Paused time thus never counts toward the
                // 15 s limit; a 750 ms gap moves it 750 ms later.
                if (pausedIntent && (pendingSeekMillis > 0L || awaitingSeekTarget >= 0L) &&
                    seekWaitStarted > 0L && lastRecoveryTick > 0L
                ) {
                    seekWaitStarted += (now - lastRecoveryTick).coerceAtLeast(0)
                }
                lastRecoveryTick = now
                val retry = recovery
                val time = library.libvlc_media_player_get_time(owned)
                // The retry decision belongs to `PlaybackRecovery.observe`. It is given the state,
                // the time, whether a seek is outstanding, the pause intent, the clock and the
                // duration.
                val automaticRetry = retry?.observe(
                    state,
                    time,
                    pendingSeekMillis > 0L || awaitingSeekTarget >= 0L,
                    pausedIntent,
                    now,
                    duration,
                ) == true
                // An exhausted or failed source gets a fresh attempt once the
                // network has returned, if the caller allowed it.
                val networkRetry = !automaticRetry && failureNetworkRetryAllowed &&
                    (retry?.exhausted == true || state == 7) &&
                    !pausedIntent && networkResume.returnedRecently() && networkResume.allowResume().also {
                        if (it) {
                            recovery = PlaybackRecovery(manualSeekEnabled)
                            failureNetworkRetryAllowed = false
                        }
                    }
                val needsRetry = automaticRetry || networkRetry
                if (needsRetry) {
                    // A retry with no authorization or intent left is simply dropped for this
                    // tick.
                    val permission = currentAuthorization ?: return@guarded
                    val intent = playbackIntent ?: return@guarded
                    if (!authorizationAllowed(permission)) {
                        library.libvlc_media_player_stop(owned)
                        clearPlaybackContext()
                        return@guarded
                    }
                    if (intent.paused.get()) {
                        // A user pause is stronger than reconnect backoff; do
                        // not open a new source while paused.
                        retry?.deferPausedAttempt(now)
                        return@guarded
                    }
                    // Stopping first lets `play()` reopen the same media from the start.
                    library.libvlc_media_player_stop(owned)
                    // Re-check authorization and pause after stopping.
                    if (!authorizationAllowed(permission)) {
                        clearPlaybackContext()
                        return@guarded
                    }
                    if (intent.paused.get()) {
                        retry?.deferPausedAttempt(now)
                        return@guarded
                    }
                    // Resumes from the later of the last position recovery recorded and the
                    // current time. For example, a lastPosition of 42000 and a time of 0 after a
                    // failure give 42000.
                    val resumeAt = maxOf(retry?.lastPosition ?: 0L, time)
                    // Only sources that allow manual seek resume mid-stream and start a new 15 s
                    // wait. Others restart from the beginning.
                    if (manualSeekEnabled && resumeAt > 0L) {
                        pendingSeekMillis = resumeAt
                        awaitingSeekTarget = -1L
                        seekWaitStarted = now
                        seekPlayingElapsedNanos = 0L
                        seekLastTick = 0L
                    }
                    metrics?.reconnected()
                    // A nonzero return from `play()` is a failure, which `guarded` reports as
                    // `PLAYER`.
                    if (library.libvlc_media_player_play(owned) != 0) {
                        throw ProofFailure(ProofError.PLAYER)
                    }
                    // Authorization may have been revoked while play() ran.
                    if (!authorizationAllowed(permission)) {
                        library.libvlc_media_player_stop(owned)
                        clearPlaybackContext()
                        return@guarded
                    }
                    // A user pause issued during the reconnect wins; return to
                    // the deferred-attempt state.
                    if (intent.paused.get()) {
                        library.libvlc_media_player_stop(owned)
                        recovery?.deferPausedAttempt(now)
                    }
                    // Re-read so the seek and the snapshot below use the state after the
                    // reconnect.
                    state = library.libvlc_media_player_get_state(owned)
                }
                // In libVLC 3, states 3 and 4 are playing and paused. The seek waits for one of
                // them, a positive duration, a seekable stream and a still-valid authorization.
                if (pendingSeekMillis > 0L && state in 3..4 && duration > 0L &&
                    library.libvlc_media_player_is_seekable(owned) != 0 &&
                    currentAuthorization?.let { authorizationAllowed(it) } == true
                ) {
                    // Clamped to one millisecond before the end. For example, a pending 90000
                    // against a duration of 60000 becomes 59999.
                    awaitingSeekTarget = pendingSeekMillis.coerceAtMost((duration - 1L).coerceAtLeast(0L))
                    library.libvlc_media_player_set_time(owned, awaitingSeekTarget)
                    seekPlayingElapsedNanos = 0L
                    seekLastTick = System.nanoTime()
                    // Records whether the player was playing, so the next tick knows whether the
                    // gap counts as playing time.
                    seekLastTickPlaying = state == 3
                    pendingSeekMillis = 0L
                }
                val localTime = library.libvlc_media_player_get_time(owned)
                val seekTick = System.nanoTime()
                // Elapsed time accumulates only between two consecutive playing ticks. Each gap is
                // capped at 15 s and so is the running total.
                if (awaitingSeekTarget >= 0L && seekLastTick != 0L && seekLastTickPlaying &&
                    state == 3
                ) {
                    seekPlayingElapsedNanos = (
                        seekPlayingElapsedNanos + (seekTick - seekLastTick).coerceIn(0L, 15_000_000_000L)
                    ).coerceAtMost(15_000_000_000L)
                }
                seekLastTick = seekTick
                seekLastTickPlaying = state == 3
                // The extra tolerance applies only while the player is playing right now.
                val seekPlayingMillis = if (state == 3) seekPlayingElapsedNanos / 1_000_000 else 0L
                // Example: a target of 30000 after 4 s of playing accepts times from 28000 to
                // 36000.
                val seekTolerance = 2_000L + seekPlayingMillis
                // Clamp the upper bound instead of overflowing.
                val seekUpper = if (awaitingSeekTarget > Long.MAX_VALUE - seekTolerance) {
                    Long.MAX_VALUE
                } else {
                    awaitingSeekTarget + seekTolerance
                }
                // The lower bound is clamped at 0, so a target below 2000 accepts any time from 0
                // upward.
                if (awaitingSeekTarget >= 0L &&
                    (awaitingSeekTarget - 2_000L).coerceAtLeast(0L) <= localTime &&
                    localTime <= seekUpper
                ) {
                    awaitingSeekTarget = -1L
                }
                // True while a resume or seek is outstanding. When manual seek is enabled, it is
                // also true while recovery is pending or exhausted.
                val networkResuming = pendingSeekMillis > 0L || awaitingSeekTarget >= 0L ||
                    (manualSeekEnabled && (recovery?.pending == true || recovery?.exhausted == true))
                // Give up when a resume or seek has not settled within the wait limit.
                if (networkResuming && !pausedIntent &&
                    recovery?.pending != true && seekWaitStarted != 0L &&
                    System.nanoTime() - seekWaitStarted >= 15_000_000_000L
                ) {
                    // The token is captured before `clearPlaybackContext` sets it to zero, so the
                    // failure snapshot still names the playback that failed.
                    val failedToken = currentPlaybackToken
                    library.libvlc_media_player_stop(owned)
                    clearPlaybackContext()
                    // Reported as state 5, stopped in libVLC 3, with `resumeFailed` set, and no
                    // further snapshot follows for this tick.
                    onSnapshot(
                        PlaybackSnapshot(
                            state = 5,
                            timeMillis = localTime,
                            durationMillis = duration,
                            playbackToken = failedToken,
                            resumePending = true,
                            resumeFailed = true,
                        ),
                    )
                    return@guarded
                }
                val authorized = manualSeekEnabled &&
                    (currentAuthorization?.let { authorizationAllowed(it) } == true)
                // Seeking is offered to the UI only when `seek()` would accept it and no resume is
                // in flight.
                val canSeek = authorized && state in 3..4 && duration > 0L &&
                    library.libvlc_media_player_is_seekable(owned) != 0 &&
                    !networkResuming
                // Mute is unknown unless libVLC reports exactly 0 or 1.
                val muteValue = library.libvlc_audio_get_mute(owned)
                // May throw `CLEANUP` if releasing the media reference fails, which ends this tick
                // through `guarded`.
                val evidence = readEvidence(library, owned)
                val displayedPictures = evidence?.displayedPictures
                val nativeMetrics = metrics?.observe(
                    state,
                    displayedPictures,
                    pausedIntent,
                    networkResuming || recovery?.pending == true || recovery?.exhausted == true,
                )
                // Decoding means playing with at least one displayed picture, no user pause, and
                // no outstanding resume or recovery.
                val decoding = state == 3 &&
                    !pausedIntent &&
                    !networkResuming &&
                    (displayedPictures ?: 0) > 0 &&
                    recovery?.pending != true &&
                    recovery?.exhausted != true
                if (decoding) {
                    // Timing starts on the first decoding tick. Any non-decoding tick sets it back
                    // to null.
                    val started = stableNetworkSince ?: now.also { stableNetworkSince = it }
                    // After 30 s of continuous decoding the gate is reset. Because the start is
                    // kept, the reset repeats on every later decoding tick.
                    if (now - started >= 30_000_000_000L) networkResume.reset()
                } else {
                    stableNetworkSince = null
                }
                // The callback runs on the executor thread, so its duration delays the next tick
                // and every queued command.
                onSnapshot(
                    PlaybackSnapshot(
                        state, localTime, evidence, duration, currentPlaybackToken, networkResuming,
                        seekable = canSeek,
                        volumePercent = library.libvlc_audio_get_volume(owned),
                        muted = when (muteValue) {
                            0 -> false
                            1 -> true
                            else -> null
                        },
                        recoveryPending = recovery?.pending == true,
                        recoveryAttempt = recovery?.attempts ?: 0,
                        recoveryExhausted = recovery?.exhausted == true,
                        desiredPaused = playbackIntent?.paused?.get() == true,
                        metrics = nativeMetrics,
                    ),
                )
                // While monitoring, tracks are published on the first playing or paused tick and
                // then at most every 3 s.
                if (monitorTracks && state in 3..4 && (
                        lastTrackRefresh == 0L || System.nanoTime() - lastTrackRefresh >= 3_000_000_000L
                    )
                ) {
                    publishTracks(currentPlaybackToken)
                }
            }
        }, 750, 750, TimeUnit.MILLISECONDS)
    }

    // Returns null when the player has no media or libVLC reports no stats. The media reference
    // obtained here is released in `finally` in every case.
    private fun readEvidence(library: LibVlc3, owned: Pointer): PlaybackEvidence? {
        val media = library.libvlc_media_player_get_media(owned) ?: return null
        try {
            val stats = MediaStats3()
            // Any struct size other than 60 bytes is treated as a load failure.
            if (stats.size() != 60) throw ProofFailure(ProofError.LOAD)
            if (library.libvlc_media_get_stats(media, stats) == 0) return null
            return PlaybackEvidence(
                decodedVideo = stats.decodedVideo,
                displayedPictures = stats.displayedPictures,
                decodedAudio = stats.decodedAudio,
                playedAudioBuffers = stats.playedAudioBuffers,
            )
        } finally {
            // An exception thrown from this `finally` block replaces any exception thrown in the
            // `try` block.
            try {
                library.libvlc_media_release(media)
            } catch (failure: Exception) {
                cleanupUncertain = true
                throw ProofFailure(ProofError.CLEANUP)
            } catch (failure: LinkageError) {
                cleanupUncertain = true
                throw ProofFailure(ProofError.CLEANUP)
            }
        }
    }

    // Resolving the real path rejects a missing file as `MEDIA`, and directories and other
    // non-regular files are rejected too. Local playback gets no recovery or metrics, because only
    // the URL path creates them.
    fun open(
        file: Path,
        window: Pointer,
        playbackToken: Long = 0L,
        allowManualSeek: Boolean = false,
        authorized: () -> Boolean = { true },
    ) = submit {
        // A denied authorization returns silently without touching the player.
        if (!authorizationAllowed(authorized)) return@submit
        val media = try {
            file.toRealPath()
        } catch (_: Exception) {
            throw ProofFailure(ProofError.MEDIA)
        }
        if (!Files.isRegularFile(media)) throw ProofFailure(ProofError.MEDIA)
        // The native runtime is loaded lazily on the first open. A failed load cannot be retried
        // in this session.
        if (api == null) initialize()
        playMedia(window, authorized, admitted = {
            currentPlaybackToken = playbackToken
            manualSeekEnabled = allowManualSeek
        }) { library, session ->
            library.libvlc_media_new_path(session, media.toString())
        }
    }

    // Plays under token 0 with no resume position and manual seek disabled.
    fun openUrl(address: String, window: Pointer, authorized: () -> Boolean = { true }) =
        openAuthorizedUrl(address, window, authorized)

    // Accepts only http, https and rtsp URIs with a non-blank host; anything else is `MEDIA`. The
    // caller's `admitted` block runs last, after this source's state is installed.
    fun openAuthorizedUrl(
        address: String,
        window: Pointer,
        authorized: () -> Boolean,
        playbackToken: Long = 0L,
        resumeMillis: Long = 0L,
        allowManualSeek: Boolean = false,
        admitted: () -> Unit = {},
    ) = submit {
        if (!authorizationAllowed(authorized)) return@submit
        val media = try {
            URI(address)
        } catch (_: Exception) {
            throw ProofFailure(ProofError.MEDIA)
        }
        // Lowercased with `Locale.ROOT`, so the scheme's case does not matter. A URI without a
        // scheme fails the membership test.
        val scheme = media.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https", "rtsp") || media.host.isNullOrBlank()) {
            throw ProofFailure(ProofError.MEDIA)
        }
        if (api == null) initialize()
        playMedia(window, authorized, admitted = {
            currentPlaybackToken = playbackToken
            pendingSeekMillis = resumeMillis.coerceAtLeast(0L)
            manualSeekEnabled = allowManualSeek
            recovery = PlaybackRecovery(allowManualSeek)
            metrics = NativePlaybackMetrics { System.nanoTime() / 1_000_000 }
            seekWaitStarted = if (pendingSeekMillis > 0L) System.nanoTime() else 0L
            admitted()
        }) { library, session ->
            library.libvlc_media_new_location(session, media.toASCIIString())
        }
    }
    // Stops and clears any previous playback, creates the media, binds it to the window and checks
    // authorization between steps. State for the new playback is installed only after `set_media`
    // succeeds and authorization still holds. The local media reference is released in `finally`
    // on every path.
    private fun playMedia(
        window: Pointer,
        authorized: () -> Boolean = { true },
        admitted: () -> Unit = {},
        create: (LibVlc3, Pointer) -> Pointer?,
    ) {
        val library = api ?: throw ProofFailure(ProofError.LOAD)
        val session = instance ?: throw ProofFailure(ProofError.LOAD)
        val owned = player ?: throw ProofFailure(ProofError.PLAYER)
        // A denial here returns before `stop()`, so any previous playback keeps running.
        if (!authorizationAllowed(authorized)) return
        library.libvlc_media_player_stop(owned)
        clearPlaybackContext()
        // When `create` returns null, nothing was allocated, so there is nothing to release.
        val media = create(library, session) ?: throw ProofFailure(ProofError.MEDIA)
        var primary: Throwable? = null
        try {
            // A `return` inside `try` still runs the `finally` block, so the media is released.
            if (!authorizationAllowed(authorized)) return
            library.libvlc_media_player_set_hwnd(owned, window)
            library.libvlc_media_player_set_media(owned, media)
            if (!authorizationAllowed(authorized)) {
                library.libvlc_media_player_stop(owned)
                return
            }
            // Installed before `admitted()`, so the caller's block runs against the new playback's
            // token, intent and authorization.
            currentAuthorization = authorized
            playbackIntent = PlaybackIntent()
            admitted()
            // admitted() runs caller code; re-check immediately before play().
            if (!authorizationAllowed(authorized)) {
                library.libvlc_media_player_stop(owned)
                clearPlaybackContext()
                return
            }
            if (library.libvlc_media_player_play(owned) != 0) throw ProofFailure(ProofError.PLAYER)
            // Authorization may have been revoked while play() ran.
            if (!authorizationAllowed(authorized)) {
                library.libvlc_media_player_stop(owned)
                clearPlaybackContext()
            }
        } catch (failure: Exception) {
            // Recorded so the `finally` block can attach a release failure to it.
            primary = failure
            throw failure
        } catch (failure: LinkageError) {
            primary = failure
            throw failure
        } finally {
            try {
                library.libvlc_media_release(media)
            } catch (failure: Exception) {
                cleanupUncertain = true
                // A release failure is attached to an earlier failure instead of hiding it.
                val earlier = primary ?: throw ProofFailure(ProofError.CLEANUP)
                earlier.addSuppressed(failure)
            } catch (failure: LinkageError) {
                cleanupUncertain = true
                val earlier = primary ?: throw ProofFailure(ProofError.CLEANUP)
                earlier.addSuppressed(failure)
            }
        }
    }

    // The flag is set at once on the caller's thread, so the poll honors it on its next tick even
    // before this queued task runs. Without an admitted playback the call does nothing.
    fun pause(paused: Boolean) {
        val intent = playbackIntent ?: return
        intent.paused.set(paused)
        submit {
            // Skips the task if playback was replaced after the flag was set.
            if (playbackIntent !== intent) return@submit
            val authorization = currentAuthorization ?: return@submit
            if (!authorizationAllowed(authorization)) {
                player?.let { owned -> api?.libvlc_media_player_stop(owned) }
                clearPlaybackContext()
            } else {
                // While a reconnect is pending, a pause stops the player and
                // defers the attempt instead of pausing media that is about to
                // be replaced.
                if (recovery?.pending == true) {
                    if (paused) {
                        player?.let { owned -> api?.libvlc_media_player_stop(owned) }
                        recovery?.deferPausedAttempt(System.nanoTime())
                    }
                } else player?.let { owned ->
                    api?.libvlc_media_player_set_pause(owned, if (paused) 1 else 0)
                }
            }
        }
    }
    // Clearing the context also publishes empty tracks for the previous token, if there was one.
    fun stop() = submit { player?.let { owned -> api?.libvlc_media_player_stop(owned) }; clearPlaybackContext() }
    // The permission is applied only if the token still matches; otherwise it is dropped.
    fun allowNetworkResume(expectedToken: Long, allowed: Boolean) = submit { if (currentPlaybackToken == expectedToken) failureNetworkRetryAllowed = allowed }
    // Ignored unless manual seek is enabled, the token matches, authorization holds, the time is
    // not negative, and the player is playing or paused with a known duration and a seekable
    // stream. A successful seek replaces any pending resume.
    fun seek(timeMillis: Long, expectedToken: Long) {
        submit {
            val authorization = currentAuthorization ?: return@submit
            val library = api ?: return@submit
            val owned = player ?: return@submit
            // Seeks queued for an older playback are dropped.
            if (!manualSeekEnabled || expectedToken != currentPlaybackToken ||
                !authorizationAllowed(authorization)
            ) return@submit
            val duration = library.libvlc_media_player_get_length(owned)
            val state = library.libvlc_media_player_get_state(owned)
            if (duration > 0L && timeMillis >= 0L &&
                library.libvlc_media_player_is_seekable(owned) != 0 && state in 3..4 &&
                authorizationAllowed(authorization)
            ) {
                pendingSeekMillis = 0L
                // Uses the same clamp as a resume: one millisecond before the end.
                awaitingSeekTarget = timeMillis.coerceAtMost((duration - 1L).coerceAtLeast(0L))
                metrics?.seeked()
                // Starts a new 15 s wait and resets the playing-time tolerance.
                seekWaitStarted = System.nanoTime()
                seekPlayingElapsedNanos = 0L
                seekLastTick = seekWaitStarted
                seekLastTickPlaying = state == 3
                library.libvlc_media_player_set_time(owned, awaitingSeekTarget)
            }
        }
    }

    // Values outside 0..100 are ignored. A nonzero result from `set_volume` is reported as
    // `PLAYER`.
    fun volume(percent: Int, expectedToken: Long) {
        submit {
            val authorization = currentAuthorization ?: return@submit
            val library = api ?: return@submit
            val owned = player ?: return@submit
            if (expectedToken != currentPlaybackToken || percent !in 0..100 ||
                !authorizationAllowed(authorization)
            ) return@submit
            if (library.libvlc_audio_set_volume(owned, percent) != 0) {
                throw ProofFailure(ProofError.PLAYER)
            }
        }
    }

    // Ignored when the token is stale or authorization fails.
    fun mute(muted: Boolean, expectedToken: Long) {
        submit {
            val authorization = currentAuthorization ?: return@submit
            val library = api ?: return@submit
            val owned = player ?: return@submit
            if (expectedToken != currentPlaybackToken || !authorizationAllowed(authorization)) {
                return@submit
            }
            library.libvlc_audio_set_mute(owned, if (muted) 1 else 0)
        }
    }

    // Publishes tracks on demand; the same token and authorization checks as the poll apply.
    fun refreshTracks(expectedToken: Long) = submit { publishTracks(expectedToken) }

    /** Selects a new runtime directory and reports how the change was applied. */
    fun configure(config: RuntimeConfig, onApplied: (RuntimeApplication) -> Unit) {
        // Runs even when cleanup is uncertain, reporting `RESTART_REQUIRED`, and a development
        // configuration takes precedence over the given one. The new selection is built from the
        // directory under the process fence, and any failure there becomes `UNAVAILABLE`.
        submitConfiguration {
            if (cleanupUncertain) {
                onApplied(RuntimeApplication.RESTART_REQUIRED)
                return@submitConfiguration
            }
            if (RuntimeLocation.hasDevelopmentConfiguration()) {
                onApplied(RuntimeApplication.DEVELOPMENT)
                return@submitConfiguration
            }
            val application = try {
                RuntimeProcess.fence.configure { selectedRuntime = RuntimeConfig.fromDirectory(config.location.directory) }
            } catch (_: Exception) {
                RuntimeApplication.UNAVAILABLE
            } catch (_: LinkageError) {
                RuntimeApplication.UNAVAILABLE
            }
            // No result is reported once closing has begun.
            if (!closing.get()) onApplied(application)
        }
    }

    /** Like submit, but also runs when cleanup is uncertain. */
    private fun submitConfiguration(action: () -> Unit) {
        // Differs from `submit` only in not turning an uncertain cleanup into a `CLEANUP` error.
        if (closing.get()) return
        try {
            executor.execute { if (!closing.get()) guarded(action) }
        } catch (_: RejectedExecutionException) {
            // close() already shut the executor down.
        }
    }

    fun selectAudio(id: Int, expectedToken: Long, revision: Long) =
        selectTrack(id, expectedToken, revision, subtitle = false)

    fun selectSubtitle(id: Int, expectedToken: Long, revision: Long) =
        selectTrack(id, expectedToken, revision, subtitle = true)

    // A request whose revision is older than the last accepted one is ignored. Tracks are
    // published afterwards whether selection succeeded, failed or was superseded, unless cleanup
    // became uncertain.
    private fun selectTrack(id: Int, expectedToken: Long, revision: Long, subtitle: Boolean) = submit {
        val authorization = currentAuthorization ?: return@submit
        val library = api ?: return@submit
        val owned = player ?: return@submit
        if (expectedToken != currentPlaybackToken || !authorizationAllowed(authorization) || revision < trackRevision) {
            return@submit
        }
        // Recorded before reading, so the read is tagged with this revision.
        trackRevision = revision
        try {
            // Re-read the tracks so only an id that still exists is selected.
            val tracks = trackReader.read(library, owned, expectedToken, trackRevision) {
                authorizationAllowed(authorization)
            }
            val current = if (subtitle) tracks.subtitles else tracks.audio
            if (current.any { it.id == id } && authorizationAllowed(authorization)) {
                // A nonzero result from either setter is reported as `PLAYER`.
                val result = if (subtitle) library.libvlc_video_set_spu(owned, id) else library.libvlc_audio_set_track(owned, id)
                if (result != 0) throw ProofFailure(ProofError.PLAYER)
            }
        } catch (_: TracksSuperseded) {
            if (!cleanupUncertain) publishTracks(expectedToken)
            return@submit
        } catch (failure: Throwable) {
            if (!cleanupUncertain) publishTracks(expectedToken)
            throw failure
        }
        if (!cleanupUncertain) publishTracks(expectedToken)
    }

    // Token and authorization are checked both before and after the read, so a playback replaced
    // or revoked during the read publishes nothing.
    private fun publishTracks(expectedToken: Long) {
        val authorization = currentAuthorization ?: return
        val library = api ?: return
        val owned = player ?: return
        if (expectedToken != currentPlaybackToken || !authorizationAllowed(authorization)) return
        try {
            val tracks = trackReader.read(library, owned, expectedToken, trackRevision) {
                authorizationAllowed(authorization)
            }
            if (expectedToken == currentPlaybackToken && authorizationAllowed(authorization)) {
                lastTrackRefresh = System.nanoTime()
                onTracks(tracks)
            }
        } catch (_: TracksSuperseded) {
            // A newer read supersedes this one; nothing is published.
        }
    }
    /** Stops playback once its authorization no longer holds. */
    fun invalidateAuthorization() = submit {
        // Acts immediately, without waiting for the next poll to notice the revoked authorization.
        val authorization = currentAuthorization ?: return@submit
        if (!authorizationAllowed(authorization)) {
            player?.let { owned -> api?.libvlc_media_player_stop(owned) }
            clearPlaybackContext()
        }
    }

    // Only `Exception` is caught here. Errors propagate to `guarded`.
    private fun authorizationAllowed(authorization: () -> Boolean): Boolean = try {
        authorization()
    } catch (_: Exception) {
        // A failing check counts as denied.
        false
    }

    // Resets only Kotlin-side state and never touches the native player, so callers stop the
    // player first. `metrics` is finished before it is dropped.
    private fun clearPlaybackContext() {
        val previousToken = currentPlaybackToken
        currentAuthorization = null
        currentPlaybackToken = 0L
        pendingSeekMillis = 0L
        awaitingSeekTarget = -1L
        seekWaitStarted = 0L
        manualSeekEnabled = false
        playbackIntent = null
        recovery = null
        lastRecoveryTick = 0L
        metrics?.finish()
        metrics = null
        networkResume = NetworkResumeGate(clock = { System.nanoTime() / 1_000_000 })
        failureNetworkRetryAllowed = false
        stableNetworkSince = null
        lastConnectivityTick = 0L
        seekPlayingElapsedNanos = 0L
        seekLastTick = 0L
        seekLastTickPlaying = false
        trackRevision = 0L
        lastTrackRefresh = 0L
        // Skipped when the previous token was 0, so clearing an already cleared context emits
        // nothing.
        if (previousToken != 0L) {
            onTracks(PlaybackTracks(previousToken, 0L, emptyList(), emptyList(), null, null))
        }
    }

    // `compareAndSet` lets only the first call act. Cleanup is queued behind tasks already
    // enqueued, which then skip because `closing` is set.
    fun close(onClosed: (Boolean) -> Unit) {
        if (!closing.compareAndSet(false, true)) return
        executor.execute {
            val clean = cleanup()
            // By `ScheduledThreadPoolExecutor`'s default policy, shutdown also cancels the
            // periodic poll.
            executor.shutdown()
            // True only if every native release succeeded, both now and earlier.
            onClosed(clean && !cleanupUncertain)
        }
    }

    private fun submit(action: () -> Unit) {
        if (closing.get()) return
        try {
            executor.execute {
                if (!closing.get()) guarded {
                    // Once cleanup is uncertain, every command reports `CLEANUP` instead of
                    // running.
                    if (cleanupUncertain) throw ProofFailure(ProofError.CLEANUP)
                    action()
                }
            }
        } catch (_: RejectedExecutionException) {
            // close() already shut the executor down.
        }
    }

    // Exceptions and linkage errors are swallowed here, which keeps the periodic poll scheduled;
    // an exception escaping a fixed-delay task would stop all further runs.
    private fun guarded(action: () -> Unit) {
        try {
            action()
        } catch (failure: ProofFailure) {
            onError(if (cleanupUncertain) ProofError.CLEANUP else failure.code)
        } catch (_: Exception) {
            onError(if (cleanupUncertain) ProofError.CLEANUP else ProofError.PLAYER)
        } catch (_: LinkageError) {
            // JNA reports unsuitable/missing natives through linkage failures.
            onError(if (cleanupUncertain) ProofError.CLEANUP else ProofError.LOAD)
        }
    }

    private fun initialize() {
        // The location is resolved before the once-only check, so a resolution failure does not
        // use up the single attempt.
        val location = RuntimeLocation.configured(selectedRuntime)
        // Only one native load is attempted per session; another needs a restart.
        if (loadAttemptedHere) throw ProofFailure(ProofError.RUNTIME_RESTART)
        // If `beginAttempt` throws, `loadAttemptedHere` stays false.
        val admittedLocation = RuntimeProcess.fence.beginAttempt(location)
        loadAttemptedHere = true
        try {
            // Install the runtime's loader scope before the library is loaded.
            scope = NativeRuntimeScope(admittedLocation)
            val library = Native.load(admittedLocation.library.toString(), LibVlc3::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
            api = library
            // The version string is decoded as UTF-8.
            val version = library.libvlc_get_version()?.getString(0, "UTF-8")
            // Only the libVLC 3.x line is supported.
            if (version?.startsWith("3.") != true) throw ProofFailure(ProofError.VERSION)
            // Created with no arguments. A null result is treated as a load failure.
            val session = library.libvlc_new(0, null) ?: throw ProofFailure(ProofError.LOAD)
            instance = session
            // All libVLC log output is discarded.
            library.libvlc_log_set(session, discardLog, null)
            player = library.libvlc_media_player_new(session) ?: throw ProofFailure(ProofError.PLAYER)
            // Key and mouse input are left to the host window, not libVLC.
            library.libvlc_video_set_key_input(player!!, 0)
            library.libvlc_video_set_mouse_input(player!!, 0)
        } catch (failure: Exception) {
            // Partial state is released. A `ProofFailure` keeps its code; any other exception
            // becomes `LOAD`.
            cleanup()
            throw if (failure is ProofFailure) failure else ProofFailure(ProofError.LOAD)
        } catch (_: LinkageError) {
            cleanup()
            throw ProofFailure(ProofError.LOAD)
        }
    }

    // Releases in order: playback context, player, then instance. `api` is dropped and the scope
    // closed only when every release succeeded; otherwise both are kept.
    private fun cleanup(): Boolean {
        var clean = true
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (_: Exception) {
                // Continue releasing the remaining native resources.
                clean = false
            } catch (_: LinkageError) {
                // Continue releasing the remaining native resources.
                clean = false
            }
        }
        val library = api
        // Runs even when no runtime was ever loaded, because it only resets Kotlin-side state.
        clearPlaybackContext()
        // The pointer is nulled before release is attempted, so a failed release is never tried
        // again.
        val owned = player
        player = null
        if (library != null && owned != null) {
            attempt { library.libvlc_media_player_stop(owned) }
            attempt { library.libvlc_media_player_release(owned) }
        }
        val session = instance
        instance = null
        if (library != null && session != null) attempt { library.libvlc_release(session) }
        // If any release failed, `api` and the scope stay in place rather than being discarded.
        if (clean && !cleanupUncertain) {
            api = null
            val ownedScope = scope
            scope = null
            if (ownedScope != null) attempt { ownedScope.close() }
        }
        // A failed release leaves the session permanently unusable.
        if (!clean) cleanupUncertain = true
        return clean && !cleanupUncertain
    }

    // Exists so that its identity marks one playback. The `AtomicBoolean` is written on callers'
    // threads and read on the executor.
    private class PlaybackIntent {
        val paused = AtomicBoolean(false)
    }
}
