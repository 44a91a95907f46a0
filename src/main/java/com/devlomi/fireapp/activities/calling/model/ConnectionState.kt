/*
 * Connection phases CallingService reports; ANSWERED follows another participant joining.
 */
package com.devlomi.fireapp.activities.calling.model

enum class ConnectionState {
    INITIATING, CONNECTING, CONNECTED, FAILED, RECONNECTING, ANSWERED
}
