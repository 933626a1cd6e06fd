package yo.host.ui.landscape.organizer

import androidx.lifecycle.MutableLiveData

/** A MutableLiveData whose post hands a value to the main thread from any thread. */
class LiveValue<T> : MutableLiveData<T>() {
    fun post(value: T) = postValue(value)
}
