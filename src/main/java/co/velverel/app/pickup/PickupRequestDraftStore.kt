/*
 * Saves and restores a PickupRequestDraft in private SharedPreferences with one string key per
 * field, and clear() wipes them all.
 */
package co.velverel.app.pickup

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class PickupRequestDraftStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "co.velverel.pickup.request.v1", Context.MODE_PRIVATE
    )

    /**
     * Missing values fall back to the draft defaults. An unknown stored location becomes Laureles,
     * and a blank key gets a new UUID, which is not written back until save is called.
     */
    fun load(): PickupRequestDraft = PickupRequestDraft(
        location = PickupLocation.fromWire(
            preferences.getString("location", PickupLocation.LAURELES.wireValue).orEmpty()
        ) ?: PickupLocation.LAURELES,
        fullName = preferences.getString("fullName", "").orEmpty(),
        phone = preferences.getString("phone", "+57").orEmpty(),
        email = preferences.getString("email", "").orEmpty(),
        idempotencyKey = preferences.getString("idempotencyKey", "").orEmpty()
            .ifBlank { UUID.randomUUID().toString() }
    )

    fun save(draft: PickupRequestDraft) {
        // apply() commits asynchronously, so this returns before the write reaches disk.
        preferences.edit()
            .putString("location", draft.location.wireValue)
            .putString("fullName", draft.fullName)
            .putString("phone", draft.phone)
            .putString("email", draft.email)
            .putString("idempotencyKey", draft.idempotencyKey)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
