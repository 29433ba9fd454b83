// Stands in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): no Play services app is
// needed here, so connect() reports the connection at once to the callbacks.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult

class Api

class GoogleApiClient private constructor(internal val context: Context, private val callbacks: List<ConnectionCallbacks>) {

    fun connect() {
        for (callback in callbacks) callback.onConnected(null)
    }

    // Nothing is held open here; a listener's updates end with FusedLocationApi.removeLocationUpdates.
    fun disconnect() {}

    interface ConnectionCallbacks {
        fun onConnected(connectionHint: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(listener: ConnectionCallbacks): Builder {
            callbacks.add(listener)
            return this
        }

        // Connecting cannot fail here, so the listener is never called.
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener): Builder = this

        fun addApi(api: Api): Builder = this

        fun build() = GoogleApiClient(context, callbacks)
    }
}
