package state

/** An opaque state that a StateListener is told about. */
interface StateHolder
