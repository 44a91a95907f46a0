/*
 * Call kinds, each stored and sent as its ordinal, so reordering the constants changes the meaning
 * of stored codes.
 */
package com.devlomi.fireapp.activities.calling.model

enum class CallType {
    VOICE, VIDEO, CONFERENCE_VOICE, CONFERENCE_VIDEO;

    fun code() = ordinal

    fun isConference() = this == CONFERENCE_VOICE || this == CONFERENCE_VIDEO

    companion object {
        /**
         * An unknown code gives VOICE.
         */
        fun fromCode(code: Int) = values().getOrElse(code) { VOICE }
    }
}
