// Stand-in for the Agora RTC SDK, which no registry here serves: only the members this project calls.
package io.agora.rtc

object Constants {
    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_STATE_RECONNECTING = 4
    const val CONNECTION_STATE_FAILED = 5
}
