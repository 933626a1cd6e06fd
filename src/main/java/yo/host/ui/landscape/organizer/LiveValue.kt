package yo.host.ui.landscape.organizer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A MutableLiveData whose post hands a value to the main thread from any thread; observe(block)
 * watches it with no lifecycle owner until dispose.
 */
class LiveValue<T> : MutableLiveData<T> {
    private val observers = ArrayList<Observer<T>>()

    constructor() : super()

    constructor(initial: T) : super(initial)

    /**
     * Callable from any thread. Of values posted before the main thread runs, only the last is
     * delivered.
     */
    fun post(value: T) = postValue(value)

    fun observe(block: (T) -> Unit) {
        val observer = Observer<T> { block(it) }
        // Kept so dispose removes only the observers added here.
        observers.add(observer)
        observeForever(observer)
    }

    fun dispose() {
        observers.forEach { removeObserver(it) }
        observers.clear()
    }
}
