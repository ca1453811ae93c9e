package constants

/** The SDK entry points, named as their analytics events name them. */
enum class PaymentGatewayVersion {
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED
}
