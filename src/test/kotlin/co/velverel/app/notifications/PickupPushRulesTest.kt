/*
 * Checks two pickup push rules without Robolectric. PickupPushClient.sync accepts a reply only
 * when it names apiVersion v1 and echoes the revision that was sent. PickupPushTarget.parse
 * accepts only well-formed pickup_ready data. Sync failures surface as IllegalStateException with
 * the message PUSH_SYNC, and parse failures as null.
 */
package co.velverel.app.notifications

import co.velverel.app.config.AppConfiguration
import co.velverel.stubs.StubResponse
import co.velverel.stubs.StubServer
import co.velverel.stubs.pushRegistrations
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PickupPushRulesTest {
    private val server = StubServer(0).start()

    @After
    fun stop() = server.stop()

    @Test
    fun syncNeedsANewerRevisionEchoedBackWithApiVersion() = runBlocking {
        val client = PickupPushClient(AppConfiguration.load(server.baseUrl, "sb_publishable_test", true))
        val identity = PickupPushIdentity("3f1c2a9e-8b7d-4c6e-9a01-23456789abcd", "A".repeat(43), revision = 2)
        client.sync(identity, "fcm-token", null, null)
        // The default stub reply stores the revision that was sent, here 2.
        assertEquals("2", server.pushRegistrations.getValue(identity.id)["revision"].toString())
        // Each case must throw. With null the default route is kept and revision 2 is sent again,
        // so it is not newer. The v1 reply answers a sync of 3 with revision 4. The v2 reply
        // echoes 3 but names the wrong apiVersion.
        val replies = listOf(null, """{"apiVersion":"v1","revision":4}""", """{"apiVersion":"v2","revision":3}""")
        replies.forEach { reply ->
            reply?.let { body -> server.route("POST", "/functions/v1/sync-pickup-push") { StubResponse(200, body) } }
            val error = assertThrows(IllegalStateException::class.java) { runBlocking { client.sync(identity.copy(revision = if (reply == null) 2 else 3), "fcm-token", null, null) } }
            assertEquals("PUSH_SYNC", error.message)
        }
    }

    @Test
    fun pickupTargetRejectsMalformedData() {
        // eventId mixes upper and lower case and is kept unchanged in the parsed target.
        val good = mapOf("kind" to "pickup_ready", "publicId" to "LP-AB12CD34", "eventId" to "3F1C2A9E-8b7d-4c6e-9a01-23456789abcd")
        assertEquals(PickupPushTarget("LP-AB12CD34", good.getValue("eventId")), PickupPushTarget.parse(good))
        // Each map breaks one rule: the wrong kind, a lowercase id, an id one character too long,
        // a truncated eventId, or no eventId at all.
        listOf(
            good + ("kind" to "delivery_in_transit"), good + ("publicId" to "lp-ab12cd34"), good + ("publicId" to "LP-AB12CD345"),
            good + ("eventId" to "3f1c2a9e-8b7d-4c6e-9a01"), good - "eventId",
        ).forEach { assertNull(it.toString(), PickupPushTarget.parse(it)) }
    }
}
