/*
 * Runs the screen for a one-to-one or conference voice or video call and acts as the front end of
 * CallingService. onCreate reads the call parameters from the launching Intent, starts and binds
 * the service, and fills in the caller's name and photo from the local database or the network.
 * Button presses and lifecycle events go to the service as CallAction objects through the binder,
 * and the service's replies come back as CallViewState events on the main thread through EventBus,
 * where updateState turns them into visibility and highlight changes. Video goes through the
 * RtcEngine held by MyApp: the local preview sits in localViewGroup, and remote streams sit in a
 * CallingGridLayout keyed by Agora uid. Any action dispatched while serviceBinder is null is
 * dropped, so the first real request is sent from onServiceConnected.
 */
package com.devlomi.fireapp.activities.calling

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.devlomi.fireapp.activities.BaseActivity
import com.devlomi.fireapp.activities.calling.events.CallAction
import com.devlomi.fireapp.activities.calling.events.CallViewState
import com.devlomi.fireapp.activities.calling.model.CallAudioState
import com.devlomi.fireapp.activities.calling.model.CallType
import com.devlomi.fireapp.activities.calling.model.ConnectionState
import com.devlomi.fireapp.common.extensions.unbindServiceSafely
import com.devlomi.fireapp.extensions.closeActivity
import com.devlomi.fireapp.model.realms.CallLog
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.services.CallingService
import com.devlomi.fireapp.utils.CallActionType
import com.devlomi.fireapp.utils.CallStatusMapper
import com.devlomi.fireapp.utils.DatabaseHelper
import com.devlomi.fireapp.utils.MyApp
import com.devlomi.fireapp.utils.v2.GroupRepository
import com.devlomi.fireapp.utils.v2.UserRepository
import com.devlomi.fireapp.views.CallingGridLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.supfrica.Appsfrica.R
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.reactivex.rxkotlin.addTo
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Binds itself to CallingService as its own ServiceConnection, so the binder it dispatches through
 * is set and cleared by its own callbacks.
 */
class CallingActivity : BaseActivity(), ServiceConnection {

    private lateinit var imgUser: ImageView
    private lateinit var userBlurImage: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCallType: TextView
    private lateinit var btnAnswer: FloatingActionButton
    private lateinit var btnReject: FloatingActionButton
    private lateinit var btnHangup: FloatingActionButton
    private lateinit var actionLayout: LinearLayout
    private lateinit var btnSpeaker: ImageButton
    private lateinit var btnMic: ImageButton
    private lateinit var btnVideo: ImageButton
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var btnFlipCamera: ImageButton
    private lateinit var bottomHolder: ImageView
    /**
     * Holds the local camera preview; onDrag lets the user move it around inside the screen.
     */
    lateinit var localViewGroup: FrameLayout

    /**
     * Preview size, captured once in setupLayoutListeners; stays 0 until the first pre-draw.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Root layout size, also captured on the first pre-draw and used as the drag bounds.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Read from the "call-direction" extra with -1 as the default; only the value 1 opens the
     * screen in in-call mode.
     */
    private var callDirection = 0
    private var callType: CallType = CallType.VOICE
    private var callUser: User? = null
    private var uid: String? = null
    private var phone: String? = null
    private var callId: String? = null
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; dispatchAction
     * does nothing while it is null.
     */
    private var serviceBinder: CallingService.Binder? = null
    private var localSurfaceView: SurfaceView? = null
    private var finishReceiver: BroadcastReceiver? = null
    /**
     * Filled by findCachedView with each non-null lookup so the remote grid is not searched for on
     * every event.
     */
    var viewCache = mutableMapOf<Int, View?>()
    private var callActionType = CallActionType.NONE
    /**
     * Agora uid mapped to that user's renderer surface and the last enabled flag from
     * updateRemoteVideo; addRemoteUser stores false at first.
     */
    private val remoteViews: MutableMap<Int, Pair<SurfaceView, Boolean>> = HashMap()
    private val groupRepository = GroupRepository()

    /**
     * An active button gets the highlight drawable; an inactive one loses its background
     * altogether.
     */
    private fun setButtonActive(view: View, isActive: Boolean) {
        view.background = if (isActive) ContextCompat.getDrawable(this, R.drawable.active_icon_bg) else null
    }

