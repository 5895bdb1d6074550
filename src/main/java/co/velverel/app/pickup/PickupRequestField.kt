/*
 * Names the three editable contact fields of a pickup request form.
 */
package co.velverel.app.pickup

enum class PickupRequestField {
    FULL_NAME,
    PHONE,
    EMAIL
}
