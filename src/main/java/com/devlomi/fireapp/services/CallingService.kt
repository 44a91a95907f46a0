/*
 * Binder.dispatch is the way in. A Connect resets the per-call fields, saves the call log, creates
 * the engine once on the application, and then either rings for an incoming call or joins the
 * channel for an outgoing one. Engine callbacks are re-posted to the main handler, so they change
 * the same fields that dispatch uses. Each state change is kept in a field as it is posted, which
 * lets bringUpToDate replay it for a screen that starts later. endCall clears the call, notifies
 * the screen and stops the service.
 */
package com.devlomi.fireapp.services

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.SurfaceView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.devlomi.fireapp.activities.calling.events.CallAction
import com.devlomi.fireapp.activities.calling.events.CallViewState
import com.devlomi.fireapp.activities.calling.model.CallAudioState
import com.devlomi.fireapp.activities.calling.model.CallType
import com.devlomi.fireapp.activities.calling.model.ConnectionState
import com.devlomi.fireapp.model.realms.CallLog
import com.devlomi.fireapp.utils.DatabaseHelper
import com.devlomi.fireapp.utils.MyApp
import com.supfrica.Appsfrica.R
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.greenrobot.eventbus.EventBus

/**
 * Runs the call: handles what the call screen dispatches, drives the RTC engine and posts CallViewState
 * events on EventBus from the main thread. It keeps the call's state so that a screen can be brought up
 * to date.
 */
class CallingService : Service() {

    /**
     * A new Binder is returned on each onBind, each forwarding to this service's dispatch.
     */
    inner class Binder : android.os.Binder() {
        fun dispatch(action: CallAction) = this@CallingService.dispatch(action)
    }

    private var callLog: CallLog? = null
    private var isIncoming = false
    /**
     * Set when this side answers or when any remote participant joins; it decides whether
     * bringUpToDate shows the answered layout.
     */
    private var answered = false
    /**
     * Null until the first connection state of a call is posted, and bringUpToDate posts no
     * Connection event while it is null.
     */
    private var connectionState: ConnectionState? = null
    private var speakerOn = false
    private var micEnabled = true
    private var localVideo = false
    /**
     * uids of remote participants now in the channel; a non-conference call ends when the last one
     * leaves.
     */
    private val joinedUids = mutableSetOf<Int>()
    /**
     * Surfaces the screen hands over for each uid, kept in insertion order, so bringUpToDate
     * re-posts them in the order they arrived.
     */
    private val remoteViews = LinkedHashMap<Int, SurfaceView>()
    /**
     * Non-null only while an incoming call rings.
     */
    private var ringtone: MediaPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The engine and the call audio state live on the application rather than the service, so a
     * later Connect reuses the engine created by the first one.
     */
    private val app get() = application as MyApp
    private val isVideo get() = callLog?.isVideo == true

