package ru.renberio.masters.core.api

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.renberio.masters.AppTest
import ru.renberio.masters.core.model.ProfileService
import ru.renberio.masters.stub.StubBackend

/** ApiConfig's failover: the first origin is down, so a call switches to the next one and is resent; a later start returns to it. */
class FailoverTest : AppTest() {
    companion object {
        /** The primary: a free port, down until the test starts a second stub on it. */
        val port = java.net.ServerSocket(0).use { it.localPort }
        init { originsOf = { "http://127.0.0.1:$port,$it" } }
    }

    @Test fun downOriginFailsOverToTheNextAndIsRemembered() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        ApiConfig.init(ctx)
        assertEquals("http://127.0.0.1:$port", ApiConfig.backendOrigin)
        signIn("master@example.com", "master123")
        assertEquals(backend.origin, ApiConfig.backendOrigin)
        assertEquals(7, runBlocking { ProfileService.fetchProfile() }.id)
        assertEquals("${backend.origin}/media/x.jpg", ApiConfig.mediaUrl("/media/x.jpg"))

        // The next start keeps the remembered origin while the primary is still down.
        ApiConfig.init(ctx)
        runBlocking { ApiConfig.pickOnStart() }
        assertEquals(backend.origin, ApiConfig.backendOrigin)

        // Once the primary is up again, the app's start goes back to it.
        StubBackend().start(port)
        launch()
        waitFor { ApiConfig.backendOrigin == "http://127.0.0.1:$port" }
    }
}
