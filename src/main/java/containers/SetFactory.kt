/*
 * Creates a new set, returned untyped as Any for the caller to cast.
 */
package containers

interface SetFactory {
    fun createSet(): Any
}
