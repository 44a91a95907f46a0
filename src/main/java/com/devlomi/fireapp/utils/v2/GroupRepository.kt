package com.devlomi.fireapp.utils.v2

import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.DatabaseHelper
import io.reactivex.Observable

class GroupRepository {
    /**
     * The group's record, saved as a User with the group's id, then emitted; an unknown id ends in onError.
     * Delivers on the subscribing thread.
     */
    fun fetchAndCreateGroup(groupId: String): Observable<User> = Observable.fromCallable {
        val record = Backend.groups[groupId] ?: throw NoSuchElementException("no group $groupId")
        User(groupId, record.userName, photo = record.photo, thumbImg = record.photo)
            .also { DatabaseHelper.getInstance().saveUser(it) }
    }
}
