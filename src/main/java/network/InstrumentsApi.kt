package network

import http.ApiResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import ppe.instruments.GetInstrumentsLambda

/** The saved-instruments call. */
class InstrumentsApi {
    /**
     * Sends the request that GetInstrumentsLambda builds. The request runs apart and is awaited, so
     * the caller's timeout ends the wait even while the connection blocks.
     */
    suspend fun getInstruments(mappingId: String): ApiResponse? =
        CoroutineScope(Dispatchers.IO).async { GetInstrumentsLambda(mappingId).run() }.await()
}
