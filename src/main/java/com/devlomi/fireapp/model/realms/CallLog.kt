package com.devlomi.fireapp.model.realms

/**
 * type: 1 outgoing, 2 incoming.
 */
class CallLog(
    var fromId: String?,
    var user: User?,
    var type: Int,
    var timestamp: Long,
    var phoneNumber: String,
    var isVideo: Boolean,
    var callType: Int,
    var callId: String
)
