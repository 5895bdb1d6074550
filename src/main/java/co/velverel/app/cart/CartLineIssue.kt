/*
 * Lists four kinds of problem that can be reported for a cart line.
 */
package co.velverel.app.cart

enum class CartLineIssue { RETIRED, SOLD_OUT, PRICE_CHANGED, PENDING_VALIDATION }
