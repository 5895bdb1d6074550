/*
 * Replacement backend: the push registration and app-update endpoints (filled by that area).
 */
package co.velverel.stubs

internal fun pushRoutes(server: StubServer) {
}
