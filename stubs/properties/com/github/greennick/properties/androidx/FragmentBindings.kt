// Small replacement of the com.github.greennick.properties library, which no registry here serves.
package com.github.greennick.properties.androidx

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.github.greennick.properties.Property
import com.github.greennick.properties.android.BoundAdapter

/**
 * Subscribes now and unsubscribes when the fragment's view is destroyed. Values set on the main
 * thread are delivered at once; values set on another thread are posted to the main thread.
 */
fun <T> Fragment.bind(property: Property<T>, action: (T) -> Unit) {
    val owner = viewLifecycleOwner
    val main = Handler(Looper.getMainLooper())
    var active = true
    val subscription = property.subscribe { value ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (active) action(value)
        } else {
            main.post { if (active) action(value) }
        }
    }
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            active = false
            subscription.unsubscribe()
        }
    })
}

fun <T> Fragment.bindNonNull(property: Property<T?>, action: (T) -> Unit) {
    bind(property) { value -> if (value != null) action(value) }
}

fun Fragment.bindOnTrue(property: Property<Boolean>, action: () -> Unit) {
    bind(property) { value -> if (value) action() }
}

fun <T> Fragment.bindAdapter(property: Property<List<T>>, adapter: BoundAdapter<T>) {
    bind(property) { items -> adapter.update(items) }
}
