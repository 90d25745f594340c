/*
 * Tests the path from the WebView file chooser to a recompressed video that the page fetches and
 * then releases. video writes a dummy file under the FileProvider and registers Robolectric
 * extractor tracks for its URI. pick answers the chooser with that URI, and codecs installs shadow
 * AVC codecs whose encoder writes a quarter of each input. Jobs run on threads named
 * VideoCompressor, which joinWorkers waits on. Their state, sizes and URL are read as JSON through
 * vcStatus, and outputs lists the vc cache folder.
 */
package ru.ixnonia.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class VideoCompressorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity is built at construction, so every test gets a freshly set-up MainActivity and
     * its bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge
    private val avc = MediaFormat.MIMETYPE_VIDEO_AVC

    /** A 10 000-byte picked video with a 4 000-byte video track and a 1 000-byte AAC track. */
    private fun video(name: String): Uri {
        // FileProvider keeps each authority's roots in a static map; Robolectric gives every test a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The file's bytes are never decoded, because the shadow extractor serves the tracks
        // registered for this URI instead.
        val file = File(app.cacheDir, "updates/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10_000)) }
        // getUriForFile throws unless the file lies under a root configured for this authority.
        val uri = FileProvider.getUriForFile(app, "ru.ixnonia.app.fileprovider", file)
        val src = DataSource.toDataSource(app, uri, null)
        // Tracks are keyed by data source, so an extractor opened on the same URI sees one 320x240
        // AVC track and one stereo AAC track.
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat(avc, 320, 240), ByteArray(4_000))
        ShadowMediaExtractor.addTrack(src, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), ByteArray(1_000))
        return uri
    }

    /** The page opens its file chooser and the user picks [uri]. */
    private fun pick(uri: Uri) {
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
        }
        // The page's callback does nothing here. What is tested is the app starting the chooser
        // and handling its result.
        shadowOf(activity.webView).webChromeClient!!.onShowFileChooser(activity.webView, {}, params)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The pick arrives as ClipData, the form used for GET_CONTENT results.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", uri) })
    }

    /**
     * Each CodecConfig sets 1 000-byte input and output buffers. The encoder writes i.remaining()
     * / 4 bytes, so 1 000 bytes in gives 250 out.
     */
    private fun codecs(decode: (ByteBuffer, ByteBuffer) -> Unit) {
        ShadowMediaCodec.addDecoder(avc, CodecConfig(1_000, 1_000, decode))
        ShadowMediaCodec.addEncoder(avc, CodecConfig(1_000, 1_000) { i, o -> o.put(ByteArray(i.remaining() / 4)) })
    }

    /**
     * Waits up to 5 s on each live thread named VideoCompressor. Threads that have already ended
     * are not in the list.
     */
    private fun joinWorkers() = Thread.getAllStackTraces().keys.filter { it.name == "VideoCompressor" }.forEach { it.join(5_000) }

    private fun status(id: String) = JSONObject(bridge.vcStatus(id))

    /**
     * An absent vc folder counts as empty.
     */
    private fun outputs() = File(app.cacheDir, "vc").list()?.toList() ?: emptyList()

    @Test
    fun pickedVideoIsRecompressedAndReadByThePage() {
        bridge.setVideoCompress("true")
        codecs { i, o -> o.put(i) }
        pick(video("a.mp4"))
        // vcFind matches the pick by name and by byte size given as a string. It returns a job id,
        // or "" when no job was started.
        val id = bridge.vcFind("a.mp4", "10000")
        assertNotEquals("", id)
        joinWorkers()
        val st = status(id)
        assertEquals("done", st.getString("state"))
        // outSize must lie strictly between 0 and inSize.
        assertTrue(st.getLong("outSize") in 1 until st.getLong("inSize"))
        val req = object : WebResourceRequest {
            // The status URL is only a path, so the host put before it is arbitrary. The WebView
            // client serves the output bytes by that path.
            override fun getUrl() = Uri.parse("https://chat.example:8443" + st.getString("url"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val body = shadowOf(activity.webView).webViewClient.shouldInterceptRequest(activity.webView, req)!!.data.readBytes()
        assertEquals(st.getLong("outSize"), body.size.toLong())
        bridge.vcRelease(id)
        // After release the id is unknown and its output file is gone.
        assertEquals("unknown", status(id).getString("state"))
        assertEquals(emptyList<String>(), outputs())
    }

    @Test
    fun cancelStopsARunningJobAndDropsItsOutput() {
        bridge.setVideoCompress("true")
        val gate = CountDownLatch(1)
        // The decoder blocks on the latch, which keeps the job in the running state until after
        // vcCancel.
        codecs { i, o -> gate.await(); o.put(i) }
        pick(video("b.mp4"))
        val id = bridge.vcFind("b.mp4", "10000")
        assertEquals("running", status(id).getString("state"))
        bridge.vcCancel(id)
        // The latch is released only after the cancel, so the blocked worker resumes and then
        // stops.
        gate.countDown()
        joinWorkers()
        assertEquals("cancelled", status(id).getString("state"))
        assertEquals(emptyList<String>(), outputs())
    }

    @Test
    fun switchedOffStartsNothingAndUnknownIdsSaySo() {
        bridge.setVideoCompress("false")
        codecs { i, o -> o.put(i) }
        pick(video("c.mp4"))
        assertEquals("", bridge.vcFind("c.mp4", "10000"))
        assertEquals(emptyList<String>(), outputs())
        // Any id that was never issued reports unknown.
        assertEquals("unknown", status("nope").getString("state"))
    }
}
