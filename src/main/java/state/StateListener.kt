/*
 * Asks whether a state is supported, then gets told of its changes.
 */
package state

interface StateListener {
    fun isSupported(state: StateHolder): Boolean

    fun onStateChanged(state: StateHolder, flag: Boolean)
}
