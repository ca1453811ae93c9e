/*
 * Target environments; RELEASE is the default, while SANDBOX and STAGE_SIMULATOR use the
 * simulator.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment {
    RELEASE, SANDBOX, STAGE, STAGE_SIMULATOR
}
