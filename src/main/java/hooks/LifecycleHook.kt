package hooks

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Code that follows an activity's lifecycle. */
fun interface LifecycleHook {
    fun onEvent(activity: FragmentActivity, event: Lifecycle.Event)
}

/** Type 0: hands [activity]'s lifecycle events to [hook] until the activity is destroyed. */
class HookObserver(val type: Int, private val hook: LifecycleHook, private val activity: FragmentActivity) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        hook.onEvent(activity, event)
        if (event == Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
    }
}
