/*
 * Tracks which owners consented to pickup pushes and which one is registered; registration
 * rebuilds the enabled owner from that consent.
 */
package co.velverel.app.notifications

import kotlinx.serialization.Serializable

@Serializable
internal data class PickupPushIdentity(
    val id: String,
    val secret: String,
    val revision: Long = 0,
    val enabled: Boolean = false,
    val owner: String? = null,
    val confirmedPublicId: String? = null,
    val lastEventId: String? = null,
    val optedInOwners: Set<String>? = null,
) {
    /**
     * Without an explicit set, consent is the owner alone while enabled, else empty: owner "a"
     * with enabled false gives no consent.
     */
    private val consent: Set<String>
        get() = optedInOwners ?: setOfNotNull(owner).takeIf { enabled }.orEmpty()

    fun remember(owner: String) = copy(optedInOwners = consent + owner)

    fun forget(owner: String?) = owner?.let { copy(optedInOwners = consent - it) } ?: this

    fun registration(owner: String?): PickupPushIdentity {
        val authorized = owner?.takeIf { it in consent }
        return if (enabled == (authorized != null) && this.owner == authorized) {
            this
        } else {
            // Changing owner clears the confirmed id and last event, and pins consent as an
            // explicit set.
            copy(
                enabled = authorized != null,
                owner = authorized,
                confirmedPublicId = null,
                lastEventId = null,
                optedInOwners = consent,
            )
        }
    }
}
