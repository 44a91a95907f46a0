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
        private set
    var channel: String? = null
        private set
    var localCanvas: VideoCanvas? = null
        private set
    val remoteCanvases = mutableMapOf<Int, VideoCanvas>()
    var videoEnabled = false
        private set
    var localVideoEnabled = true
        private set
    var previewing = false
        private set
    var speakerphoneEnabled = false
        private set
    var localAudioMuted = false
        private set
    var frontCamera = true
        private set

    fun setupLocalVideo(canvas: VideoCanvas): Int {
        localCanvas = canvas
        return 0
    }

    fun setupRemoteVideo(canvas: VideoCanvas): Int {
        remoteCanvases[canvas.uid] = canvas
        return 0
    }

    fun enableVideo(): Int {
        videoEnabled = true
        return 0
    }

    fun enableLocalVideo(enabled: Boolean): Int {
        localVideoEnabled = enabled
        return 0
    }

    fun startPreview(): Int {
        previewing = true
        return 0
    }

    fun stopPreview(): Int {
        previewing = false
        return 0
    }

    fun setEnableSpeakerphone(enabled: Boolean): Int {
        speakerphoneEnabled = enabled
        return 0
    }

    fun muteLocalAudioStream(muted: Boolean): Int {
        localAudioMuted = muted
        return 0
    }

    fun switchCamera(): Int {
        frontCamera = !frontCamera
        return 0
    }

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
