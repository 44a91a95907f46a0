package com.devlomi.fireapp.utils

import android.app.Application
import com.devlomi.fireapp.activities.calling.model.CallAudioState
import io.agora.rtc.RtcEngine

class MyApp : Application() {
    /** Null until CallingService creates it. */
    var rtcEngine: RtcEngine? = null
    /** Held while a call is on. */
    var callState: CallAudioState? = null

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: MyApp
            private set
    }
}
