package network

/** The backend's base URL for each environment. */
enum class ApiHost(val url: String) {
    API_PRODUCTION("https://api.valdano.com"),
    SIMULATOR_UAT("https://api-preprod.valdano.com"),
    API_STAGE("https://api-stage.valdano.com"),
    SIMULATOR_STAGE("https://api-stage-simulator.valdano.com")
}
