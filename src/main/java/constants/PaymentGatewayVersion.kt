package constants

/** The SDK entry points, named as their analytics events name them. */
enum class PaymentGatewayVersion {
    PG_PAY_V2,
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED
}
