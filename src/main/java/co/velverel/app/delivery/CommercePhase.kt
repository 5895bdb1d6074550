/*
 * Where a commerce screen's load stands: loading, ready to show, or failed.
 */
package co.velverel.app.delivery

enum class CommercePhase { Loading, Ready, Error }
