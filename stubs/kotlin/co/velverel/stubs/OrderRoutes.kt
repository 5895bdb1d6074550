/*
 * Replacement backend: the order endpoints (filled by the order area).
 */
package co.velverel.stubs

internal fun orderRoutes(server: StubServer) {
}
