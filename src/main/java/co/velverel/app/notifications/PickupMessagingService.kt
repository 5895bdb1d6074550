/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is reported to the application's
 * push object. Each incoming data message is parsed as a delivery or pickup target, checked for
 * acceptance, and turned into a high-priority notification that reopens MainActivity with the
 * order's identifiers as extras.
 */
package co.velverel.app.notifications

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.velverel.app.VelveRelApplication
import co.velverel.app.MainActivity
import co.velverel.app.R
import co.velverel.app.delivery.DeliveryPushTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PickupMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        (application as VelveRelApplication).push.tokenChanged()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val push = (application as VelveRelApplication).push
        val delivery = DeliveryPushTarget.parse(message.data)
        val pickup = PickupPushTarget.parse(message.data)
        // Elvis binds tighter than ==, so the delivery check decides alone whenever the data
        // parses as a delivery, and the pickup check runs only otherwise; if neither parses, the
        // result is null and the message is dropped.
        val accepted = delivery?.let { push.acceptsDelivery(it, true) } ?: pickup?.let { push.available && push.acceptMessage(it) } == true
        if (!accepted) return
        // The !! cannot fail here, because acceptance required one of the two targets to be
        // non-null.
        val publicId = delivery?.publicId ?: pickup!!.publicId
        val eventId = delivery?.eventId ?: pickup!!.eventId
        // The channel must exist before notifying on PICKUP_CHANNEL, since Android 8 and later
        // drop notifications posted to an unknown channel.
        push.ensureChannel()
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A payment kind wins over every other state; otherwise the order is test, then
            // delivered, then in transit, with pickup_ready when no delivery target exists.
            putExtra("kind", delivery?.paymentKind ?: if (delivery?.test == true) "delivery_test" else if (delivery?.delivered == true) "delivery_delivered" else if (delivery != null) "delivery_in_transit" else "pickup_ready")
            putExtra("publicId", publicId)
            putExtra("eventId", eventId)
            delivery?.let { putExtra("customerUserId", it.owner) }
        }
        // The hash of publicId serves as both request code and notification id, so a later message
        // for the same order replaces the earlier notification and its intent extras.
        val pending = PendingIntent.getActivity(this, publicId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, PICKUP_CHANNEL)
            .setSmallIcon(R.drawable.ic_pickup_notification)
            .setContentTitle("VelveRel")
            .setContentText(
                when (delivery?.paymentKind) {
                    "order_cancellation_updated" -> "Tu solicitud de cancelación tiene una respuesta. Abre el pedido para consultarla."
                    "delivery_payment_ready" -> "Tu solicitud fue aceptada. Abre el pedido para ver los datos y el plazo de pago."
                    "delivery_payment_updated" -> "La tienda actualizó tu pago. Abre el pedido para consultar el resultado."
                    else ->
                        if (delivery?.test == true) "Prueba de aviso de domicilio. No se ha realizado ningún despacho."
                        else if (delivery?.delivered == true) "Tu domicilio fue entregado. Abre la app para consultar el pedido."
                        else if (delivery != null) "Tu domicilio está en camino. Abre la app para consultar el estado."
                        else "Tu recogida está lista. Abre la app para consultar el estado."
                }
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            NotificationManagerCompat.from(this).notify(publicId.hashCode(), notification)
        } catch (_: SecurityException) {
            // Posting can throw SecurityException, for example without notification permission;
            // the failure goes to push.foreground instead of crashing the service.
            push.foreground()
        }
    }
}
