// Stands in for the Crashlytics kit (com.crashlytics.android): a Fabric kit that reports nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
