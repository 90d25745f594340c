/*
 * Connects a real native WebRTC call between two MainActivity pages in one process, with the test
 * doing the pages' signalling work. Each Page watches the JavaScript its engine evaluates on the
 * WebView, pulls the event JSON out of the JSON.parse argument and records it. relay passes one
 * page's new local_sdp and ice_candidate events to the other page's bridge. pump runs the main
 * looper one task at a time so no evaluated script is replaced before it is read. Once connected,
 * the test checks the audio fmtp line in both SDPs, toggles mute, hangs up and feeds in malformed
 * input.
 */
package ru.ixnonia.app

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCallTest {
    /** One page: its bridge and the events its engine sent to `window.__ixnoniaNativeCall`. */
    private class Page {
        val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge
        val events = mutableListOf<JSONObject>()
        private var seen: String? = null
        var taken = 0

        fun read() {
            // Only the last evaluated script is visible. The identity check skips a string that
            // was already recorded.
            val js = shadowOf(activity.webView).lastEvaluatedJavascript ?: return
            if (js === seen) return
            seen = js
            // The script is expected to end in JSON.parse(<literal>)). Wrapping the literal in []
            // lets JSONArray unquote the JS string, and its text is then parsed as the event
            // object.
            val lit = js.substringAfter("JSON.parse(").removeSuffix("))")
            events.add(JSONObject(JSONArray("[$lit]").getString(0)))
        }

        /**
         * Gives the data objects of all recorded events of one type, in arrival order.
         */
        fun of(type: String) = events.filter { it.getString("type") == type }.map { it.getJSONObject("data") }

        /** Events not yet handed to the other page. */
        fun fresh(): List<JSONObject> = events.drop(taken).also { taken = events.size }
    }

    /**
     * Holds every Page in the test. pump reads all of them after each task and lists their event
     * types when it times out.
     */
    private val pages = mutableListOf<Page>()

    /** Runs the main looper task by task (each emit is one task), sleeping while idle; 20 s at most. */
    private fun pump(until: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!until()) {
            assertTrue("timed out; events: " + pages.map { p -> p.events.map { it.getString("type") } }, System.currentTimeMillis() < end)
            // Running one task rather than idling means each emitted script is read before the
            // next one replaces it.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            pages.forEach { it.read() }
        }
    }

    /** Lets the rest of the host candidates in (gathered within milliseconds). */
    private fun settle() {
        // Pumps for 300 ms regardless, so candidates gathered just after the first ones are
        // recorded before relay.
        val t = System.currentTimeMillis() + 300
        pump { System.currentTimeMillis() > t }
    }

    /** Hands [from]'s new local_sdp and ice_candidate events to [to] as its page would, candidates first. */
    private fun relay(from: Page, to: Page) {
        val fresh = from.fresh()
        // Candidates are handed over before the SDP, and every bridge call must return true.
        for (e in fresh) if (e.getString("type") == "ice_candidate") assertTrue(to.bridge.nativeCallAddIce(e.getJSONObject("data").toString()))
        for (e in fresh) if (e.getString("type") == "local_sdp") assertTrue(to.bridge.nativeCallSetRemote(e.getJSONObject("data").toString()))
    }

    @Test
    fun twoPagesConnectThroughTheBridge() {
        val caller = Page().also { pages.add(it) }
        val callee = Page().also { pages.add(it) }
        // Media is switched on for both pages before either call starts.
        caller.bridge.setNativeCallMediaEnabled("1")
        callee.bridge.setNativeCallMediaEnabled("1")

        // Only the caller is given iceServers, and the list is empty.
        assertTrue(caller.bridge.nativeCallStart("""{"callId":"c1","caller":true,"iceServers":[]}"""))
        assertTrue(callee.bridge.nativeCallStart("""{"callId":"c1","caller":false}"""))
        // The callee gets the caller's candidates before its offer: they wait and are applied after
        // it; likewise the caller gets the callee's before the answer. Neither side connects otherwise.
        pump { caller.of("local_sdp").isNotEmpty() && caller.of("ice_candidate").isNotEmpty() }
        settle()
        relay(caller, callee)
        pump { callee.of("local_sdp").isNotEmpty() && callee.of("ice_candidate").isNotEmpty() }
        settle()
        relay(callee, caller)
        // Relaying inside the loop passes on candidates gathered after the first exchange, until
        // both pages report connected.
        pump {
            relay(caller, callee)
            relay(callee, caller)
            caller.of("connected").isNotEmpty() && callee.of("connected").isNotEmpty()
        }
        assertEquals("c1", callee.of("connected")[0].getString("callId"))
        assertEquals(listOf("offer", "answer"), listOf(caller, callee).map { it.of("local_sdp")[0].getString("type") })
        for (p in listOf(caller, callee)) {
            val sdp = p.of("local_sdp")[0].getString("sdp")
            // Both offer and answer must carry this exact fmtp parameter string: 20 ms packets,
            // in-band FEC on, DTX off, mono, CBR off and a 192000 average bitrate.
            assertTrue(sdp, Regex("a=fmtp:\\d+ minptime=20;ptime=20;useinbandfec=1;usedtx=0;stereo=0;cbr=0;maxaveragebitrate=192000").containsMatchIn(sdp))
        }

        caller.bridge.nativeCallSetMuted("1")
        // Mute is checked on the underlying track itself, not on what the bridge reports.
        assertFalse(micOn(caller))
        caller.bridge.nativeCallSetMuted("0")
        assertTrue(micOn(caller))

        caller.bridge.nativeCallHangup()
        // Only the caller's ended event is awaited. The callee hangs up without the test waiting.
        pump { caller.of("ended").isNotEmpty() }
        assertEquals("c1", caller.of("ended")[0].getString("callId"))
        callee.bridge.nativeCallHangup()

        // Empty input, truncated JSON, a blank SDP and a null candidate must each be refused with
        // false.
        assertFalse(caller.bridge.nativeCallStart(""))
        assertFalse(caller.bridge.nativeCallStart("{\"callId\":"))
        assertFalse(caller.bridge.nativeCallSetRemote(" "))
        assertFalse(caller.bridge.nativeCallAddIce(null))
    }

    /**
     * Reaches through the engine's private localAudio field and the wrapper's private track field
     * to the dev.onvoid.webrtc track. Its isEnabled is the actual mute state.
     */
    private fun micOn(p: Page): Boolean {
        val track = NativeCallEngine::class.java.getDeclaredField("localAudio").apply { isAccessible = true }.get(p.activity.nativeCallEngine)
        val rtc = org.webrtc.MediaStreamTrack::class.java.getDeclaredField("track").apply { isAccessible = true }.get(track)
        return (rtc as dev.onvoid.webrtc.media.MediaStreamTrack).isEnabled
    }
}
