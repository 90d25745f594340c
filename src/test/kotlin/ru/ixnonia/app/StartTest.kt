package ru.ixnonia.app

import android.content.Context
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsStoredServerWithBridge() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit().putString("api_server", "http://127.0.0.1:1/").apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals("http://127.0.0.1:1/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface(MainActivity.JS_INTERFACE) is IxnoniaBridge)
        val tm = app.getSystemService(TelecomManager::class.java)!!
        assertTrue(tm.getPhoneAccount(CallAccount.handle(app)) != null)
    }
}
