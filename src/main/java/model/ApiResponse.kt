package model

import paypage.PayPageContext

/** What the payment activity acts on: a backend answer, or the transaction's final result. */
sealed class ApiResponse

class ApiSuccess(val payload: ApiPayload) : ApiResponse()

/** The final result for the merchant; [cancelled] gives RESULT_CANCELED. */
data class TxnResult(val txnResult: String?, val cancelled: Boolean) : ApiResponse()

/** What the backend asked for. */
sealed class ApiPayload

data class ApiError(val message: String?) : ApiPayload()

data class ApiParseError(val message: String?) : ApiPayload()

/** Open [url] in the app [packageName]; a missing package is "". */
data class ApiRedirect(val url: String, val packageName: String) : ApiPayload()

/** A collect request: the user pays from a request sent to their UPI app. */
object CollectPayload : ApiPayload()

/** A pay page to open in the web view. */
class WebViewPayload(val url: String, val payPageContext: PayPageContext) : ApiPayload()
