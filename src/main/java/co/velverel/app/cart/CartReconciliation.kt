/*
 * Merges a revalidation answer into a cart document, refreshing each line's snapshot and recording
 * a per-variant state of retired, sold out, repriced or fine. The document's update time moves to
 * now only when something besides validation times changed. withoutValidationTimes zeroes those
 * times so the old and new documents can be compared.
 */
package co.velverel.app.cart

import co.velverel.app.catalog.model.PublicAvailability

fun reconcile(
    document: CartDocument,
    response: CartRevalidationResponse,
    now: Long,
): Pair<CartDocument, Map<String, CartLineState>> {
    // Lines are matched by position, so the answer needs exactly one line per cart line; a
    // mismatch throws IllegalArgumentException.
    require(response.lines.size == document.lines.size)

    // LinkedHashMap keeps states in cart order, and a duplicate variant ID keeps the later state.
    val states = LinkedHashMap<String, CartLineState>()
    val lines = document.lines.zip(response.lines).map { (local, remote) ->
        require(local.variantID == remote.variantID)

        if (!remote.exists || remote.issue == CartLineIssue.RETIRED) {
            states[local.variantID] = CartLineState(
                valid = false,
                issue = CartLineIssue.RETIRED,
            )
            // Retired lines keep their old snapshot untouched.
            return@map local
        }

        // An existing line missing any of these fields throws IllegalStateException and aborts the
        // whole reconcile.
        val productName = checkNotNull(remote.productName) { "invalid" }
        val presentation = checkNotNull(remote.presentation) { "invalid" }
        val priceCop = checkNotNull(remote.priceCop) { "invalid" }
        val requiresPrescription = checkNotNull(remote.requiresPrescription) { "invalid" }
        val availability = checkNotNull(remote.availability) { "invalid" }

        // Sold out is checked first, so it wins over a price change.
        states[local.variantID] = when {
            remote.issue == CartLineIssue.SOLD_OUT ||
                availability == PublicAvailability.UNAVAILABLE ->
                CartLineState(
                    valid = false,
                    issue = CartLineIssue.SOLD_OUT,
                )
            // For example, a stored price of 12000 and a returned price of 13500 gives
            // PRICE_CHANGED, and the line stays valid.
            priceCop != local.snapshot.priceCop ->
                CartLineState(
                    valid = true,
                    issue = CartLineIssue.PRICE_CHANGED,
                )
            else -> CartLineState(
                valid = true,
                issue = null,
            )
        }

        local.copy(
            snapshot = CartSnapshot(
                productName = productName,
                presentation = presentation,
                priceCop = priceCop,
                imageUrl = remote.imageUrl,
                requiresPrescription = requiresPrescription,
                validatedAtEpochMs = now,
            )
        )
    }

    val variedDocument = document.copy(
        lines = lines,
    )

    return Pair(
        variedDocument.copy(
            updatedAtEpochMs =
                if (variedDocument.withoutValidationTimes() ==
                    document.withoutValidationTimes()
                ) {
                    document.updatedAtEpochMs
                } else {
                    now
                },
        ),
        states,
    )
}

fun CartDocument.withoutValidationTimes(): CartDocument =
    copy(
        lines = lines.map { line ->
            line.copy(
                snapshot = line.snapshot.copy(
                    validatedAtEpochMs = 0,
                )
            )
        },
    )
