/*
 * Runs update checks one at a time under a mutex and publishes the results through the read-only
 * ui flow. check keeps the fetched release only when newerThan(installed, sdk) holds, hides the
 * banner if a stored dismissal applies, and schedules the next automatic check, sooner after
 * failure. postpone stores a dismissal for the current release and hides the banner.
 */
package co.velverel.app.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val SuccessfulCheckInterval = 6L * 60L * 60L * 1000L

private const val FailedCheckInterval = 15L * 60L * 1000L

private const val DismissDuration = 24L * 60L * 60L * 1000L

class AppUpdateController(
    private val installed: Int,
    private val sdk: Int,
    private val fetch: suspend () -> AppRelease,
    private val dismissals: UpdateDismissalStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    private val state = MutableStateFlow(AppUpdateState())
    // Zero lets the first automatic check run at once; it is only changed while the mutex is held.
    private var nextAutomaticCheck = 0L
    val ui: StateFlow<AppUpdateState> = state.asStateFlow()

    suspend fun check(manual: Boolean = false): Unit = mutex.withLock {
        val time = now()
        // Manual checks ignore the schedule; an automatic check before the deadline leaves the
        // state unchanged.
        if (!manual && time < nextAutomaticCheck) return
        state.value = state.value.copy(checking = true, failed = false)
        try {
            val release = fetch().takeIf { it.newerThan(installed, sdk) }
            // A failing read counts as no dismissal rather than failing the check.
            val dismissal = runCatching(dismissals::read).getOrNull()
            // A stored dismissal only counts while it lies within the next dismissal window.
            val dismissed = release != null && dismissal != null &&
                dismissal.first == release.versionCode &&
                dismissal.second > time && dismissal.second <= time + DismissDuration
            // Building a fresh state clears the checking and failed flags.
            state.value = AppUpdateState(release = release, checked = true, bannerVisible = release != null && !dismissed)
            nextAutomaticCheck = time + SuccessfulCheckInterval
        } catch (error: CancellationException) {
            // On cancellation the previous release and schedule are kept, and the exception is
            // rethrown.
            state.value = state.value.copy(checking = false)
            throw error
        } catch (_: Exception) {
            // Failures are only recorded in the state; the next automatic check comes sooner.
            state.value = AppUpdateState(failed = true)
            nextAutomaticCheck = time + FailedCheckInterval
        }
    }

    suspend fun postpone(): Unit = mutex.withLock {
        // With no current release there is nothing to dismiss; a failed save still hides the
        // banner until the next check.
        val current = state.value.release ?: return
        runCatching { dismissals.save(current.versionCode, now() + DismissDuration) }
        state.value = state.value.copy(bannerVisible = false)
    }
}
