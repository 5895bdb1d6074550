/*
 * Names the notification channel that PickupMessagingService posts its notifications to.
 */
package co.velverel.app.notifications

const val PICKUP_CHANNEL="pickup_ready_v1"
