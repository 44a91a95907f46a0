package com.devlomi.fireapp.activities.calling.r

enum class ConnectionState {
    INITIATING, CONNECTING, CONNECTED, FAILED, RECONNECTING, ANSWERED
}
