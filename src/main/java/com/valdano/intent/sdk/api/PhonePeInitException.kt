/*
 * Thrown when SDK init gets bad input, such as a blank flow id in setFlowId.
 */
package com.valdano.intent.sdk.api

class PhonePeInitException(message: String) : Exception(message)
