// Stand-in for the native core's Kotlin face. The core is a native library that is not part of
// this project; this one only keeps the context that the app hands it at start.
package ffi

import android.content.Context

object FFI {
    var context: Context? = null
        private set

    fun onAppStart(context: Context) {
        this.context = context
    }
}
