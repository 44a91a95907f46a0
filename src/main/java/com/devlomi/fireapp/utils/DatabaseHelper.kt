/*
 * Stores users and call logs in SQLite through one helper per application context. Reads go
 * through queryOne, which binds a single id and maps only the first row. Writes insert or replace
 * on the primary key, so saving again overwrites the row. A call log keeps only its user's uid,
 * and getCallLog rebuilds the user with a second query.
 */
package com.devlomi.fireapp.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.devlomi.fireapp.model.realms.CallLog
import com.devlomi.fireapp.model.realms.User
import java.util.WeakHashMap

/**
 * The app's users (groups are stored as users with the group's id) and call logs.
 */
class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(context, "fireapp.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The getString and getInt indexes in getUser and getCallLog rely on this column order,
        // because they read SELECT *.
        db.execSQL("CREATE TABLE users (uid TEXT PRIMARY KEY, user_name TEXT, phone TEXT, photo TEXT, thumb_img TEXT, user_local_photo TEXT)")
        db.execSQL("CREATE TABLE call_logs (call_id TEXT PRIMARY KEY, from_id TEXT, user_uid TEXT, type INTEGER, timestamp INTEGER, phone_number TEXT, is_video INTEGER, call_type INTEGER)")
    }

    /**
     * No migration steps; the tables are only created in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun <T> queryOne(sql: String, id: String?, read: (Cursor) -> T): T? {
        // A null id gives null without querying, and an empty result also gives null.
        if (id == null) return null
        return readableDatabase.rawQuery(sql, arrayOf(id)).use { if (it.moveToFirst()) read(it) else null }
    }

    fun getUser(uid: String?): User? = queryOne("SELECT * FROM users WHERE uid = ?", uid) {
        // Index 0 is uid, then the columns follow the constructor order.
        User(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
    }

    fun getCallLog(callId: String?): CallLog? = queryOne("SELECT * FROM call_logs WHERE call_id = ?", callId) {
        // Index 0 is call_id, so it is passed last as callId; an is_video of 0 reads as false, and
        // a null user_uid gives a null user.
        CallLog(it.getString(1), getUser(it.getString(2)), it.getInt(3), it.getLong(4), it.getString(5),
            it.getInt(6) != 0, it.getInt(7), it.getString(0))
    }

    fun saveUser(user: User) {
        val values = ContentValues().apply {
            put("uid", user.uid)
            put("user_name", user.userName)
            put("phone", user.phone)
            put("photo", user.photo)
            put("thumb_img", user.thumbImg)
            put("user_local_photo", user.userLocalPhoto)
        }
        // Replaces the whole row, so null fields overwrite values already stored.
        writableDatabase.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun saveCallLog(callLog: CallLog) {
        val values = ContentValues().apply {
            put("call_id", callLog.callId)
            put("from_id", callLog.fromId)
            put("user_uid", callLog.user?.uid)
            put("type", callLog.type)
            put("timestamp", callLog.timestamp)
            put("phone_number", callLog.phoneNumber)
            // Stored in the INTEGER column as 1 or 0.
            put("is_video", callLog.isVideo)
            put("call_type", callLog.callType)
        }
        writableDatabase.insertWithOnConflict("call_logs", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Links the call log to the stored user or group with that uid.
     */
    fun updateCallLogUser(uid: String, callId: String?) {
        // A null call id changes nothing, and an unknown id updates no row.
        if (callId == null) return
        writableDatabase.execSQL("UPDATE call_logs SET user_uid = ? WHERE call_id = ?", arrayOf(uid, callId))
    }

    companion object {
        // One per application, and so one per process.
        private val instances = WeakHashMap<Context, DatabaseHelper>()

        /**
         * Synchronized so two threads cannot create two helpers for the same context.
         */
        @Synchronized
        fun getInstance(): DatabaseHelper = instances.getOrPut(MyApp.context) { DatabaseHelper(MyApp.context) }
    }
}
