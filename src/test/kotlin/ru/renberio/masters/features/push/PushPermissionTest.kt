/*
 * Checks that after sign-in the first launched activity requests exactly one permission,
 * POST_NOTIFICATIONS. It then checks that a denial is stored by PushFeature as DENIED and that a
 * second launch asks nothing.
 */
package ru.renberio.masters.features.push

import android.Manifest
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest

/** The notification permission prompt after login (its own JVM: PushFeature keeps the first context it is given). */
class PushPermissionTest : AppTest() {
    @Test fun loginAsksForTheNotificationPermissionOnlyOnce() {
        signIn("master@example.com", "master123")
        val first = launch().get()
        settle()
        val asked = shadowOf(first).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeding the denial through onRequestPermissionsResult is what records DENIED; without it
        // the check on the second launch would not test the stored state.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(PushPermissionState.DENIED, PushFeature.permissionState(ApplicationProvider.getApplicationContext()))
        val second = launch().get()
        // A null lastRequestedPermission on the new activity's shadow means no prompt at all, not
        // just a different one.
        assertNull(shadowOf(second).lastRequestedPermission)
    }
}
