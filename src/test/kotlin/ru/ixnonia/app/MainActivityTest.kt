/*
 * Robolectric tests drive MainActivity through the IxnoniaBridge object registered on its WebView,
 * the same way the page calls it. JUnit makes a new instance per test, so the field initializers
 * build, start and resume a fresh activity each time, and in doing so show the permissions dialog
 * that the first test reads. Each test calls one bridge method and checks the platform side
 * effect: stored session values, broadcasts, MediaStore inserts, started intents, window flags,
 * orientation, audio volume or the loaded URL. The ChatServer is stopped after every test, and
 * only the gallery test starts it.
 */
package ru.ixnonia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ixnonia.stubs.ChatServer

/** MainActivity's jobs, through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs create, start and resume, so every test begins with a resumed activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge
    private val server = ChatServer()

    @After
    fun stop() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun permissionsDialogDismissedWithBackAsksAgainAtNextStart() {
        // The dialog comes from the activity built in the fields; dismissing it with Back must not
        // count as an answer.
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        first.onBackPressed()
        idle()
        assertFalse(first.isShowing)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(first, again)
        // Accepting the dialog shown at the next start leads to a permission request that includes
        // RECORD_AUDIO.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(next).lastRequestedPermission?.requestedPermissions.orEmpty().contains(Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun lockScreenFlagsAreClearedWhenStoppedAfterTheCall() {
        // During a call brought to the front, the activity still shows over the lock screen after
        // it stops.
        bridge.setCallAudio("0", "1")
        bridge.bringToFront()
        idle()
        controller.pause().stop()
        assertTrue(shadowOf(activity).showWhenLocked)
        bridge.resetAudio()
        idle()
        // After resetAudio ends the call, the next stop clears both the show-when-locked and
        // turn-screen-on flags.
        controller.restart().resume().pause().stop()
        assertFalse(shadowOf(activity).showWhenLocked)
        assertFalse(shadowOf(activity).turnScreenOn)
    }

    @Test
    fun fcmStatusShowsWhyNoTokenCameAtStart() {
        // The err field is filled in asynchronously after start, so the test polls for up to 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (JSONObject(bridge.getFcmStatus()).getString("err").isEmpty() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(JSONObject(bridge.getFcmStatus()).getString("err").isNotEmpty())
    }

    @Test
    fun sessionAndAccountsAreKeptForThePage() {
        // The token and server are trimmed and the server loses its trailing slash.
        bridge.setAuthSession("  tok-1  ", " http://127.0.0.1:9/ ")
        assertEquals("tok-1", bridge.getAuthToken())
        assertEquals("http://127.0.0.1:9", bridge.getAuthServer())
        // A blank token is stored as empty, while an empty server leaves the earlier server in
        // place.
        bridge.setAuthSession(" ", "")
        assertEquals("", bridge.getAuthToken())
        assertEquals("http://127.0.0.1:9", bridge.getAuthServer())
        // The accounts JSON is stored and returned as given, and an empty string clears it to
        // empty.
        bridge.setAccountsJson("""[{"id":7,"name":"Anna"}]""")
        assertEquals("""[{"id":7,"name":"Anna"}]""", bridge.getAccountsJson())
        bridge.setAccountsJson("")
        assertEquals("", bridge.getAccountsJson())
    }

    @Test
    fun setBadgeBroadcastsTheCount() {
        bridge.setBadge("5")
        idle()
        // Every extra value of every broadcast is gathered, so the test does not depend on the
        // badge broadcast's action or key; it passes if any value is the Int 5.
        val counts = shadowOf(app).broadcastIntents.mapNotNull { it.extras?.keySet()?.map { k -> it.extras!!.get(k) } }.flatten()
        assertTrue(counts.contains(5))
    }

    @Test
    fun saveToGalleryWritesAMediaStoreRow() {
        val dir = Files.createTempDirectory("files")
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        Files.write(dir.resolve("cat.png"), png)
        val port = server.start(0, dir)
        val resolver = shadowOf(app.contentResolver)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Streams are registered for rows 1 and 2; the URL save is expected to get the first
        // insert and the base64 save the second.
        val fromUrl = ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.withAppendedPath(images, "1"), it) }
        val fromB64 = ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.withAppendedPath(images, "2"), it) }

        val saved = JSONObject(bridge.saveToGallery("http://127.0.0.1:$port/files/cat.png", "cat.png"))
        assertTrue(saved.toString(), saved.getBoolean("ok"))
        assertTrue(fromUrl.toByteArray().contentEquals(png))
        // The MIME type comes from the .png name, and the row is filed under Pictures/Ixnonia.
        val row = resolver.insertStatements.first().contentValues
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/Ixnonia", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        val b64 = JSONObject(bridge.saveToGalleryBase64(Base64.encodeToString(png, Base64.NO_WRAP), "copy.png", "image/png"))
        assertTrue(b64.getBoolean("ok"))
        assertTrue(fromB64.toByteArray().contentEquals(png))

        // Empty base64 and a text/plain file are both refused before any insert, which keeps the
        // insert count at 2.
        assertFalse(JSONObject(bridge.saveToGalleryBase64("", "x.png", "image/png")).getBoolean("ok"))
        assertEquals("not media", JSONObject(bridge.saveToGalleryBase64("AAEC", "x.txt", "text/plain")).getString("error"))
        assertEquals(2, resolver.insertStatements.size)
    }

    @Test
    fun openUrlOpensOnlyWebLinks() {
        // A link with the intent scheme starts nothing; only a web link opens, as ACTION_VIEW with
        // the same data string.
        bridge.openUrl("intent://evil")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.openUrl("https://example.org/a")
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/a", opened.dataString)
    }

    @Test
    fun setOrientationFollowsTheMode() {
        // "landscape" locks the activity to landscape, and "auto" maps to FULL_SENSOR.
        bridge.setOrientation("landscape")
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        bridge.setOrientation("auto")
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun volumeKeysGoToTheCallDuringACall() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Outside a call the key is not handled, so onKeyDown returns false and the system default
        // applies.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        bridge.setCallAudio("0", "1")
        idle()
        val before = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        // During a call the volume key is handled and lowers the voice call stream.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < before)
    }

    @Test
    fun reloadAppLoadsTheWebAppAgain() {
        // reloadApp loads the stored api_server with a trailing slash added.
        app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit().putString("api_server", "http://127.0.0.1:5").apply()
        bridge.reloadApp()
        idle()
        assertEquals("http://127.0.0.1:5/", shadowOf(activity.webView).lastLoadedUrl)
    }
}
