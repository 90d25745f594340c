package ru.ixnonia.app

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YandexAuthTest {
    /**
     * The token or error comes in the fragment after #, not in the query.
     */
    private fun redirect(fragment: String) = Intent(Intent.ACTION_VIEW, Uri.parse("ixnonia://yandex-auth#$fragment"))

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge

    @Test
    fun startOpensAuthorizePageAndRedirectTokenIsTakenOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bridge = bridgeOf(activity)
        bridge.startYandexAuth()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("oauth.yandex.ru", open.data!!.host)
        assertEquals("token", open.data!!.getQueryParameter("response_type"))
        // client_id comes from the yandex_client_id string resource.
        assertEquals(activity.getString(R.string.yandex_client_id), open.data!!.getQueryParameter("client_id"))
        assertEquals("ixnonia://yandex-auth", open.data!!.getQueryParameter("redirect_uri"))

        // The browser comes back to the running (singleTask) activity.
        controller.newIntent(redirect("access_token=AQAAtok&token_type=bearer&expires_in=31536000"))
        // Peeking leaves the result in place. The take that follows returns the same JSON, and
        // after it both take and peek give "".
        val result = JSONObject(bridge.peekYandexAuthResult())
        assertEquals("AQAAtok", result.getString("token"))
        // expires_in arrives as text and is read back as the long 31536000.
        assertEquals(31536000L, result.getLong("expiresIn"))
        assertEquals(result.toString(), JSONObject(bridge.takeYandexAuthResult()).toString())
        assertEquals("", bridge.takeYandexAuthResult())
        assertEquals("", bridge.peekYandexAuthResult())
    }

    @Test
    fun deniedRedirectStartingTheAppGivesTheError() {
        // The redirect is the launch intent here, so the activity reads it during setup.
        val controller = Robolectric.buildActivity(MainActivity::class.java, redirect("error=access_denied&state=")).setup()
        val result = JSONObject(bridgeOf(controller.get()).takeYandexAuthResult())
        // An error redirect gives ok false with the error value.
        assertEquals(false, result.getBoolean("ok"))
        assertEquals("access_denied", result.getString("error"))
        // Recreated (e.g. a theme change) with the same launch intent: the taken redirect stays taken.
        controller.recreate()
        // Once taken, the redirect is not offered again after recreation, even though the launch
        // intent still carries it.
        assertEquals("", bridgeOf(controller.get()).peekYandexAuthResult())
    }
}
