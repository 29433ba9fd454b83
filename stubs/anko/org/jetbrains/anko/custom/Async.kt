// Stands in for Anko's org.jetbrains.anko.custom.onUiThread (anko-commons 0.10): runs the block on the main looper.
package org.jetbrains.anko.custom

import android.content.Context
import android.os.Handler

fun Context.onUiThread(f: Context.() -> Unit) {
    Handler(mainLooper).post { f() }
}
