// Stands in for Fabric (io.fabric.sdk.android): starting the kits is a no-op, crash reporting is a cloud service.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    fun with(context: Context, vararg kits: Kit) {
    }
}
