package com.devlomi.fireapp.utils

/**
 * The status line for the reason the RTC engine gives when the other side goes offline.
 */
object CallStatusMapper {
    fun format(code: Int): String = when (code) {
        0 -> "The other side left the call"
        1 -> "The connection to the other side was lost"
        else -> "The other side went offline ($code)"
    }
}
