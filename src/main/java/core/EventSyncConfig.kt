package core

/** Whether analytics events are synced. */
object EventSyncConfig {
    @JvmStatic
    var syncEnabled = true
}
