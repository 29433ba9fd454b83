/*
 * Wraps one FingerprintManagerCompat for the whole app, built from the application context. init
 * must run first, because every other call reads the lateinit manager and would throw before it.
 * authenticate keeps the signal of the scan it starts, so that cancel can stop that scan.
 */
package com.example.duynguyen.mycpm.ui.utils

import android.content.Context
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.os.CancellationSignal

object FingerprintHelper {
    private lateinit var manager: FingerprintManagerCompat
    private var cancellationSignal: CancellationSignal? = null

    fun init(context: Context) {
        manager = FingerprintManagerCompat.from(context.applicationContext)
    }

    fun isHardwareDetected(): Boolean = manager.isHardwareDetected

    fun hasEnrolledFingerprints(): Boolean = manager.hasEnrolledFingerprints()

    fun authenticate(callback: FingerprintManagerCompat.AuthenticationCallback) {
        val signal = CancellationSignal()
        cancellationSignal = signal
        // No crypto object and flags 0 make this a plain scan with no key bound to it.
        manager.authenticate(null, 0, signal, callback, null)
    }

    fun cancel() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }
}
