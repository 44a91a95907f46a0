package com.devlomi.fireapp.backend

import com.devlomi.fireapp.model.realms.User

/**
 * Stand-in for the app's backend server and its sign-in, which can't be had here: user and group
 * records by id, in memory, and the signed-in uid. It answers only what was put in it.
 */
object Backend {
    var currentUid: String? = null
    val users = mutableMapOf<String, User>()
    /** A group's record (name as userName, photo) by group id. */
    val groups = mutableMapOf<String, User>()
}
