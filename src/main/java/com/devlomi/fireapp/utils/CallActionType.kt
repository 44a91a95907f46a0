package com.devlomi.fireapp.utils

/**
 * The "call-action-type" extra of the call screen's Intent. NONE is 0, what Bundle.getInt gives for a
 * missing key.
 */
object CallActionType {
    const val NONE = 0
    const val OUTGOING = 1
    const val INCOMING = 2
    const val RESUME = 3
    const val RESUME_ALT = 4
    const val HANGUP = 5
}
