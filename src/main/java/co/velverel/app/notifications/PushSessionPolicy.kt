/*
 * Returns the last verified owner only when the reason is SESSION_EXPIRED; otherwise it returns
 * null.
 */
package co.velverel.app.notifications

fun pushOwnerAfterSessionFailure(reason: String?, lastVerifiedOwner: String?): String? =
    if (reason == "SESSION_EXPIRED") lastVerifiedOwner else null
