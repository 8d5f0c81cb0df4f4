/*
 * Supplies a hard-coded package name string instead of reading one from the Android runtime.
 */
package com.dranevio.data.util

class PackageManager() {

    fun getPackageName(): String {
        return "com.dranevio.removebackground"
    }
}
