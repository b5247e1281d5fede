/*
 * Signs in as a manager, waits for a WebView to appear in the activity's view tree, and then calls
 * its WebViewClient by hand through Robolectric's WebView shadow. The first test checks the
 * JavaScript injected when a page finishes and the single reload after the site answers "set". It
 * also checks the periodic check that logs out once the site's ops_access entry reads "0". The
 * second test checks which URLs shouldOverrideUrlLoading keeps in the WebView and that an outside
 * one starts an ACTION_VIEW activity.
 */
package ru.renberio.masters.features.staff

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.api.Session
import ru.renberio.masters.core.api.TokenStore

/** The staff cabinet's WebView: the session handed to the site, its loss, and which links stay inside. */
class StaffWebTest : AppTest() {
    /**
     * Depth-first search of the view tree that returns the first WebView or null, so callers wait
     * until it is non-null.
     */
    private fun webViewIn(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webViewIn(v.getChildAt(it)) }
        else -> null
    }

    private fun staffWebView(): WebView {
        signIn("manager@example.com", "manager123")
        val activity = launch().get()
        waitFor { webViewIn(activity.window.decorView) != null }
        return webViewIn(activity.window.decorView)!!
    }

    @Test fun sessionIsHandedToSiteAndItsLossLogsOut() {
        val web = staffWebView()
        val shadow = shadowOf(web)
        shadow.webViewClient.onPageFinished(web, "https://admin-panel.example/")
        val js = shadow.lastEvaluatedJavascript
        // The injected script must carry the current TokenStore.access and store it in
        // localStorage under ops_access.
        assertTrue(js.contains("var a=\"${TokenStore.access}\";") && js.contains("localStorage.setItem('ops_access',a)"))
        // The role appears with escaped quotes, so the user data is embedded as a quoted string
        // inside the script.
        assertTrue(js.contains("\\\"role\\\":\\\"MANAGER\\\""))
        // The site had no session yet: it is reloaded once to start with it.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"set\"")
        assertEquals(1, shadow.reloadInvocations)
        // A second page finish after the reload must not trigger another one; the count stays at
        // 1.
        shadow.webViewClient.onPageFinished(web, "https://admin-panel.example/")
        assertEquals(1, shadow.reloadInvocations)

        // The poll finds the site's token still there, then gone.
        settle(4500)
        assertTrue(shadow.lastEvaluatedJavascript.contains("getItem('ops_access')"))
        // The answer "1" keeps the session; "0" on a later check logs out, and the Войти login
        // screen returns.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        assertTrue(Session.state.value is Session.State.LoggedIn)
        settle(2600)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        assertTrue(Session.state.value is Session.State.LoggedOut)
        waitFor { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun onlyCabinetLinksStayInside() {
        val web = staffWebView()
        val client = shadowOf(web).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Only https on the cabinet host stays inside (false); the same host over http and any
        // other host are overridden (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://admin-panel.example/orders")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://admin-panel.example/orders")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/route")))
        // The last override hands the URL to an outside app; nextStartedActivity reads that
        // started Intent from the activity's shadow.
        val started = shadowOf(web.context as android.app.Activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
    }
}
