/*
 * Builds and sends the saved-instruments request for one mapping id. It fills a request body from
 * the shared user-account object's factory, picks a base path by environment, adds an
 * authorization header built from the stored user token, and returns the HTTP response, which may
 * be null.
 */
package ppe.instruments

import api.InstrumentsRequest
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import core.ObjectFactory
import core.SdkRegistry
import model.SdkContext
import http.ApiResponse
import http.HttpClient
import http.NetworkHeaders
import app.payment.cards.PaymentCardValidator
import logging.Logger
import java.util.LinkedHashMap

class GetInstrumentsLambda(private val mappingId: String) {

    suspend fun run(): ApiResponse? {
        val factory = PhonePeUserAccount.objectFactory
        val token = PhonePeUserAccount.userToken
        val body = PhonePeUserAccount.objectFactory.get(
            InstrumentsRequest::class.java
        )
        // put takes the value first and the key second, here and below; a missing flowId is sent
        // as an empty string.
        body.put(mappingId, "mappingId")
        val flowId = factory.lookup("flowId") as String?
        body.put(flowId ?: "", "flowId")
        val sdkContext = PhonePeUserAccount.objectFactory.get(
            SdkContext::class.java
        )
        body.put(sdkContext.value, "sdkContext")

        Logger.log("APIHelperV2", "starting get instruments api call", null)

        // Sandbox, stage and stage-simulator use the b2b-pg base path; every other environment
        // falls to the else branch and uses pg.
        val basePath = when (SdkRegistry.getEnvironment(factory)) {
            PhonePeEnvironment.SANDBOX,
            PhonePeEnvironment.STAGE,
            PhonePeEnvironment.STAGE_SIMULATOR -> "/apis/b2b-pg"
            else -> "/apis/pg"
        }
        val url = PaymentCardValidator.buildEnvironmentUrl(
            factory,
            basePath,
            "/payments/v2/sdk/saved-instruments"
        )
        val headers = LinkedHashMap<String, String>()
        // OAuth flows get the prefix O-Bearer and all others Bearer, followed by the token as
        // stored.
        headers["Authorization"] = (if (SdkRegistry.isOAuthFlow(factory)) "O-Bearer " else "Bearer ") + token
        return HttpClient.request(
            NetworkHeaders.of(factory),
            url,
            body.toJson(),
            headers
        )
    }
}
