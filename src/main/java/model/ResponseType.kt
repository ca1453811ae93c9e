package model

/** The outcome of a page's app request, as sent back to the page. */
enum class ResponseType {
    RESULT_CANCELLED, RESULT_OK, APP_INTENT_LAUNCH_SUCCESS, APP_INTENT_LAUNCH_FAILED, GENERIC_EXCEPTION
}
