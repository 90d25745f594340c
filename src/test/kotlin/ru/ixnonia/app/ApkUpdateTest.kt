/*
 * Robolectric tests drive the page bridge's APK update call against a local ChatServer that serves
 * a temporary folder holding a 5000-byte file. setUp starts the server, builds and resumes
 * MainActivity, and takes the IxnoniaBridge object registered on its WebView; tearDown stops the
 * server. The download and hash check finish off the main thread, so the helpers poll while idling
 * the main looper until a toast or a started activity shows up. The tests cover the
 * install-permission detour, a hash mismatch, a blank hash and an HTTP error, and check the
 * toasts, the cache's updates folder and any started intent.
 */
package ru.ixnonia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.ixnonia.stubs.ChatServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    /**
     * Each byte is its index truncated by toByte, so the content repeats a 256-value pattern and a
     * wrong or partial copy fails contentEquals.
     */
    private val apk = ByteArray(5000) { it.toByte() }
    private val server = ChatServer()
    private lateinit var base: String
    private lateinit var activity: MainActivity
    private lateinit var bridge: IxnoniaBridge

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("apk")
        Files.write(dir.resolve("app.apk"), apk)
        // The value returned by start is used as the port, and the file is then reachable as base
        // plus its name.
        base = "http://127.0.0.1:${server.start(0, dir)}/files/"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls for up to 10 s, idling the main looper on each pass so posted toasts and activity
     * starts run, and returns the last check, so false means a timeout.
     */
    private fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return cond()
    }

    private fun nextStarted(): Intent? {
        var started: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so the first one found
        // is kept in started and the elvis stops any further removal.
        waitFor { started = started ?: shadowOf(activity).nextStartedActivity; started != null }
        return started
    }

    /**
     * The expected text is formatted with the same arguments, so a resource such as
     * apk_server_http must be given the value it shows, here 404.
     */
    private fun toasted(id: Int, vararg args: Any) = waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(id, *args) }

    /**
     * orEmpty turns a null listing, as for a folder that does not exist yet, into an empty array,
     * so the size checks read 0.
     */
    private fun updates() = File(activity.cacheDir, "updates").listFiles().orEmpty()

    @Test
    fun goodFileAsksForInstallRightThenOpensInstaller() {
        // Upper-case hex: the check ignores case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        // With install requests denied, the second call arrives while the first download is still
        // running and is refused at once with apk_already_running.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        bridge.installApkUpdate(base + "app.apk", sha, "1.2.80")
        bridge.installApkUpdate(base + "app.apk", sha, "1.2.80")
        assertEquals(activity.getString(R.string.apk_already_running), ShadowToast.getTextOfLatestToast())
        // Once the first download finishes, the unknown-sources settings page for this package is
        // opened and apk_allow_install is toasted, instead of starting the installer.
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:ru.ixnonia.app"), settings.data)
        assertEquals(activity.getString(R.string.apk_allow_install), ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        bridge.installApkUpdate(base + "app.apk", sha, "1.2.80")
        val installer = nextStarted()!!
        // single() fails if more than one file is left in the updates folder after both downloads.
        val file = updates().single()
        // The installer gets a FileProvider content URI under the updates path with the APK MIME
        // type and a read grant, since the file lives in the app's private cache.
        assertEquals("content://ru.ixnonia.app.fileprovider/updates/${file.name}", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(file.readBytes()))
    }

    @Test
    fun wrongShaDeletesTheFile() {
        // A well-formed 64-digit hash that does not match the file.
        bridge.installApkUpdate(base + "app.apk", "ab".repeat(32), "1.2.80")
        assertTrue(toasted(R.string.apk_sha_mismatch))
        assertEquals(0, updates().size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun blankShaDownloadsNothingAndServerErrorIsShown() {
        bridge.installApkUpdate(base + "app.apk", " ", "1.2.80")
        // The blank hash is refused before any network work, so its toast is already there without
        // waiting.
        assertEquals(activity.getString(R.string.apk_no_sha), ShadowToast.getTextOfLatestToast())
        // Had the blank sha started a download, this one would meet apk_already_running or a later toast.
        bridge.installApkUpdate(base + "missing.apk", "ab".repeat(32), "1.2.80")
        assertTrue(toasted(R.string.apk_server_http, 404))
        // The pause and the extra idle let any late toast from either call appear; the count of 2
        // shows that none did.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(0, updates().size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
