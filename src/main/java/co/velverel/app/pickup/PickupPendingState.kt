/*
 * The states a stored pending attempt can hold; prepare starts at PREPARED.
 */
package co.velverel.app.pickup

enum class PickupPendingState { PREPARED, UNCERTAIN }
