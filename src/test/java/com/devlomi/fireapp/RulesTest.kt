/*
 * Checks rules of the call screen helpers on the app context and db from CallScreenTest. It covers
 * how the grid holds remote views and how unknown codes, null ids, missing groups and unchanged
 * photos fall back.
 */
package com.devlomi.fireapp

import android.view.View
import android.widget.FrameLayout
import com.devlomi.fireapp.activities.calling.model.CallType
import com.devlomi.fireapp.backend.Backend
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.CallStatusMapper
import com.devlomi.fireapp.utils.v2.GroupRepository
import com.devlomi.fireapp.utils.v2.UserRepository
import com.devlomi.fireapp.views.CallingGridLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class RulesTest : CallScreenTest() {

    @Test
    fun gridKeepsOneViewPerUidInOneColumnThenTwo() {
        val grid = CallingGridLayout(app)
        // The view starts out in another parent, so the later assertSame shows the grid took it
        // over.
        val view = View(app).also { FrameLayout(app).addView(it) }
        grid.addRemoteView(1, view)
        // A second view for uid 1 keeps the first one in place and leaves one child.
        grid.addRemoteView(1, View(app))
        assertSame(grid, view.parent)
        assertEquals(1 to 1, grid.columnCount to grid.childCount)
        grid.addRemoteView(2, View(app))
        assertEquals(2 to 2, grid.columnCount to grid.childCount)
        grid.removeRemoteView(2)
        assertEquals(1 to 1, grid.columnCount to grid.childCount)
    }

    @Test
    fun unknownCodesAndIdsFallBack() {
        assertEquals(CallType.VOICE, CallType.fromCode(9))
        assertEquals("The other side went offline (7)", CallStatusMapper.format(7))
        assertNull(db.getCallLog(null))
        // No group is put under this id, so the fetch is expected to fail.
        GroupRepository().fetchAndCreateGroup("none").test().assertError(NoSuchElementException::class.java)
        db.saveUser(User("u5", photo = "same.png"))
        // The backend photo matches the saved one, so the check emits nothing and just completes.
        Backend.users["u5"] = User(photo = "same.png")
        UserRepository.checkAndDownloadUserPhoto(db.getUser("u5")!!).test().assertNoValues().assertComplete()
    }
}
