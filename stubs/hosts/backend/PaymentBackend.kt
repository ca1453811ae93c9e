/*
 * Stand-in for the payment backend, not the real service: a small HTTP server on 127.0.0.1 that
 * answers the endpoints the SDK calls from what each request holds. start() points the SDK's HTTP
 * client at it through its base-URL setting; every request is kept so that a run can read it back.
 */
package backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import http.HttpClient
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PaymentBackend : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Headers, val body: String) {
        val authorization: String? get() = headers.getFirst("Authorization")
        val merchantId: String? get() = headers.getFirst("X-MERCHANT-ID")
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): PaymentBackend {
        server.createContext("/") { exchange -> handle(exchange) }
        linkedTokens.clear()
        server.start()
        System.setProperty(HttpClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        return this
    }

    /** The events that were accepted, batch by batch. */
    fun eventBatches(): List<JSONArray> = requests
        .filter { it.path.endsWith(EVENTS) }
        .map { JSONObject(it.body).getJSONArray("events") }

    private fun handle(exchange: HttpExchange) {
        val request = Request(
            exchange.requestMethod, exchange.requestURI.path,
            exchange.requestHeaders,
            exchange.requestBody.bufferedReader().use { it.readText() }
        )
        requests.add(request)
        val (code, body) = answer(request)
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(request: Request): Pair<Int, String> = when {
        request.path.endsWith(EVENTS) -> ingest(request)
        request.path.endsWith("/payments/v2/sdk/pay") -> pay(request)
        request.path == "/web-sdk/v1/cards/config" -> 200 to cardConfig()
        request.path.endsWith("/sdk/v1/config") ->
            merchantConfigs[request.merchantId]?.let { 200 to it.toString() } ?: (404 to error("MERCHANT_NOT_FOUND"))
        request.path.endsWith(SAVED_INSTRUMENTS) -> savedInstruments(request)
        else -> 404 to error("NOT_FOUND")
    }

    private fun ingest(request: Request): Pair<Int, String> {
        val events = JSONObject(request.body).getJSONArray("events")
        return 200 to JSONObject().put("accepted", events.length()).toString()
    }

    /** Each merchant's remote SDK config: {"booleans": {..}, "ints": {..}, "longs": {..}}. */
    val merchantConfigs = mutableMapOf<String, JSONObject>()

    /** The card networks this backend accepts, with their number length, BIN pattern and CVV length. */
    val cardNetworks = mutableListOf(
        Triple(16, "^4", 3),
        Triple(16, "^5[1-5]", 3),
        Triple(15, "^3[47]", 4)
    )
    var cardHolderNamePattern = "^[A-Za-z][A-Za-z .]*$"

    private fun cardConfig(): String {
        val networks = JSONArray()
        cardNetworks.forEach { (length, bin, cvv) ->
            networks.put(JSONObject().put("cardNumberLength", "$length").put("verification", bin).put("cvvLength", "$cvv"))
        }
        return JSONObject().put("networks", networks)
            .put("cardHolderName", JSONObject().put("verification", cardHolderNamePattern)).toString()
    }

    /**
     * A payment, answered from its mode and data: a collect to the "vpa" in the data, a UPI intent
     * for the requested app ("" when none), or a pay page for a card or the pay page.
     */
    private fun pay(request: Request): Pair<Int, String> {
        val token = request.authorization.orEmpty().substringAfter(BEARER, "")
        val body = JSONObject(request.body)
        val mode = body.optString("paymentMode")
        val data = body.optJSONObject("paymentModeData") ?: JSONObject()
        val answer = JSONObject()
        when {
            token.isBlank() -> return 401 to answer.put("code", "UNAUTHORIZED").put("message", "no token").toString()
            data.has("vpa") -> answer.put("action", "COLLECT")
            mode == "UPI_INTENT" || mode == "PPE_INTENT" -> answer.put("action", "INTENT")
                .put("url", "upi://pay?pa=merchant@valdano&tr=$token").put("packageName", body.optString("targetApp"))
            mode == "CARD" || mode == "PAY_PAGE" -> answer.put("action", "WEBVIEW")
                .put("url", "https://pay.payments.example/v2/${mode.lowercase()}?token=$token")
            else -> return 400 to answer.put("code", "BAD_REQUEST").put("message", "unsupported payment mode $mode").toString()
        }
        return 200 to answer.toString()
    }

    /** The amounts in paise that the saved-instruments answer asks the app to check. */
    var amountToCheck = 500
    var amountToCheckForUpiLite = 0

    /**
     * A token whose user has not linked gets the consent link (ppesim:// on the sandbox path);
     * a linked one gets the saved instruments, unavailable until the app confirms them.
     */
    private fun savedInstruments(request: Request): Pair<Int, String> {
        val token = request.authorization.orEmpty().substringAfter(BEARER, "")
        val body = JSONObject(request.body)
        if (token.isEmpty()) return 401 to error("UNAUTHORIZED")
        if (body.optString("flowId").isEmpty()) return 400 to error("FLOW_ID_MISSING")
        if (token !in linkedTokens) {
            val scheme = if (request.path.contains("/pg-sandbox/")) "ppesim" else "ppe"
            return 200 to JSONObject().put("type", "CONSENT_INTENT").put("intentUrl", "$scheme://linkinstruments?token=$token").toString()
        }
        val instruments = JSONArray()
        listOf("ONE_CLICK_PAY", "UPI_LITE").forEachIndexed { i, type ->
            instruments.put(JSONObject().put("type", type).put("title", type).put("logoUrl", "/logos/$type.png")
                .put("available", false).put("priority", i + 1).put("id", "${body.optString("mappingId")}-$i"))
        }
        val params = JSONObject().put("subEntityId", body.optString("mappingId"))
            .put("amountToCheck", amountToCheck).put("amountToCheckForUpiLite", amountToCheckForUpiLite)
        return 200 to JSONObject().put("type", "SAVED_INSTRUMENTS").put("instrumentList", instruments)
            .put("paymentParams", params).toString()
    }

    private fun error(code: String) = JSONObject().put("code", code).toString()

    override fun close() {
        server.stop(0)
        System.clearProperty(HttpClient.BASE_URL_PROPERTY)
    }

    companion object {
        private const val EVENTS = "/sdk/v1/events"
        private const val SAVED_INSTRUMENTS = "/payments/v2/sdk/saved-instruments"
        private const val BEARER = "Bearer "

        /** Tokens whose user gave consent in the wallet app; the wallet adds them. */
        val linkedTokens: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    }
}
