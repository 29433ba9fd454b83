// Stands in for Google Play services location (com.google.android.gms.location): LocationServices.API,
// FusedLocationApi, LocationRequest and LocationListener. The fixes come from the platform LocationManager's
// GPS provider: its last known location first, then its updates.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient

class LocationRequest

interface LocationListener {
    fun onLocationChanged(location: Location)
}

object LocationServices {
    val API = Api()

    object FusedLocationApi {
        private val registered = HashMap<LocationListener, Pair<LocationManager, android.location.LocationListener>>()

        fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener) {
            val manager = client!!.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val platformListener = android.location.LocationListener { listener.onLocationChanged(it) }
            registered[listener] = manager to platformListener
            // The request is ignored here: the GPS provider alone sends every fix, with no minimum
            // time or distance, while the real FusedLocationApi follows the LocationRequest's
            // interval and priority.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, platformListener, Looper.getMainLooper())
            val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return
            Handler(Looper.getMainLooper()).post {
                if (registered[listener]?.second === platformListener) listener.onLocationChanged(last)
            }
        }

        fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener) {
            val (manager, platformListener) = registered.remove(listener) ?: return
            manager.removeUpdates(platformListener)
        }
    }
}
