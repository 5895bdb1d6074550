/*
 * Single-method callback that clears the customer's cached history.
 */
package co.velverel.app.identity

fun interface CustomerHistoryCache { fun clear() }
