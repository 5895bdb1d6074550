/*
 * Returned from a DisposableEffect, it removes the observer from the lifecycle when the effect is
 * disposed, so it stops receiving events.
 */
package co.velverel.app.addresses

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
