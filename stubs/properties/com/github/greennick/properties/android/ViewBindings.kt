// Small replacement of the com.github.greennick.properties library, which no registry here serves.
package com.github.greennick.properties.android

import android.view.View

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/** An adapter that takes a whole new list of items. */
interface BoundAdapter<T> {
    fun update(newItems: List<T>)
}
