/*
 * Replacement backend: the pickup endpoints (filled by the pickup area).
 */
package co.velverel.stubs

internal fun pickupRoutes(server: StubServer) {
}
