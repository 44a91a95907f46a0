/*
 * The base for call screen tests. On first use in a test, open builds one CallingService, routes
 * bindService for its component to that service's binder, and subscribes the test to EventBus so
 * every posted CallViewState is recorded in events. Each open then builds a CallingActivity from
 * the extras and runs the main looper, so queued events reach the screen before any assertion. The
 * helpers reach the database and engine through the application.
 */
package com.devlomi.fireapp

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.activities.calling.events.CallViewState
import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.CallLog
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.services.CallingService
import com.devlomi.fireapp.utils.DatabaseHelper
import com.devlomi.fireapp.utils.MyApp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Opens CallingActivity by Intent, bound to a real CallingService as the host would bind it. Robolectric
 * reuses its sandbox between tests, so the singletons that outlive a test are cleared after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CallScreenTest {
    val app get() = RuntimeEnvironment.getApplication() as MyApp
    val db get() = DatabaseHelper.getInstance()
    /**
     * Throws until the service has created the engine on a Connect.
     */
    val engine get() = app.rtcEngine!!
    /**
     * One instance is shared by every screen opened in the same test.
     */
    lateinit var service: CallingService
    /**
     * Every opened screen, unsubscribed from EventBus after the test.
     */
    private val screens = mutableListOf<CallingActivity>()
    val events = mutableListOf<CallViewState>()

    @Subscribe
    fun record(state: CallViewState) {
        events += state
    }

    fun open(vararg extras: Pair<String, Any?>): ActivityController<CallingActivity> {
        // Only the first open in a test sets up the service and the subscription.
        if (!::service.isInitialized) {
            // The phone is locked, as when a call comes in: Robolectric's keyguard calls back the null
            // callback of requestDismissKeyguard only when it is unlocked.
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
            service = Robolectric.setupService(CallingService::class.java)
            // Any bindService for this component now connects to this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, CallingService::class.java), service.onBind(Intent()))
            EventBus.getDefault().register(this)
        }
        val intent = Intent(app, CallingActivity::class.java).putExtras(bundleOf(*extras))
        // setup runs create, start, post-create, resume and visible; idle then runs the posts
        // queued on the main looper.
        return Robolectric.buildActivity(CallingActivity::class.java, intent).setup()
            .also { screens += it.get(); idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A stored incoming call, type 2, from "them", with no user unless one is given.
     */
    fun storeCall(callId: String, user: User?, isVideo: Boolean = false, callType: Int = 0) =
        CallLog("them", user, 2, 1L, "+255700", isVideo, callType, callId).also { db.saveCallLog(it) }

    fun CallingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun CallingActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @After
    fun clearSingletons() {
        (screens + this).forEach { EventBus.getDefault().unregister(it) }
        // These backend values outlive a test unless cleared.
        Backend.users.clear()
        Backend.groups.clear()
        Backend.currentUid = null
        // Glide keeps its own singleton between tests.
        Glide.tearDown()
    }
}
