/*
 * Holds the app-wide update and pickup-push controllers, each built lazily on first access, so
 * nothing is constructed until a caller needs it.
 */
package co.velverel.app

import android.app.Application

import co.velverel.app.config.AppConfiguration
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.updates.AppUpdateController
import co.velverel.app.updates.androidAppUpdates

class VelveRelApplication : Application() {
    val updates: AppUpdateController by lazy { androidAppUpdates(this) }
    val push: PickupPushController by lazy {
        PickupPushController(
            this,
            runCatching {
                // A failing configuration load becomes null, so the push controller is still
                // created and receives null instead of the exception reaching the caller.
                AppConfiguration.load(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_PUBLISHABLE_KEY, BuildConfig.ALLOW_LOCAL_HTTP)
            }.getOrNull(),
        )
    }
}
