/*
 * Events that CallingService posts on the default EventBus for the call screen. Each one is built
 * from service fields after a dispatched action or an engine callback. bringUpToDate posts a
 * subset of them again, so a screen that opens later shows the same call.
 */
package com.devlomi.fireapp.activities.calling.events

import android.view.SurfaceView
import com.devlomi.fireapp.activities.calling.model.ConnectionState

/**
 * What CallingService posts on EventBus for the call screen to show.
 */
sealed class CallViewState {
    object SpeakerOn : CallViewState()
    object SpeakerOff : CallViewState()
    object LocalVideo : CallViewState()
    object VoiceLayout : CallViewState()
    object VideoLayout : CallViewState()
    object EndCall : CallViewState()
    object Calling : CallViewState()
    object Connected : CallViewState()
    object HideRemote : CallViewState()
    object ShowAnswer : CallViewState()
    class MicState(val enabled: Boolean) : CallViewState()
    class Connection(val connectionState: ConnectionState) : CallViewState()
    class AddRemote(val uid: Int) : CallViewState()
    class RemoteSurface(val uid: Int, val view: SurfaceView) : CallViewState()
    /**
     * enabled is the opposite of the engine's muted flag.
     */
    class RemoteVideo(val uid: Int, val enabled: Boolean) : CallViewState()
    class RemoveRemote(val uid: Int) : CallViewState()
    /**
     * Carries the engine's offline reason, widened from Int.
     */
    class StatusText(val code: Long) : CallViewState()
}
