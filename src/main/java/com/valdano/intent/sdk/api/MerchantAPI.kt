package com.valdano.intent.sdk.api

/** Marks the API that merchant apps call. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class MerchantAPI
