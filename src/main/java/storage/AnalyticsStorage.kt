package storage

/** The analytics event queue; it is cleared whole, so it holds nothing else. */
class AnalyticsStorage : SdkPreferences("com.valdano.intent.sdk.events")
