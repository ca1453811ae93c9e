/*
 * An HTTP result where status 0 means HttpClient hit an IO error and the body holds that error's
 * message.
 */
package http

class ApiResponse(val statusCode: Int, val body: String?) {
    val isSuccess: Boolean
        get() = statusCode in 200..299
}
