package com.valdano.intent.sdk.api.models

/** The kind of app that embeds the SDK. */
enum class SDKType {
    ANDROID, FLUTTER, REACT_NATIVE
}
