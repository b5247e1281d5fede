/*
 * Drives the duty toggle on Home and checks three things that change asynchronously: the shift
 * record for master 7 in backend.db, whether ShiftTracker is running, and the intents started for
 * ShiftLocationService. Each wait combines the UI label, the tracker state and the pings, because
 * none of these updates at the same moment as a click. A denied location permission is answered
 * through the activity's permission callback, and the test then checks that the shift stays
 * closed. The second test calls ShiftTracker.start directly and counts pings before and after, so
 * any ping sent would change the count.
 */
package ru.renberio.masters.features.home

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.stub.list
import ru.renberio.masters.stub.obj

/** The shift: the duty toggle on Home opens and closes it on the stub, the watcher runs the tracker and the service. */
class ShiftTest : AppTest() {
    /**
     * A getter, so the application context is fetched on each read rather than when the test
     * instance is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Returns false rather than failing when nothing matches, which makes it fit as a waitFor
     * condition; substring = true lets a label match inside a longer text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads under backend.lock, which guards backend.db; it returns null when master 7 has no
     * shift record.
     */
    private fun shift() = synchronized(backend.lock) { backend.db.obj("shifts")["MASTER:7"]?.obj() }
    /**
     * Matches the clickable node next to either duty label, so the same finder works whether the
     * shift is open or closed.
     */
    private fun dutySwitch() = compose.onNode(hasClickAction() and hasAnySibling(hasText("Работу окончил") or hasText("Я работаю")))

    /**
     * Drains every recorded started-service intent until nextStartedService returns null, and
     * keeps the last one aimed at ShiftLocationService. Draining consumes them, so a later call
     * sees only intents started after this one, and it returns null if there are none.
     */
    private fun lastService(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .lastOrNull { it.component?.className == ShiftLocationService::class.java.name }

    /** Location granted, and the device knows where it is. */
    private fun located() {
        shadowOf(app).grantPermissions(*perms)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.9; longitude = 27.56; time = System.currentTimeMillis()
        })
    }

    @Test fun dutyToggleClosesAndOpensShiftAndWatcherFollows() {
        located()
        synchronized(backend.lock) { backend.db.list("offers").clear() }   // no dispatch offer over the tab
        signIn("master@example.com", "master123")
        val activity = launch().get()
        // The seeded open shift: the watcher starts the tracker (which pings) and the foreground service.
        waitFor { shows("Я работаю") && ShiftTracker.isRunning && shift()!!.list("pings").isNotEmpty() }
        // Builds the service from the newest intent and runs a start command with startId 1, so
        // the notification read next is the one posted for the seeded open shift.
        val service = Robolectric.buildService(ShiftLocationService::class.java, lastService()!!).create().startCommand(0, 1).get()
        assertEquals("Смена открыта", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        dutySwitch().performClick()
        waitFor { shows("Работу окончил") && !ShiftTracker.isRunning }
        assertEquals(false, shift()!!["open"])
        // Delivers the intent sent on closing to the same service instance, with startId 2; it
        // should leave the foreground and stop itself.
        service.onStartCommand(lastService()!!, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)

        // Without a location permission the shift is not opened.
        shadowOf(app).denyPermissions(*perms)
        dutySwitch().performClick()
        // Lets the permission request reach the activity before lastRequestedPermission is read.
        settle(500)
        val request = shadowOf(activity).lastRequestedPermission
        // Denies each requested permission, with an array sized from the request so the two arrays
        // match.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor { shows("Разрешите доступ к геолокации") }
        assertEquals(false, shift()!!["open"])

        located()
        dutySwitch().performClick()
        waitFor { shows("Я работаю") && ShiftTracker.isRunning && shift()!!.list("pings").isNotEmpty() }
        assertEquals(53.9, shift()!!.obj("open_location")["lat"])
        assertEquals(null, lastService()!!.action)
    }

    @Test fun trackerStopsOnRefusedTokenAndAfterClosingTime() {
        located()
        // Takes the count before both starts; shift()!! requires the seeded shift of master 7 to
        // exist.
        val pings = shift()!!.list("pings").size
        ShiftTracker.start(app, "lt-unknown")
        waitFor { !ShiftTracker.isRunning }                  // the stub answers 403: no such shift
        // The third argument is a closing time in the past.
        ShiftTracker.start(app, "lt-seed-master-7", "2000-01-01T00:00:00Z")
        waitFor { !ShiftTracker.isRunning }                  // past its closing time: no ping at all
        assertEquals(pings, shift()!!.list("pings").size)
    }
}
