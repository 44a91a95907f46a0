/*
 * A user or group record; properUserName falls back to the phone when no name is stored.
 */
package com.devlomi.fireapp.model.realms

class User(
    var uid: String? = null,
    var userName: String? = null,
    var phone: String? = null,
    var photo: String? = null,
    var thumbImg: String? = null,
    var userLocalPhoto: String? = null
) {
    val properUserName: String?
        get() = userName ?: phone
}
