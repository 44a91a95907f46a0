package com.devlomi.fireapp.common.extensions

import android.content.Context
import android.content.ServiceConnection

/**
 * Unbinds, ignoring a connection that is not bound.
 */
fun Context.unbindServiceSafely(connection: ServiceConnection) {
    try {
        unbindService(connection)
    } catch (e: IllegalArgumentException) {
    }
}
