package com.devlomi.fireapp.utils.v2

import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.DatabaseHelper
import io.reactivex.Observable

/**
 * Users from the backend. Observables deliver on the subscribing thread.
 */
object UserRepository {
    fun getCurrentUid(): String? = Backend.currentUid

    /**
     * The user's record, saved, then emitted; an unknown uid ends in onError.
     */
    fun fetchUserByUid(uid: String): Observable<User> = Observable.fromCallable {
        val record = Backend.users[uid] ?: throw NoSuchElementException("no user $uid")
        User(uid, record.userName, record.phone, record.photo, record.thumbImg)
            .also { DatabaseHelper.getInstance().saveUser(it) }
    }

    /**
     * When the backend's photo differs from the stored one, saves and emits the user with the new photo;
     * else completes with no item.
     */
    fun checkAndDownloadUserPhoto(user: User): Observable<User> = Observable.defer {
        val photo = Backend.users[user.uid]?.photo
        if (photo == null || photo == user.photo) {
            Observable.empty()
        } else {
            user.photo = photo
            DatabaseHelper.getInstance().saveUser(user)
            Observable.just(user)
        }
    }
}
