/*
 * Checks the launch path: the manifest's IxnoniaApp with Firebase set up, then MainActivity
 * loading the stored server URL with the bridge attached and a phone account registered. A
 * ChatServer is started on a free port only when no ixnonia.server property is given, and finally
 * stops it.
 */
package ru.ixnonia.app

import android.content.Context
import android.telecom.TelecomManager
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixnonia.stubs.ChatServer

/**
 * The start, as the launcher starts the app: IxnoniaApp from the manifest, then MainActivity.
 * Also the README's start command: with -Dixnonia.server=URL it starts against that server,
 * else against a chat server stand-in of its own; it prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsStoredServerWithBridge() {
        val own = if (System.getProperty("ixnonia.server") == null) ChatServer() else null
        val server = System.getProperty("ixnonia.server") ?: "http://127.0.0.1:${own!!.start(0, null)}"
        try {
            val app = RuntimeEnvironment.getApplication()
            assertTrue(app is IxnoniaApp)
            assertTrue(FirebaseApp.getApps(app).isNotEmpty())
            // This is written before the activity is built because the activity loads api_server
            // as it starts.
            app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit().putString("api_server", server).apply()

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = shadowOf(activity.webView)
            val bridge = web.getJavascriptInterface(MainActivity.JS_INTERFACE)
            // CallAccount.handle gives the handle the app registers with Telecom. A null account
            // here means nothing was registered under it.
            val account = app.getSystemService(TelecomManager::class.java)!!.getPhoneAccount(CallAccount.handle(app))
            println("IxnoniaApp started: ${app.javaClass.name}, Firebase apps ${FirebaseApp.getApps(app).map { it.name }}")
            println("WebView loaded: ${web.lastLoadedUrl}")
            println("JavaScript interface: window.${MainActivity.JS_INTERFACE} -> ${bridge?.javaClass?.name}")
            println("Phone account: ${account?.accountHandle?.id} (${account?.label}, capabilities ${account?.capabilities})")

            assertEquals(server.trimEnd('/') + "/", web.lastLoadedUrl)
            assertTrue(bridge is IxnoniaBridge)
            assertNotNull(account)
            // setup() runs create, start and resume, after which both flags must be true.
            assertTrue(AppState.processWarm && AppState.mainResumed)
        } finally {
            own?.stop()
        }
    }
}
