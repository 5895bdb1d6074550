/*
 * Runs one OAuth browser flow at a time. authenticate suspends while a Custom Tab opens the URL.
 * The activity must pass the redirect to receive and forward its onPause and onResume calls. If
 * the user comes back without a callback, the flow resumes with Cancelled.
 */
package co.velverel.app.identity

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidCustomerOAuthPresenter(
    private val activity: ComponentActivity,
) : CustomerOAuthPresenting {
    private var continuation: CancellableContinuation<String>? = null
    private var callbackScheme: String? = null
    private val browserReturn = CustomerOAuthBrowserReturn()

    override suspend fun authenticate(url: String, callbackScheme: String): String = suspendCancellableCoroutine { next ->
        check(continuation == null) { "An OAuth flow is already active" }
        continuation = next
        this.callbackScheme = callbackScheme
        browserReturn.begin()
        next.invokeOnCancellation { clear(next) }
        try {
            CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
        } catch (error: Exception) {
            clear(next)
            next.resumeWithException(error)
        }
    }

    fun receive(callback: String?): Boolean {
        val uri = callback?.let(Uri::parse) ?: return false
        val active = continuation ?: return false
        // A URI with a different scheme is left alone, and the flow stays pending.
        if (uri.scheme != callbackScheme) return false
        // Cleared before resuming, so a later callback or onResume cannot resume the same
        // continuation twice.
        continuation = null
        callbackScheme = null
        browserReturn.finish()
        active.resume(callback)
        return true
    }

    private fun clear(expected: CancellableContinuation<String>) {
        // The identity check keeps a stale cancellation from clearing a newer flow's state.
        if (continuation !== expected) return
        continuation = null
        callbackScheme = null
        browserReturn.finish()
    }

    fun onPause() {
        browserReturn.leftApp()
    }
    fun onResume() {
        if (browserReturn.returnedWithoutCallback()) continuation?.let {
            clear(it)
            it.resumeWithException(CustomerOAuthError.Cancelled)
        }
    }
}
