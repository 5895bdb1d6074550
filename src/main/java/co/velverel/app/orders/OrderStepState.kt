/*
 * Marks each progress step as done, current, or still ahead.
 */
package co.velverel.app.orders

enum class OrderStepState { COMPLETE, CURRENT, UPCOMING }