    /**
     * The engine calls back on its own threads: each event is handled on the main thread.
     */
    private val eventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            mainHandler.post {
                // After this side has answered, joining means the call is connected. For an
                // outgoing call it only means CONNECTED to the channel while waiting. An
                // unanswered incoming call posts nothing.
                if (answered) {
                    postConnection(ConnectionState.ANSWERED)
                    post(CallViewState.Connected)
                } else if (!isIncoming) {
                    postConnection(ConnectionState.CONNECTED)
                }
            }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            mainHandler.post {
                joinedUids.add(uid)
                // Any remote join counts as answered. For example, an outgoing call whose callee
                // joins goes from CONNECTED to ANSWERED.
                answered = true
                postConnection(ConnectionState.ANSWERED)
                post(CallViewState.Connected)
                // Voice calls add no remote view.
                if (isVideo) post(CallViewState.AddRemote(uid))
            }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            mainHandler.post { post(CallViewState.RemoteVideo(uid, !muted)) }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            mainHandler.post {
                joinedUids.remove(uid)
                remoteViews.remove(uid)
                post(CallViewState.RemoveRemote(uid))
                post(CallViewState.StatusText(reason.toLong()))
                val log = callLog
                // Example: in a voice call, remote uid 8 going offline leaves joinedUids empty and
                // ends the call. A conference stays open even with no one left.
                if (log != null && !CallType.fromCode(log.callType).isConference() && joinedUids.isEmpty()) {
                    endCall()
                }
            }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            mainHandler.post {
                // Other engine states post nothing; CONNECTED and ANSWERED come from the join
                // callbacks instead.
                when (state) {
                    Constants.CONNECTION_STATE_RECONNECTING -> postConnection(ConnectionState.RECONNECTING)
                    Constants.CONNECTION_STATE_FAILED -> postConnection(ConnectionState.FAILED)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    private fun post(state: CallViewState) = EventBus.getDefault().post(state)

    /**
     * Keeps the state before posting it, so bringUpToDate can replay the latest one.
     */
    private fun postConnection(state: ConnectionState) {
        connectionState = state
        post(CallViewState.Connection(state))
    }

    private fun dispatch(action: CallAction) {
        // Null until the first Connect creates it; until then the toggles below change only the
        // flags and the posted state.
        val engine = app.rtcEngine
        when (action) {
            is CallAction.Connect -> connect(action.callLog, action.isIncoming)
            is CallAction.Answer -> {
                stopRinging()
                // Set here so that the later onJoinChannelSuccess for an incoming call reports
                // ANSWERED and Connected instead of nothing.
                answered = true
                joinChannel()
                post(CallViewState.ShowAnswer)
                postConnection(ConnectionState.CONNECTING)
                if (isVideo) showLocalVideo()
            }
            is CallAction.Reject, is CallAction.Hangup -> endCall()
            is CallAction.Speaker -> {
                // Each toggle flips its flag, applies it to the engine when one exists and posts
                // the new state, so two presses return to the start.
                speakerOn = !speakerOn
                engine?.setEnableSpeakerphone(speakerOn)
                postSpeaker()
            }
            is CallAction.Mic -> {
                micEnabled = !micEnabled
                // The engine takes a muted flag, the opposite of micEnabled.
                engine?.muteLocalAudioStream(!micEnabled)
                post(CallViewState.MicState(micEnabled))
            }
            is CallAction.Video -> {
                localVideo = !localVideo
                engine?.enableLocalVideo(localVideo)
                // Turning local video off switches the screen to the voice layout.
                post(if (localVideo) CallViewState.LocalVideo else CallViewState.VoiceLayout)
            }
            is CallAction.FlipCamera -> engine?.switchCamera()
            is CallAction.VolumeKey -> stopRinging()
            is CallAction.RemoteView -> remoteViews[action.uid] = action.view
            is CallAction.Stop -> if (localVideo) {
                // Runs only while local video is on. It stops the preview and hides both videos,
                // and localVideo stays true so that a later Start or Resume restores them.
                engine?.stopPreview()
                post(CallViewState.VoiceLayout)
                post(CallViewState.HideRemote)
            }
            is CallAction.Start, is CallAction.Resume -> bringUpToDate()
            is CallAction.WindowFocus -> if (action.hasFocus) bringUpToDate()
        }
    }

    private fun connect(callLog: CallLog, isIncoming: Boolean) {
        // Reset first, so a new call shows no answer, remotes, surfaces or local video from the
        // call before it.
        this.callLog = callLog
        this.isIncoming = isIncoming
        answered = false
        connectionState = null
        localVideo = false
        joinedUids.clear()
        remoteViews.clear()
        // Saving replaces any stored row with the same callId.
        DatabaseHelper.getInstance().saveCallLog(callLog)
        // A non-null callState marks a call as on until endCall clears it.
        app.callState = CallAudioState(AudioManager.STREAM_VOICE_CALL)
        // Created once and stored on the application; later calls reuse it.
        val engine = app.rtcEngine
            ?: RtcEngine.create(this, getString(R.string.agora_app_id), eventHandler).also { app.rtcEngine = it }
        // Video is enabled only for video calls, before the channel is joined.
        if (callLog.isVideo) engine.enableVideo()
        if (isIncoming) {
            // A phone set to no ringtone stays silent.
            ringtone = runCatching {
                MediaPlayer().apply {
                    setAudioStreamType(AudioManager.STREAM_RING)
                    setDataSource(this@CallingService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    // Loops until stopRinging releases it on Answer, VolumeKey or the end of the
                    // call.
                    isLooping = true
                    prepare()
                    start()
                }
            }.getOrNull()
        } else {
            // An outgoing call joins at once: INITIATING, then CONNECTING, then CONNECTED when
            // onJoinChannelSuccess arrives.
            postConnection(ConnectionState.INITIATING)
            joinChannel()
            postConnection(ConnectionState.CONNECTING)
            post(CallViewState.Calling)
            if (callLog.isVideo) showLocalVideo()
        }
    }

    private fun joinChannel() {
        // Returns without joining when no call is set. The call id is the channel name, joined
        // with no token, no extra info and uid 0.
        app.rtcEngine?.joinChannel(null, callLog?.callId ?: return, null, 0)
    }

    private fun showLocalVideo() {
        // Only marks local video as on and tells the screen; the engine preview is started in
        // bringUpToDate.
        localVideo = true
        post(CallViewState.LocalVideo)
    }

    private fun postSpeaker() = post(if (speakerOn) CallViewState.SpeakerOn else CallViewState.SpeakerOff)

    /**
     * Posts the whole state of the call in progress, for a screen that comes (back) to the front.
     */
    private fun bringUpToDate() {
        // Nothing is replayed when no call is set, for example after endCall.
        if (callLog == null) return
        connectionState?.let { post(CallViewState.Connection(it)) }
        // An unanswered incoming call posts neither Connected nor Calling.
        if (answered) {
            post(CallViewState.ShowAnswer)
            post(CallViewState.Connected)
        } else if (!isIncoming) {
            post(CallViewState.Calling)
        }
        postSpeaker()
        post(CallViewState.MicState(micEnabled))
        if (localVideo) {
            // Restarts the preview that Stop stopped.
            app.rtcEngine?.startPreview()
            post(CallViewState.VideoLayout)
        }
        // Sends each kept surface again so the new screen can attach it.
        remoteViews.forEach { (uid, view) -> post(CallViewState.RemoteSurface(uid, view)) }
    }

    private fun stopRinging() {
        // Setting the field to null after release makes a second call do nothing.
        ringtone?.release()
        ringtone = null
    }

    private fun endCall() {
        // The order matters: silence the ring, leave the channel, and clear callLog so
        // bringUpToDate stops replaying. Then tell the screen by event and by local broadcast, and
        // finally stop the service.
        stopRinging()
        app.rtcEngine?.leaveChannel()
        app.callState = null
        callLog = null
        post(CallViewState.EndCall)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("finish_calling_activity"))
        stopSelf()
    }
}
