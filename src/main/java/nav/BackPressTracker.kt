package nav

import logging.Logger

/** Notes each back press of a payment screen. */
class BackPressTracker {
    fun onBackPressed() = Logger.log("BackPressTracker", "back pressed", null)
}
