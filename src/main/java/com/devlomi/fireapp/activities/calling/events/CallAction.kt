/*
 * Commands that reach CallingService through its Binder's dispatch, which handles each on arrival.
 * The objects carry no data, while the classes carry a remote video surface for a uid, the call to
 * start, or a change in window focus.
 */
package com.devlomi.fireapp.activities.calling.events

import android.view.SurfaceView
import com.devlomi.fireapp.model.realms.CallLog

/**
 * What the call screen asks CallingService to do.
 */
sealed class CallAction {
    object Answer : CallAction()
    object Reject : CallAction()
    object Hangup : CallAction()
    object Speaker : CallAction()
    object Mic : CallAction()
    object FlipCamera : CallAction()
    object Video : CallAction()
    object VolumeKey : CallAction()
    object Start : CallAction()
    object Stop : CallAction()
    object Resume : CallAction()
    class RemoteView(val uid: Int, val view: SurfaceView) : CallAction()
    /**
     * isIncoming decides whether the service rings and waits for Answer, or joins the channel at
     * once.
     */
    class Connect(val callLog: CallLog, val isIncoming: Boolean) : CallAction()
    class WindowFocus(val hasFocus: Boolean) : CallAction()
}
