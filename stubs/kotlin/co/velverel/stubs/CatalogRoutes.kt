/*
 * Replacement backend: the catalog endpoints (filled by the catalog area).
 */
package co.velverel.stubs

internal fun catalogRoutes(server: StubServer) {
}
