package core

/** Arguments handed to an instance that the factory initialises. */
class InitializationBundle {
    private val values = HashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        values[key] = value
    }

    fun get(key: String): Any? = values[key]
}
