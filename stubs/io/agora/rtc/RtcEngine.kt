// Stand-in for the Agora RTC SDK, which no registry here serves (and which needs its cloud and native
// libraries): a local engine that keeps what it is told, with no media and no network.
package io.agora.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import io.agora.rtc.video.VideoCanvas

class RtcEngine private constructor(val handler: IRtcEngineEventHandler) {
    var connectionState = Constants.CONNECTION_STATE_DISCONNECTED
    var channel: String? = null
    var localCanvas: VideoCanvas? = null
    val remoteCanvases = mutableMapOf<Int, VideoCanvas>()
    var videoEnabled = false
    var localVideoEnabled = true
    var previewing = false
    var speakerphoneEnabled = false
    var localAudioMuted = false
    var frontCamera = true

    fun setupLocalVideo(canvas: VideoCanvas) = 0.also { localCanvas = canvas }
    fun setupRemoteVideo(canvas: VideoCanvas) = 0.also { remoteCanvases[canvas.uid] = canvas }
    fun enableVideo() = 0.also { videoEnabled = true }
    fun enableLocalVideo(enabled: Boolean) = 0.also { localVideoEnabled = enabled }
    fun startPreview() = 0.also { previewing = true }
    fun stopPreview() = 0.also { previewing = false }
    fun setEnableSpeakerphone(enabled: Boolean) = 0.also { speakerphoneEnabled = enabled }
    fun muteLocalAudioStream(muted: Boolean) = 0.also { localAudioMuted = muted }
    fun switchCamera() = 0.also { frontCamera = !frontCamera }

    /**
     * Connects at once: CONNECTED and onJoinChannelSuccess are reported on the main looper.
     */
    fun joinChannel(token: String?, channelName: String, optionalInfo: String?, uid: Int): Int {
        channel = channelName
        connectionState = Constants.CONNECTION_STATE_CONNECTING
        Handler(Looper.getMainLooper()).post {
            if (channel == channelName) {
                connectionState = Constants.CONNECTION_STATE_CONNECTED
                handler.onConnectionStateChanged(connectionState, 0)
                handler.onJoinChannelSuccess(channelName, uid, 0)
            }
        }
        return 0
    }

    fun leaveChannel(): Int {
        channel = null
        connectionState = Constants.CONNECTION_STATE_DISCONNECTED
        remoteCanvases.clear()
        return 0
    }

    companion object {
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler) = RtcEngine(handler)

        fun CreateRendererView(context: Context) = SurfaceView(context)
    }
}
