package bridge

/** A screen that opens apps for its web page and answers the page; the page's bridge reaches it as this. */
interface AppIntentBridge
