package crypto

import java.security.Provider

/** Makes a JCA engine for an algorithm; a null provider uses the default lookup. */
interface EngineFactory {
    fun getCryptoInstance(algorithm: String, provider: Provider?): Any
}
