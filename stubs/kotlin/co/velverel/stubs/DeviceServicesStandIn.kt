/*
 * Device stand-ins (not the real Google Play services nor Firebase Cloud Messaging): Robolectric
 * has no Play services and no FCM registration, so these shadows answer that Play services are
 * available and hand out a fixed device token. The push and start tests name them in
 * @Config(shadows).
 */
package co.velverel.stubs

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailabilityLight::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@Implements(FirebaseMessaging::class)
class DeviceToken {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult("fcm-device-token")
}
