/*
 * Sends a batch of stored event strings to the events endpoint of the merchant's environment,
 * signed with the bearer token. Returns the HTTP result as it is, so the caller decides what stays
 * queued.
 */
package network

import app.payment.cards.PaymentCardValidator
import core.ObjectFactory
import http.ApiResponse
import http.HttpClient
import http.NetworkHeaders
import org.json.JSONArray
import org.json.JSONObject

/** Sends one batch of queued events to the ingestion endpoint. */
object EventSender {
    suspend fun send(objectFactory: ObjectFactory, token: String, events: Array<String>): ApiResponse {
        val batch = JSONArray()
        // Blank entries are skipped. Any other entry must be valid JSON, or the JSONObject
        // constructor throws before anything is sent.
        events.filter { it.isNotBlank() }.forEach { batch.put(JSONObject(it)) }
        return HttpClient.request(
            NetworkHeaders.of(objectFactory),
            PaymentCardValidator.buildEnvironmentUrl(objectFactory, "/apis/pg", "/sdk/v1/events"),
            JSONObject().put("events", batch).toString(),
            mapOf("Authorization" to "Bearer $token")
        )
    }
}
