// Stand-in for the Agora RTC SDK, which no registry here serves: only the callbacks this project overrides.
package io.agora.rtc

/**
 * The engine's callbacks. The people on the other side of a channel exist only when a run or a test
 * calls these as the cloud would.
 */
abstract class IRtcEngineEventHandler {
    open fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserMuteVideo(uid: Int, muted: Boolean) {}
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
}
