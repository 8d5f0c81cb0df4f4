// Small replacement of the com.github.greennick.properties library, which no registry here serves.
package com.github.greennick.properties

/** A value that can be read and observed; subscribe delivers the current value at once, then each change. */
interface Property<out T> {
    val value: T
    fun subscribe(listener: (T) -> Unit): Subscription
}

/** A property whose value can be set; setting a value equal to the current one notifies nobody. */
interface MutableProperty<T> : Property<T> {
    override var value: T
}

fun interface Subscription {
    fun unsubscribe()
}

fun <T> propertyOf(value: T): MutableProperty<T> = SimpleProperty(value)

private class SimpleProperty<T>(initial: T) : MutableProperty<T> {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    private var current: T = initial

    override var value: T
        get() = current
        set(newValue) {
            synchronized(this) {
                if (current == newValue) return
                current = newValue
            }
            listeners.forEach { it(newValue) }
        }

    override fun subscribe(listener: (T) -> Unit): Subscription {
        listeners.add(listener)
        listener(current)
        return Subscription { listeners.remove(listener) }
    }
}
