/*
 * Drives CallingService through the call screen and the engine's recorded fields. It covers
 * outgoing and incoming calls, answering and rejecting, the toggles, tapping to hide controls,
 * hang-up from stopped or reopened screens, remote video events, and stop and start. Engine
 * callbacks are invoked directly on engine.handler, then idle runs the main-looper posts the
 * service queued. Assertions read views, engine fields, database rows and app.callState.
 */
package com.devlomi.fireapp

import android.content.Intent
import android.media.RingtoneManager
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.activities.calling.events.CallViewState
import com.devlomi.fireapp.activities.calling.model.CallType
import com.devlomi.fireapp.activities.calling.model.ConnectionState
import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.CallActionType
import com.devlomi.fireapp.utils.CallStatusMapper
import com.supfrica.Appsfrica.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class CallingServiceTest : CallScreenTest() {

    /**
     * Extras for an outgoing call to u1: direction 1 and action OUTGOING.
     */
    private fun outgoing(type: CallType = CallType.VOICE) = open("uid" to "u1", "call-type" to type.code(),
        "call-direction" to 1, "call-action-type" to CallActionType.OUTGOING)

    /**
     * Captures the shadow of the next MediaPlayer created, which is the service's ringtone, and
     * returns a reader for its state.
     */
    private fun incoming(callId: String): Pair<CallingActivity, () -> ShadowMediaPlayer.State> {
        var ringtone: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> ringtone = shadow }
        // Registers the default ringtone as a 1000 ms source with no preparation delay, so
        // setDataSource and prepare succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(1000, 0))
        storeCall(callId, null)
        val screen = open("call-direction" to 2, "call-id" to callId, "call-action-type" to CallActionType.INCOMING).get()
        // The reader fails if no player was created.
        return screen to { ringtone!!.state }
    }

    /**
     * Clicks, then runs the looper so the posted events reach the screen.
     */
    private fun CallingActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun CallingActivity.child(id: Int) = findViewById<ViewGroup>(id).getChildAt(0)

    /**
     * A highlighted button is one that has a background.
     */
    private fun CallingActivity.highlighted(id: Int) = findViewById<View>(id).background != null

    @Test
    fun outgoingVideoCallConnectsAndShowsBothVideos() {
        Backend.currentUid = "me"
        db.saveUser(User("u1", "Amina"))
        val screen = outgoing(CallType.VIDEO).get()
        // connect posts INITIATING and CONNECTING, then the engine's join success adds CONNECTED.
        assertEquals(listOf(ConnectionState.INITIATING, ConnectionState.CONNECTING, ConnectionState.CONNECTED),
            events.filterIsInstance<CallViewState.Connection>().map { it.connectionState })
        assertEquals("Waiting for answer", screen.text(R.id.tv_status))
        // The joined channel is the call id, so it finds the saved log.
        val log = db.getCallLog(engine.channel)!!
        assertTrue(log.fromId == "me" && log.user?.uid == "u1" && log.isVideo && log.type == 1)
        assertTrue(screen.child(R.id.local_view) is SurfaceView && engine.previewing)
        // Remote uid 7 joins; after idle, the status reads Answered and that uid's canvas view
        // fills remote_view.
        engine.handler.onUserJoined(7, 0)
        idle()
        assertEquals("Answered", screen.text(R.id.tv_status))
        assertTrue(screen.shows(R.id.remote_view))
        assertSame(engine.remoteCanvases[7]!!.view, screen.child(R.id.remote_view))
    }

    @Test
    fun incomingCallRingsThenAnswerJoinsAndRejectEnds() {
        val (screen, ringtone) = incoming("in1")
        assertTrue(screen.shows(R.id.btn_answer) && screen.shows(R.id.btn_reject))
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtone())
        screen.click(R.id.btn_answer)
        // Answer released the ringtone, which puts the player in END.
        assertEquals(ShadowMediaPlayer.State.END, ringtone())
        assertEquals("in1", engine.channel)
        assertTrue(screen.shows(R.id.btn_hangup_in_call) && !screen.shows(R.id.btn_answer))
        assertEquals("Answered", screen.text(R.id.tv_status))

        // A second incoming call reuses the same service and engine.
        val (second, _) = incoming("in2")
        second.click(R.id.btn_reject)
        assertTrue(second.isFinishing)
        // Reject leaves the channel and clears the call state.
        assertNull(engine.channel)
        assertNull(app.callState)
    }

    @Test
    fun speakerMicVideoAndFlipFollowPresses() {
        val screen = outgoing(CallType.VIDEO).get()
        screen.click(R.id.btn_speaker)
        // Speaker on means the engine's speakerphone is on and the button is highlighted.
        assertTrue(engine.speakerphoneEnabled && screen.highlighted(R.id.btn_speaker))
        screen.click(R.id.btn_mic)
        // A highlighted mic means the mic is on, so the first press mutes it and clears the
        // highlight.
        assertTrue(engine.localAudioMuted && !screen.highlighted(R.id.btn_mic))
        screen.click(R.id.btn_mic)
        assertTrue(!engine.localAudioMuted && screen.highlighted(R.id.btn_mic))
        screen.click(R.id.btn_video)
        // Local video starts on in a video call, so the first press turns it off and empties
        // local_view.
        assertTrue(!engine.localVideoEnabled && !screen.highlighted(R.id.btn_video))
        assertTrue(!screen.shows(R.id.local_view) && screen.child(R.id.local_view) == null)
        screen.click(R.id.btn_video)
        assertTrue(engine.localVideoEnabled && screen.highlighted(R.id.btn_video))
        assertTrue(screen.shows(R.id.local_view) && screen.child(R.id.local_view) is SurfaceView)
        screen.click(R.id.btn_flip_camera)
        // Flipping switches away from the front camera.
        assertFalse(engine.frontCamera)
    }

    @Test
    fun tapInConnectedVideoCallHidesThenShowsControls() {
        val controls = listOf(R.id.bottom_holder, R.id.action_lay, R.id.btn_hangup_in_call)
        val screen = outgoing(CallType.VIDEO).get()
        // In a video call a tap on the root toggles the controls; in a voice call it leaves them
        // shown.
        screen.click(R.id.constraint)
        assertTrue(controls.none { screen.shows(it) })
        screen.click(R.id.constraint)
        assertTrue(controls.all { screen.shows(it) })
        val voice = outgoing().get()
        voice.click(R.id.constraint)
        assertTrue(controls.all { voice.shows(it) })
    }

    @Test
    fun hangupLeavesChannelAndClosesEvenAStoppedScreen() {
        val controller = outgoing()
        // Hang-up still works after the screen has been paused and stopped.
        controller.pause().stop()
        controller.get().click(R.id.btn_hangup_in_call)
        assertTrue(controller.get().isFinishing)
        assertNull(engine.channel)
        assertNull(app.callState)
    }

    @Test
    fun resumeShowsOngoingCallAndHangupActionsEndIt() {
        val first = outgoing()
        engine.handler.onUserJoined(7, 0)
        idle()
        first.get().click(R.id.btn_speaker)
        // The first screen is destroyed, but the service keeps the call's state.
        first.pause().stop().destroy()
        for (type in listOf(CallActionType.RESUME, CallActionType.RESUME_ALT)) {
            // A new screen with a resume action is brought up to date: the answered layout, with
            // speaker and mic highlighted from the kept flags.
            val screen = open("call-direction" to 2, "call-action-type" to type).get()
            assertTrue(screen.shows(R.id.btn_hangup_in_call) && !screen.shows(R.id.btn_answer))
            assertEquals("Answered", screen.text(R.id.tv_status))
            assertTrue(screen.highlighted(R.id.btn_speaker) && screen.highlighted(R.id.btn_mic))
        }
        // HANGUP ends the call as soon as the screen opens.
        assertTrue(open("call-action-type" to CallActionType.HANGUP).get().isFinishing)
        assertNull(app.callState)

        storeCall("in3", null)
        // Opened with no action type; INCOMING by a new intent starts the call, and HANGUP by
        // another new intent ends it.
        val controller = open("call-direction" to 2, "call-id" to "in3")
        controller.newIntent(Intent().putExtra("call-action-type", CallActionType.INCOMING))
        assertNotNull(app.callState)
        controller.newIntent(Intent().putExtra("call-action-type", CallActionType.HANGUP))
        idle()
        assertTrue(controller.get().isFinishing)
        assertNull(app.callState)
    }

    @Test
    fun remoteVideoOffOnAndLeaving() {
        val conference = outgoing(CallType.CONFERENCE_VIDEO).get()
        engine.handler.onUserJoined(7, 0)
        // Muting video removes the remote view, and unmuting adds it back.
        engine.handler.onUserMuteVideo(7, true)
        idle()
        assertNull(conference.child(R.id.remote_view))
        engine.handler.onUserMuteVideo(7, false)
        idle()
        assertTrue(conference.child(R.id.remote_view) is SurfaceView)
        // Reason 1 is shown through CallStatusMapper, and the conference stays open with no one
        // left.
        engine.handler.onUserOffline(7, 1)
        idle()
        assertEquals(CallStatusMapper.format(1), conference.text(R.id.tv_status))
        assertTrue(!conference.shows(R.id.remote_view) && !conference.isFinishing)

        val call = outgoing().get()
        engine.handler.onUserJoined(8, 0)
        // In a voice call the only remote participant leaving ends the call and closes the screen;
        // both callbacks run in order on the next idle.
        engine.handler.onUserOffline(8, 0)
        idle()
        assertTrue(call.isFinishing)
    }

    @Test
    fun volumeKeySilencesRingingAndStillAdjustsVolume() {
        val (screen, ringtone) = incoming("in4")
        // onKeyDown returns false so the system still adjusts the volume, while the ring stops and
        // the call goes on.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(ShadowMediaPlayer.State.END, ringtone())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun stopHidesVideosAndStartBringsThemBack() {
        val controller = outgoing(CallType.VIDEO)
        val screen = controller.get()
        engine.handler.onUserJoined(7, 0)
        idle()
        // Stopping stops the preview and hides both videos.
        controller.pause().stop()
        assertTrue(!engine.previewing && !screen.shows(R.id.local_view) && !screen.shows(R.id.remote_view))
        // Restart and resume bring back the preview and the remote surface from the service's
        // state.
        controller.restart().resume()
        assertTrue(engine.previewing && screen.child(R.id.local_view) is SurfaceView)
        assertTrue(screen.shows(R.id.remote_view) && screen.child(R.id.remote_view) is SurfaceView)
    }
}
