package state

/** An event for the web view. */
sealed interface WebEvent

/** A script for the page, such as a javascript: callback. */
data class EvaluateJs(val script: String) : WebEvent

/** The user's choice at the back-press dialog. */
enum class WebAction : WebEvent { STAY, EXIT }
