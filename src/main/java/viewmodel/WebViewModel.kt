package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import state.WebEvent

/** Carries the activity's events (scripts to run, back-press choices) to the web view. */
class WebViewModel : ViewModel() {
    val events = MutableLiveData<WebEvent>()
    val updates: LiveData<WebEvent> get() = events
}
