/*
 * Checks what CallingActivity shows from its Intent extras and the stored data. It covers name,
 * status, title and buttons for each call type and direction, names fetched from the backend for
 * users and groups, a changed photo, dragging the local preview, and the window flags for the lock
 * screen.
 */
package com.devlomi.fireapp

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.devlomi.fireapp.activities.calling.model.CallType
import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.User
import com.supfrica.Appsfrica.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class CallingActivityTest : CallScreenTest() {

    @Test
    fun storedUserShowsNameStatusTitleAndButtons() {
        db.saveUser(User("u1", "Amina", "+254711"))
        val titles = listOf("voice call", "video call", "conference voice call", "conference video call")
        // Odd i passes direction 1 and expects the in-call hang-up; even i passes 0 and expects
        // answer and reject. For example, i 1 is VIDEO, outgoing.
        CallType.values().forEachIndexed { i, type ->
            val screen = open("uid" to "u1", "call-type" to type.code(), "call-direction" to i % 2).get()
            assertEquals("Amina", screen.text(R.id.tv_username))
            assertEquals("Connecting", screen.text(R.id.tv_status))
            // titles follow CallType's declaration order.
            assertEquals("Appsfrica " + titles[i], screen.text(R.id.tv_call_type))
            assertEquals(i % 2 == 1, screen.shows(R.id.btn_hangup_in_call))
            assertEquals(i % 2 == 0, screen.shows(R.id.btn_answer) && screen.shows(R.id.btn_reject))
        }
    }

    @Test
    fun unknownUidShowsPhoneUntilBackendNamesUserOrGroup() {
        // Neither id is stored, so the screen has to fetch it; the group id is found only in
        // groups.
        Backend.users["u2"] = User(userName = "Baraka", phone = "+255700")
        Backend.groups["g1"] = User(userName = "Family")
        for ((uid, type, name) in listOf(Triple("u2", CallType.VOICE, "Baraka"), Triple("g1", CallType.CONFERENCE_VIDEO, "Family"))) {
            // Stored without a user, so the test can check that the screen links the fetched id to
            // the call.
            storeCall("call-$uid", null)
            val screen = open("uid" to uid, "phone" to "+255700", "call-type" to type.code(), "call-id" to "call-$uid").get()
            assertEquals(name, screen.text(R.id.tv_username))
            assertEquals(name, db.getUser(uid)?.userName)
            assertEquals(uid, db.getCallLog("call-$uid")?.user?.uid)
        }
        // An id known nowhere leaves the phone extra as the name.
        assertEquals("+255999", open("uid" to "nobody", "phone" to "+255999").get().text(R.id.tv_username))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun changedPhotoIsStoredAndShown() {
        val photo = File(app.cacheDir, "new.png")
        // A real 8x8 PNG that the image loader can decode.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        db.saveUser(User("u3", "Chidi", photo = "old.png"))
        Backend.users["u3"] = User(userName = "Chidi", photo = photo.path)
        val image = open("uid" to "u3").get().findViewById<ImageView>(R.id.img_user)
        assertEquals(photo.path, db.getUser("u3")?.photo)
        // The image loads asynchronously, so this polls up to 100 times, 50 ms apart, running the
        // looper each time.
        for (i in 1..100) {
            idle()
            if (image.drawable != null) break
            Thread.sleep(50)
        }
        assertNotNull(image.drawable)
    }

    @Test
    fun draggedPreviewMovesAlongEachAxisThatStaysInside() {
        val preview = open("call-type" to CallType.VIDEO.code()).get().findViewById<View>(R.id.local_view)
        val height = (preview.parent as View).height
        // The starting position, compared after each drag.
        val (x, y) = preview.x to preview.y
        fun dragTo(toX: Float, toY: Float) {
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.x, preview.y, 0))
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0))
            idle()
        }
        // Moving above the top keeps y, while x still moves 50 to the left.
        dragTo(x - 50, -100f)
        assertEquals(x - 50 to y, preview.x to preview.y)
        // Moving below the bottom keeps y, while x moves to 100 left of the start.
        dragTo(x - 100, height + 100f)
        assertEquals(x - 100 to y, preview.x to preview.y)
    }

    @Test
    fun showsOverLockScreenAndTurnsScreenOn() {
        val screen = open().get()
        // Checks both lock screen flags on the activity and keep-screen-on on the window.
        assertTrue(shadowOf(screen).showWhenLocked && shadowOf(screen).turnScreenOn)
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
