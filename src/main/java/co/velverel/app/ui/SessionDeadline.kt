/*
 * Reads the session's expiration deadline, yielding null when that read throws.
 */
package co.velverel.app.ui

import co.velverel.app.identity.CustomerSession

internal fun sessionDeadline(session: CustomerSession): Long? =
    runCatching { session.expirationDeadline() }.getOrNull()