    /**
     * Drops the local preview and swaps the flip-camera button for the speaker button.
     */
    private fun switchToVoiceLayout() {
        setButtonActive(btnVideo, false)
        clearLocalView()
        btnFlipCamera.visibility = View.GONE
        btnSpeaker.visibility = View.VISIBLE
    }

    private fun clearLocalView() {
        localViewGroup.removeAllViews()
        localViewGroup.visibility = View.GONE
    }

    /**
     * With isPreview true, streamType goes in as the third VideoCanvas argument, which Agora uses
     * as the user id (0 for the local stream), and the preview is started; with false only the
     * preview is stopped and the surface is ignored. If MyApp has no engine, every call here does
     * nothing.
     */
    private fun setupPreview(isPreview: Boolean, surfaceView: SurfaceView?, streamType: Int) {
        if (isPreview) {
            getRtcEngine()?.setupLocalVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, streamType))
            getRtcEngine()?.enableLocalVideo(true)
            getRtcEngine()?.startPreview()
        } else {
            getRtcEngine()?.stopPreview()
        }
    }

    /**
     * The grid is hidden only once the last remote user has left the map, so with two users the
     * first removal keeps the grid visible.
     */
    private fun removeRemoteUser(uid : Int) {
        remoteViews.remove(uid)
        val gridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
        gridLayout!!.removeRemoteView(uid)
        if (remoteViews.isEmpty()) {
            val gridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
            gridLayout!!.visibility = View.GONE
        }
    }

    /**
     * A uid already in the map is ignored, so a repeated AddRemote event doesn't create a second
     * renderer for the same user.
     */
    private fun addRemoteUser(uid: Int) {
        if (remoteViews.containsKey(uid)) {
            return
        }

        // Create SurfaceView for remote user
    val surfaceView = RtcEngine.CreateRendererView(applicationContext)
    // Both z-order flags put the remote surface above the rest of the window so other views don't
    // cover the video.
    surfaceView.setZOrderOnTop(true)
    surfaceView.setZOrderMediaOverlay(true)

// Setup remote video with VideoCanvas
    getRtcEngine()?.setupRemoteVideo(VideoCanvas(surfaceView, 4, uid))

        // Passes the new surface to the service so it holds the same renderer this screen shows.
        dispatchAction(CallAction.RemoteView(uid, surfaceView))

// Store in map
        remoteViews[uid] = Pair(surfaceView, false)
        addRemoteVideo(uid, surfaceView)

// Make video layout visible
        val gridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
        gridLayout!!.visibility = View.VISIBLE
    }

    /**
     * The local surface is re-added only when it has no parent, because Android's addView throws
     * for a view that is already attached somewhere.
     */
    private fun switchToVideoLayout() {
        setButtonActive(btnVideo, true)
        localViewGroup.visibility = View.VISIBLE
        localSurfaceView?.let { view ->
            if (view.parent == null) {
                localViewGroup.addView(localSurfaceView)
            }
        }
        btnSpeaker.visibility = View.GONE
        btnFlipCamera.visibility = View.VISIBLE

    }

    /**
     * Makes a new renderer on each call and points localSurfaceView at it, then attaches it only
     * if nothing else holds it yet.
     */
    private fun showLocalVideo() {
        val newSurfaceView = RtcEngine.CreateRendererView(baseContext)
        localSurfaceView = newSurfaceView

        setupPreview(isPreview = true, newSurfaceView, 0)

        if (newSurfaceView.parent == null) {
            newSurfaceView.setZOrderMediaOverlay(true)
            newSurfaceView.setZOrderOnTop(true)
            localViewGroup.addView(newSurfaceView)
        }

        setButtonActive(btnVideo, true)
        localViewGroup.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE
        btnVideo.visibility = View.VISIBLE
        btnSpeaker.visibility = View.GONE
    }

    /**
     * The engine belongs to MyApp, so it outlives this activity and can be null.
     */
    private fun getRtcEngine(): RtcEngine? = this.getMyApp().rtcEngine


    /**
     * Shows the video controls as soon as any remote surface arrives, whatever the call type.
     */
    private fun addRemoteVideo(uid: Int, surfaceView: SurfaceView) {
        val customGridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
        customGridLayout?.addRemoteView(uid, surfaceView)
        btnVideo.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE
    }

    /**
     * Maps the service's connection state to the status line; INITIATING also switches to the
     * in-call buttons, and CONNECTED reads as "waiting for answer". Any state not listed here
     * shows the literal text "Connected".
     */
    private fun updateCallStatus(state: ConnectionState) {
        val status = when (state) {
            ConnectionState.INITIATING -> {
                setInCallMode(true)
                getString(R.string.initiating)
            }
            ConnectionState.CONNECTING -> {
                getString(R.string.connecting)
            }
            ConnectionState.CONNECTED -> {
                getString(R.string.waiting_for_answer)
            }
            ConnectionState.FAILED -> {
                getString(R.string.failed)
            }
            ConnectionState.RECONNECTING -> {
                getString(R.string.reconnecting)
            }
            ConnectionState.ANSWERED -> {
                getString(R.string.answered)
            }
            else -> "Connected"
        }

        tvStatus.text = status
    }

    private fun getMyApp() = application as MyApp

    /**
     * startService keeps the service running after this screen unbinds. Binding on the application
     * context pairs with the unbindServiceSafely call on that same context in onDestroy.
     */
    private fun startCallService() {
        val serviceIntent = Intent(this, CallingService::class.java)
        startService(serviceIntent)
        this.applicationContext
            .bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
    }

    // Measures the screen and the local preview, used to keep the preview inside the screen while dragging
    private fun setupLayoutListeners() {
        // doOnPreDraw fires once before the next draw, so these sizes come from the first layout
        // pass and are not refreshed later.
        this.constraintLayout.doOnPreDraw {
            screenWidth = it.width
            screenHeight = it.height
        }
        this.localViewGroup.doOnPreDraw {
            viewWidth = it.width
            viewHeight = it.height
        }
    }

    /**
     * From API 27 the activity's own show-when-locked and turn-screen-on calls plus a keyguard
     * dismiss request are used; older versions get the equivalent window flags. Both branches keep
     * the screen on.
     */
    private fun showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= 27) {
            this.setShowWhenLocked(true)
            this.setTurnScreenOn(true)

            val keyguardManager =
                this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            this.window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    /**
     * The stream value from this state is what endCall and onDestroy pass to setupPreview; with no
     * state they pass 0.
     */
    private fun getCallState(): CallAudioState? = getMyApp().callState

    private fun dispatchAction(action: CallAction) {
        serviceBinder?.dispatch(action)
    }

    private fun deactivateSpeaker() {
        setButtonActive(btnSpeaker, false)
    }




    /**
     * A voice call hides the video controls. A video call turns the speaker highlight on and hides
     * the speaker button, because video calls always use the speaker.
     */
    private fun updateCallTypeUi() {
        val isVideo = isVideoCall()

        if (!isVideo) {
            btnVideo.visibility = View.GONE
            btnFlipCamera.visibility = View.GONE
            tvCallType.text =
                String.format(
                    getString(R.string.fireapp_voice_call),
                    getString(R.string.app_name)
                )
        } else {
            activateSpeaker()
            btnSpeaker.visibility = View.GONE
            tvCallType.text =
                String.format(
                    getString(R.string.fireapp_video_call),
                    getString(R.string.app_name)
                )
            setButtonActive(btnVideo, true)

        }
    }

    private fun activateSpeaker() {
        setButtonActive(btnSpeaker, true)
    }

    /**
     * Unlike updateCallTypeUi, this only changes visibility; in video mode it also shows the
     * status line and hides the blurred background photo.
     */
    private fun updateButtonsLayout() {
        val isVideo = isVideoCall()

        if (isVideo) {
            btnSpeaker.visibility = View.GONE
            btnFlipCamera.visibility = View.VISIBLE
            btnVideo.visibility = View.VISIBLE

            tvStatus.visibility = View.VISIBLE

            userBlurImage.visibility = View.GONE

        } else {
            btnSpeaker.visibility = View.VISIBLE
            btnFlipCamera.visibility = View.GONE
            btnVideo.visibility = View.GONE

        }
    }

    /**
     * Moves volume keys back to the system stream before the preview is stopped and the screen
     * closes.
     */
    private fun endCall() {
        volumeControlStream = AudioManager.STREAM_SYSTEM
        setupPreview(false, null, getCallState()?.stream ?: 0)
        closeActivity()
    }

    /**
     * VIDEO, CONFERENCE_VIDEO and CONFERENCE_VOICE each have their own title; every other type
     * falls back to the voice-call title.
     */
    private fun getCallTitle(): String =
            when (callType) {
                CallType.VIDEO ->
                    String.format(
                        getString(R.string.fireapp_video_call),
                        getString(R.string.app_name)
                    )


                CallType.CONFERENCE_VIDEO -> String.format(
                    getString(R.string.fireapp_conference_video_call),
                    getString(R.string.app_name)
                )

                CallType.CONFERENCE_VOICE -> String.format(
                    getString(R.string.fireapp_conference_voice_call),
                    getString(R.string.app_name)
                )
                else ->
                    String.format(
                        getString(R.string.fireapp_voice_call),
                        getString(R.string.app_name)
                    )
            }

    /**
     * At press time, touchOffset holds how far the view's corner is from the finger, so the view
     * keeps that gap while it moves.
     */
    private var touchOffsetX = 0F
    private var touchOffsetY = 0F
    private var lastViewX = 0F
    private var lastViewY = 0F

    /**
     * Example: screen 1080x1920 and preview 300x400 give limits x ≤ 780 and y ≤ 1520. If the view
     * is at (700,100) and is pressed at raw (900,200), the offset is (-200,-100). A move to raw
     * (1100,500) gives newX 900, which is past 780, and newY 400, which is in range, so only y
     * moves. Returning true takes the whole gesture, so the MOVE and UP events keep arriving.
     */
    private fun onDrag(event: MotionEvent, view: View): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchOffsetX = view.x - event.rawX
                touchOffsetY = view.y - event.rawY
            }
            MotionEvent.ACTION_UP -> {
                lastViewX = view.x
                lastViewY = view.y
            }
            MotionEvent.ACTION_MOVE -> {
                var newX = event.rawX + touchOffsetX
                var newY = event.rawY + touchOffsetY

                // Only move along the axes that stay inside the screen
                if (newX < 0 || newX > screenWidth - viewWidth) {
                    if (newY >= 0 && newY < screenHeight - viewHeight) {
                        view.animate().y(newY).setDuration(0).start()
                    }
                } else if (newY < 0 || newY > screenHeight - viewHeight) {
                    if (newX >= 0 && newX <= screenWidth - viewWidth) {
                        view.animate().x(newX).setDuration(0).start()
                    }
                } else {
                    // Both axes are in range here. A zero duration makes the animation a direct
                    // jump under the finger.
                    view.animate().x(newX).y(newY).setDuration(0).start()
                }
            }
        }
        return true
    }

    // inCall hides the answer/reject buttons and shows the hangup button with the action layout
    @SuppressLint("RestrictedApi")
    private fun setInCallMode(inCall: Boolean) {
        if (inCall) {
            btnReject.visibility = View.GONE
            btnAnswer.visibility = View.GONE

            btnHangup.visibility = View.VISIBLE
            actionLayout.visibility = View.VISIBLE



        } else {
            // Leaving in-call mode does not hide actionLayout; it keeps whatever visibility it
            // already had.
            btnReject.visibility = View.VISIBLE
            btnAnswer.visibility = View.VISIBLE
            btnHangup.visibility = View.GONE
        }
    }

    /**
     * Has to run after setContentView, because every lateinit view is looked up in that layout.
     */
    private fun bindViews() {
        imgUser = findViewById(R.id.img_user)
        userBlurImage = findViewById(R.id.imageView4)
        tvUsername = findViewById(R.id.tv_username)
        tvStatus = findViewById(R.id.tv_status)
        btnHangup = findViewById(R.id.btn_hangup_in_call)
        actionLayout = findViewById(R.id.action_lay)
        btnSpeaker = findViewById(R.id.btn_speaker)
        btnMic = findViewById(R.id.btn_mic)
        btnVideo = findViewById(R.id.btn_video)
        btnAnswer = findViewById(R.id.btn_answer)
        btnReject = findViewById(R.id.btn_reject)
        constraintLayout = findViewById(R.id.constraint)
        tvCallType = findViewById(R.id.tv_call_type)
        btnFlipCamera = findViewById(R.id.btn_flip_camera)
        bottomHolder = findViewById(R.id.bottom_holder)
        localViewGroup = findViewById(R.id.local_view)
    }

    private fun isVideoCall() = callType == CallType.VIDEO || callType == CallType.CONFERENCE_VIDEO

    /**
     * An unknown uid is ignored. Disabling removes the surface from the grid but keeps the map
     * entry, so re-enabling can put the same stored surface back.
     */
    private fun updateRemoteVideo(uid: Int, enabled: Boolean) {
        remoteViews[uid]?.let { pair ->
            remoteViews[uid] = pair.copy(second = enabled)

            if (!enabled) {
                val customGridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
                customGridLayout?.removeRemoteView(uid)
            } else {
                val customGridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
                customGridLayout?.addRemoteView(uid, pair.first)
            }
        }
    }

    /**
     * Misses are not cached, so an id that is not found yet is looked up again next time.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Lock-screen flags are set before the layout is inflated, and views are bound before anything
     * touches them. The bind callback runs on the main thread only after onCreate returns, so
     * onServiceConnected always sees the extras read below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.showOverLockScreen()

        setContentView(R.layout.activity_phone_call)
        bindViews()
        startCallService()

        this.uid = this.intent.getStringExtra("uid")
        this.phone = this.intent.getStringExtra("phone")
        // A missing "call-type" extra falls back to VOICE.
        this.callType =
            CallType.fromCode(this.intent.getIntExtra("call-type", CallType.VOICE.code()))

        this.callDirection = this.intent.getIntExtra("call-direction", -1)

        this.callId = this.intent.getStringExtra("call-id")

        // Decides which first action onServiceConnected sends: outgoing, incoming, resume or
        // hangup.
        this.callActionType =
            this.intent.getIntExtra("call-action-type", CallActionType.NONE)


        tvCallType.text = getCallTitle()



        // A user found locally fills the name and photo at once; otherwise the phone number is
        // shown until the network lookup below finishes.
        val callUserLocal = DatabaseHelper.getInstance().getUser(this.uid)
        this.callUser = callUserLocal

        if (callUserLocal != null) {
            this.tvUsername.text = callUserLocal.properUserName
            this.tvStatus.setText(R.string.connecting)

            // The locally stored photo takes priority over the thumbnail URL.
            val imageUrl = callUserLocal.userLocalPhoto ?: callUserLocal.thumbImg

            Glide.with(this@CallingActivity).load(imageUrl).into(imgUser)


            Glide.with(this@CallingActivity).load(imageUrl).into(userBlurImage)

        } else {
            this.phone?.let {
                tvUsername.text = it
            }

            // Conference calls treat uid as a group id and fetch the group; other calls fetch a
            // user. On success the call log's user is updated and the name replaced. Errors go to
            // an empty handler, so the phone number stays on screen.
            uid?.let { uidNonNull ->
                val subscription =
                    if (this.callType.isConference())
                        groupRepository.fetchAndCreateGroup(
                            uidNonNull
                        )
                            .subscribe(
                                { group ->
                                    group?.let {
                                        DatabaseHelper.getInstance().updateCallLogUser(uidNonNull, this.callId)
                                        tvUsername.text = it.properUserName
                                    }
                                },
                                {})
                    else
                        UserRepository.fetchUserByUid(uidNonNull)
                            .subscribe(
                                { user ->
                                    user?.let {
                                        DatabaseHelper.getInstance().updateCallLogUser(uidNonNull, this.callId)
                                        tvUsername.text = it.properUserName
                                    }
                                },
                                {})
                // Added to the activity's disposables together with the photo download below.
                subscription.addTo(disposables)
            }
        }

        // With callDirection 1 the hangup controls show right away; any other value, including the
        // default -1, shows answer and reject.
        setInCallMode(this.callDirection == 1)


        // The buttons only send actions; the changes on screen come back later as CallViewState
        // events.
        btnAnswer.setOnClickListener { dispatchAction(CallAction.Answer) }
        btnReject.setOnClickListener { dispatchAction(CallAction.Reject) }
        btnHangup.setOnClickListener { dispatchAction(CallAction.Hangup) }
        btnSpeaker.setOnClickListener { dispatchAction(CallAction.Speaker) }
        btnMic.setOnClickListener { dispatchAction(CallAction.Mic) }
        btnFlipCamera.setOnClickListener { dispatchAction(CallAction.FlipCamera) }
        btnVideo.setOnClickListener { dispatchAction(CallAction.Video) }
        // Tapping the background hides the controls only on a video call that Agora reports as
        // connected; any tap while they are hidden shows them again. On a voice call a tap with
        // the controls visible changes nothing.
        constraintLayout.setOnClickListener {
            if (getRtcEngine()?.connectionState == Constants.CONNECTION_STATE_CONNECTED &&
                isVideoCall() &&
                    bottomHolder.visibility == View.VISIBLE) {
                listOf(bottomHolder, actionLayout, btnHangup).forEach { it.visibility = View.GONE }
            } else if (bottomHolder.visibility != View.VISIBLE) {
                listOf(bottomHolder, actionLayout, btnHangup).forEach { it.visibility = View.VISIBLE }
            }
        }

        // Replaces the main photo only when the download returns a contact with a photo; the
        // blurred background keeps the earlier image.
        callUser?.let { user ->


            UserRepository.checkAndDownloadUserPhoto(user)
                .subscribe(
                    { contact ->
                        if (contact != null && contact.photo != null) {
                            Glide.with(this@CallingActivity).load(contact.photo).into(imgUser)
                        }
                    },
                    {})
                .addTo(disposables)
        }

        localViewGroup.visibility = if (!this.isVideoCall()) View.GONE else View.VISIBLE


        this.updateButtonsLayout()
        this.setupLayoutListeners()


        // Lets the local preview be dragged, limited by the sizes taken in setupLayoutListeners.
        localViewGroup.setOnTouchListener { view, event -> onDrag(event, view) }

        // The service can close this screen with a local "finish_calling_activity" broadcast,
        // which goes through the same endCall path as the EndCall state.
        this@CallingActivity.finishReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    endCall()
                }
            }


        LocalBroadcastManager.getInstance(this@CallingActivity)
            .registerReceiver(
                this@CallingActivity.finishReceiver!!,
                IntentFilter("finish_calling_activity")
            )
    }

    /**
     * Stops the preview, unbinds and unregisters the finish receiver before the base class cleans
     * up.
     */
    override fun onDestroy() {
        this.setupPreview(false, null, getCallState()?.stream ?: 0)
        this.applicationContext.unbindServiceSafely(this)

        this.finishReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }


        super.onDestroy()
    }

    override fun isAppLockEnabled(): Boolean {
        return false
    }

    /**
     * Volume keys are reported to the service, and returning false leaves them unhandled, so the
     * system still changes the volume.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            dispatchAction(CallAction.VolumeKey)
            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only HANGUP and INCOMING are handled here; any other value, or missing extras, does nothing,
     * and the stored callActionType stays unchanged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { intentNonNull ->
            val callActionType = intentNonNull.extras?.getInt("call-action-type")
            when (callActionType) {
                CallActionType.HANGUP -> {
                    dispatchAction(CallAction.Hangup)
                }
                CallActionType.INCOMING -> {
                    val callLog = DatabaseHelper.getInstance().getCallLog(this.callId)
                    if (callLog != null) {
                        dispatchAction(CallAction.Connect(callLog, true))
                    }
                }
            }
        }
    }

    /**
     * Checks the class name so that only CallingService's binder is kept. OUTGOING builds a new
     * CallLog with a random call id that is not copied into this.callId. INCOMING sends the stored
     * log, or nothing if none is found. Both resume types send Resume.
     */
    override fun onServiceConnected(classname: ComponentName, service: IBinder) {
        if (CallingService::class.java.name == classname.className) {
            this.serviceBinder = service as CallingService.Binder?

            val action = when (this.callActionType) {
                CallActionType.OUTGOING -> {
                    val callId = UUID.randomUUID().toString()
                    CallAction.Connect(
                        CallLog(
                            UserRepository.getCurrentUid(),
                            callUser,
                            1,
                            System.currentTimeMillis(),
                            phone ?: "",
                            isVideo = isVideoCall(),
                            callType = callType.code(),
                            callId = callId
                        ),
                        false
                    )
                }

                CallActionType.INCOMING -> {
                    val callLog = DatabaseHelper.getInstance().getCallLog(this.callId)
                    callLog?.let { CallAction.Connect(it, true) }
                }

                CallActionType.RESUME_ALT -> {
                    CallAction.Resume
                }

                CallActionType.RESUME -> {
                    CallAction.Resume
                }

                CallActionType.HANGUP -> {
                    CallAction.Hangup
                }

                else -> null
            }
            action?.let { dispatchAction(it) }
        }
    }

    /**
     * Clears the binder so later dispatches are dropped instead of going to a dead service.
     */
    override fun onServiceDisconnected(classname: ComponentName) {
        if (CallingService::class.java.name == classname.className) {
            this.serviceBinder = null
        }
    }

    /**
     * Registers with EventBus before sending Start so that states sent back in reply are caught.
     * On the first launch the bind is usually not finished yet, so that Start is dropped.
     */
    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
        dispatchAction(CallAction.Start)
    }

    /**
     * Sends Stop while the binder is still connected, then stops listening for states.
     */
    override fun onStop() {
        super.onStop()

        dispatchAction(CallAction.Stop)

        EventBus.getDefault().unregister(this)
    }



    /**
     * Tells the service each time the window gains or loses focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        dispatchAction(CallAction.WindowFocus(hasFocus))
    }

    /**
     * Runs on the main thread, so every branch can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateState(callingViewState: CallViewState) {
        when (callingViewState) {
            is CallViewState.SpeakerOn -> activateSpeaker()
            is CallViewState.SpeakerOff ->  deactivateSpeaker()
            is CallViewState.MicState -> setButtonActive(btnMic, callingViewState.enabled)
            is CallViewState.LocalVideo -> showLocalVideo()
            is CallViewState.VoiceLayout -> switchToVoiceLayout()
            is CallViewState.VideoLayout -> switchToVideoLayout()
            is CallViewState.Connection -> updateCallStatus(callingViewState.connectionState)
            is CallViewState.AddRemote -> addRemoteUser(callingViewState.uid)
            is CallViewState.RemoteSurface -> addRemoteVideo(
                callingViewState.uid,
                callingViewState.view
            )
            is CallViewState.RemoteVideo -> {
                updateRemoteVideo(callingViewState.uid, callingViewState.enabled)
            }
            is CallViewState.EndCall ->  endCall()


            is CallViewState.Calling ->  {
                // Outgoing calls send volume keys to the call stream; endCall switches back to the
                // system stream.
                this.volumeControlStream = AudioManager.STREAM_VOICE_CALL
                this.setInCallMode(true)
                this.updateButtonsLayout()
            }


            is CallViewState.Connected -> {
                // Connected also re-runs updateCallTypeUi for video calls, so the speaker
                // highlight and video title are applied again.
                this.volumeControlStream = AudioManager.STREAM_VOICE_CALL
                this.setInCallMode(true)
                if (this.isVideoCall()) {
                    this.updateCallTypeUi()
                }
                this.updateButtonsLayout()
            }



            is CallViewState.HideRemote -> {
                // Hides the grid but keeps remoteViews and the grid's children, so a later
                // AddRemote or RemoteVideo can show it again.
                val gridLayout = findCachedView(R.id.remote_view) as CallingGridLayout?
                gridLayout?.visibility = View.GONE
            }
            is CallViewState.ShowAnswer -> setInCallMode(true)

            is CallViewState.RemoveRemote -> removeRemoteUser(callingViewState.uid)
            is CallViewState.StatusText -> {
                // The service sends the status code as a non-Int number, and it is turned into an
                // Int before CallStatusMapper formats it.
                tvStatus.text = CallStatusMapper.format(callingViewState.code.toInt())
            }
            else -> {}
        }
    }
}
