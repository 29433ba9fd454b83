// Stands in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome handed to
// GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common

class ConnectionResult
