/*
 * Robolectric tests follow incoming calls from an FCM data push delivered to
 * IxnoniaFirebaseService through the foreground IncomingCallService, the ringer, the full-screen
 * IncomingCallActivity and a Telecom incoming call, and on to answer, decline, cancel and
 * page-driven paths into MainActivity, the bridge, AppState and a local ChatServer. CallNotify,
 * IncomingRinger, CallAccount and AppState keep process-wide state, so reset runs both before and
 * after each test. Several helpers play the system's part: running the service the push asked for,
 * building activities from the intents it started, and handing the extras Telecom stored to the
 * connection service. Time-based rules, such as how long a decline keeps a call from ringing
 * again, are checked by advancing the main looper's clock.
 */
package ru.ixnonia.app

import android.Manifest
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import ru.ixnonia.stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The data of a ringing push; tests spread it into push and may add pairs such as user_id or
     * video, which go into the same Bundle.
     */
    private val ring = arrayOf("call" to "1", "ringing" to "1", "chat_id" to "5", "call_id" to "c1", "title" to "Ann", "body" to "Audio call")

    @Before
    @After
    fun reset() {
        // POST_NOTIFICATIONS is granted on every reset, so the notification paths run as if the
        // user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A provider returning default MediaInfo lets ShadowMediaPlayer accept whatever data
        // source the ringer sets, instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The ring stream gets a non-zero volume before and after each test, so every test starts
        // from the same audio setup.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // The call parts keep process-wide state; each test starts (and leaves) an idle app in the background.
        AppState.mainResumed = false
        AppState.processWarm = false
        CallNotify.dismiss(app, false)
        CallNotify.clearSuppress()
        IncomingRinger.stop(app)
        CallAccount.current = null
        // Idling first lets work posted by the dismiss and stop calls run, so any activity it
        // starts is cleared with the rest instead of being read by started().
        idle()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each push goes to a fresh service instance through onMessageReceived, and the looper is
     * idled so posted work is done before the asserts.
     */
    private fun push(vararg kv: Pair<String, String>) {
        val data = Bundle().apply { for ((k, v) in kv) putString(k, v) }
        Robolectric.buildService(IxnoniaFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        idle()
    }

    /** The system runs the service the app asked for (startForegroundService). */
    private fun runCallService() =
        Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    /**
     * Drains the whole queue of started activities and returns the last intent whose component is
     * the given class, or null; intents of other classes are thrown away.
     */
    private fun started(cls: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == cls.name }

    /**
     * Finds views whose content description equals the label's string and clicks the first;
     * first() throws if none is found.
     */
    private fun click(screen: IncomingCallActivity, label: Int) = ArrayList<View>().also {
        screen.window.decorView.findViewsWithText(it, app.getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.first().performClick()

    private fun telecom() = shadowOf(app.getSystemService(TelecomManager::class.java)!!)

    /** Telecom binds the connection service with the extras given to addNewIncomingCall, as they are. */
    private fun telecomConnect(service: IxnoniaConnectionService = Robolectric.buildService(IxnoniaConnectionService::class.java).create().get()) =
        telecom().lastIncomingCall.let { service.onCreateIncomingConnection(it.phoneAccount, ConnectionRequest(it.phoneAccount, null, it.extras)) }

    @Test
    fun ringingPushInBackgroundRunsServiceRingerAndLockedScreen() {
        // The device is put in the locked state the call screen has to appear over.
        shadowOf(app.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(true)
        push(*ring)
        val svc = runCallService()
        // The service put itself in the foreground with the call notification's id.
        assertEquals(CallNotify.NOTIF_ID, shadowOf(svc).lastForegroundNotificationId)
        // The call screen's intent lets its creator's right to start activities from the background through.
        val full = shadowOf(shadowOf(svc).lastForegroundNotification.contentIntent).options
        // The mode is read back from the options bundle stored on the notification's content
        // PendingIntent.
        assertEquals(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED, ActivityOptions.fromBundle(full).pendingIntentCreatorBackgroundActivityStartMode)
        assertTrue(IncomingRinger.isPlaying())
        // The push itself started the call screen, carrying the call id from the push data.
        val screen = started(IncomingCallActivity::class.java)!!
        assertEquals("c1", screen.getStringExtra("call_id"))
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, screen).setup().get()
        // A locked keyguard does not make the call screen close itself.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun answerOnCallScreenOpensMainWithAcceptPending() {
        push(*ring)
        // The call screen is built from the intent the push started, without running the service.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, started(IncomingCallActivity::class.java)).setup().get()
        click(screen, R.string.action_answer)
        assertTrue(screen.isFinishing)
        val main = started(MainActivity::class.java)!!
        assertTrue(main.getBooleanExtra("accept_call", false))
        val bridge = bridgeOf(Robolectric.buildActivity(MainActivity::class.java, main).setup().get())
        // chatId comes back as the number 5, although the push carried it as the string "5".
        val pending = JSONObject(bridge.getAcceptPending()!!)
        assertEquals("c1", pending.getString("callId"))
        assertEquals(5, pending.getInt("chatId"))
        // Reading the pending accept twice gives the same JSON, so only clearAcceptPending removes
        // it, after which it reads null.
        assertEquals(pending.toString(), JSONObject(bridge.getAcceptPending()!!).toString())
        bridge.clearAcceptPending()
        assertNull(bridge.getAcceptPending())
        assertFalse(CallNotify.isActive())
    }

    @Test
    fun otherAccountRingShowsCallStyleWhoseAnswerButtonAccepts() {
        // Two accounts, where id 1 is current; the push below carries user_id 2, so it rings for
        // the account that is not current.
        app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit()
            .putString("accounts_json", """[{"id":1,"current":true},{"id":2,"name":"Work"}]""").apply()
        push(*ring, "user_id" to "2")
        val svc = runCallService()
        val notif = shadowOf(svc).lastForegroundNotification
        assertEquals(CallNotify.NOTIF_ID, shadowOf(svc).lastForegroundNotificationId)
        // For a ring to the other account the foreground notification uses the CallStyle template,
        // and its answer PendingIntent is sent directly here.
        assertEquals(Notification.CallStyle::class.java.name, notif.extras.getString(Notification.EXTRA_TEMPLATE))
        notif.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
        idle()
        val main = started(MainActivity::class.java)!!
        // MainActivity gets user_id as an int, and the pending accept records userId 2 as well.
        assertEquals(2, main.getIntExtra("user_id", 0))
        assertEquals(2, JSONObject(AppState.peekAcceptPendingJson(app)!!).getInt("userId"))
    }

    @Test
    fun declineTellsServerClearsUiAndDropsReRing() {
        val server = ChatServer()
        val port = server.start(0, null)
        try {
            // The token is registered with the server and stored with api_server pointing at it,
            // so the decline request reaches this server with that token.
            server.addToken("t")
            app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit()
                .putString("api_server", "http://127.0.0.1:$port").putString("auth_token", "t").apply()
            push(*ring)
            runCallService()
            val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, started(IncomingCallActivity::class.java)).setup().get()
            click(screen, R.string.action_decline)
            // The decline is sent off the main thread, so the test polls the server for up to 5 s.
            val deadline = System.nanoTime() + 5_000_000_000L
            while (server.declines().isEmpty() && System.nanoTime() < deadline) Thread.sleep(20)
            val d = server.declines().single()
            // chatId reaches the server as the number 5.
            assertEquals(listOf("t", "c1", 5), listOf(d.token, d.callId, d.chatId))
            assertFalse(CallNotify.isActive())
            assertFalse(IncomingRinger.isPlaying())
            // Declining also stops the foreground call service.
            assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // The decline flag lapses after 4.5 s; the same call ringing again is still dropped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertFalse(AppState.isDeclinePending(app))
            push(*ring)
            // No service start means the repeat ring was dropped while the decline flag was
            // already cleared.
            assertNull(shadowOf(app).nextStartedService)
            // After the 15 s window the call rings again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            push(*ring)
            // By now 16 s have passed since the decline, beyond the 15 s window.
            assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun cancelPushStopsRingingBroadcastsAndShowsMissedCall() {
        push(*ring)
        runCallService()
        // A Telecom connection for the ringing call exists before the cancel arrives.
        val conn = telecomConnect()
        assertTrue(IncomingRinger.isPlaying())
        // A cancel push for the same chat and call ids.
        push("call" to "1", "cancel" to "1", "chat_id" to "5", "call_id" to "c1", "title" to "Ann", "body" to "Missed call")
        assertFalse(IncomingRinger.isPlaying())
        assertFalse(CallNotify.isActive())
        // single() also proves exactly one ACTION_CANCELED broadcast was sent, with reason
        // "cancel".
        val canceled = shadowOf(app).broadcastIntents.single { it.action == CallNotify.ACTION_CANCELED }
        assertEquals("cancel", canceled.getStringExtra("reason"))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The missed-call notification is tagged "missed" and uses the chat id 5 as its id.
        assertTrue(nm.activeNotifications.any { it.tag == "missed" && it.id == 5 })
        assertNull(CallAccount.current)
        // The cancel also drops the current connection, which ends with cause CANCELED.
        assertEquals(DisconnectCause.CANCELED, conn.disconnectCause.code)
    }

    @Test
    fun telecomConnectionFromExtrasRoutesAnswerRejectDisconnectSilence() {
        push(*ring, "video" to "1")
        // The push registered the incoming call with Telecom under the app's own phone account
        // handle.
        assertEquals(CallAccount.handle(app), telecom().lastIncomingCall.phoneAccount)
        val service = Robolectric.buildService(IxnoniaConnectionService::class.java).create().get()
        // One service instance is reused, so each connect() builds a new Connection from the same
        // stored extras.
        fun connect() = telecomConnect(service)
        val conn = connect()
        assertSame(conn, CallAccount.current)
        assertEquals(Connection.STATE_RINGING, conn.state)
        // The caller name comes from the push title and the address is a sip URI built from the
        // chat id.
        assertEquals(listOf("Ann", "sip:ixnonia-5"), listOf(conn.callerDisplayName, conn.address.toString()))
        conn.onSilence()
        assertTrue(IncomingRinger.isMuted())
        // Answering makes the connection active and writes the pending accept, with video true
        // taken from "video" to "1".
        conn.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, conn.state)
        val pending = JSONObject(AppState.peekAcceptPendingJson(app)!!)
        assertEquals(listOf("c1", 5, true), listOf(pending.getString("callId"), pending.getInt("chatId"), pending.getBoolean("video")))
        assertTrue(started(MainActivity::class.java)!!.getBooleanExtra("accept_call", false))

        // Rejecting ends with cause REJECTED, clears CallAccount.current and sets the decline flag
        // that keeps the call from ringing again.
        val rejected = connect()
        rejected.onReject()
        assertEquals(DisconnectCause.REJECTED, rejected.disconnectCause.code)
        assertNull(CallAccount.current)
        assertTrue(AppState.isDeclinePending(app))

        // A hang-up ends with cause LOCAL and also clears the current connection.
        val hungUp = connect()
        hungUp.onDisconnect()
        assertEquals(DisconnectCause.LOCAL, hungUp.disconnectCause.code)
        assertNull(CallAccount.current)
    }

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge

    @Test
    fun pageAnnouncedCallShowsOnlyInBackground() {
        // The controller is kept so the test can move the activity to the background.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = bridgeOf(controller.get())
        // While the activity is resumed the page's call announcement is ignored: no notification
        // and no service start.
        bridge.showCallNotifyId("Ann", "Audio call", "7", "c7")
        idle()
        assertFalse(CallNotify.isActive())
        assertNull(shadowOf(app).nextStartedService)
        controller.pause()
        // After pause the same announcement shows the call notification; the chat id comes in as
        // the string "7".
        bridge.showCallNotifyId("Ann", "Audio call", "7", "c7")
        idle()
        assertTrue(CallNotify.isActive())
        bridge.startIncomingRing()
        assertTrue(IncomingRinger.isPlaying())
        bridge.stopIncomingRing()
        assertFalse(IncomingRinger.isPlaying())
        bridge.startIncomingRing()
        // setCallActive removes the notification and stops the ringer together.
        bridge.setCallActive()
        assertFalse(CallNotify.isActive())
        assertFalse(IncomingRinger.isPlaying())
        bridge.showCallNotifyId("Ann", "Audio call", "7", "c7")
        bridge.dismissCallNotify()
        assertFalse(CallNotify.isActive())
        // Dismissing from the page suppresses that chat and call pair, with the chat id parsed to
        // the int 7.
        assertTrue(CallNotify.isSuppressed(7, "c7"))
    }

    @Test
    fun audioRoutingThroughBridge() {
        val bridge = bridgeOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val am = app.getSystemService(AudioManager::class.java)!!
        // With both arguments "1" the route is speaker and the audio mode switches to
        // MODE_IN_COMMUNICATION.
        bridge.setCallAudio("1", "1")
        assertEquals("speaker", bridge.getAudioRoute())
        assertTrue(am.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        bridge.setSpeakerphone("0")
        assertEquals("earpiece", bridge.getAudioRoute())
        assertFalse(am.isSpeakerphoneOn)
        // A wired headset plugged in during the call takes the route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // The headset is added both as a communication device and as an output device, so the
        // route and communicationDevice can switch to it.
        shadowOf(am).addAvailableCommunicationDevice(headset, false)
        shadowOf(am).addOutputDevice(headset, true)
        idle()
        assertTrue(bridge.hasHeadset())
        assertEquals("headset", bridge.getAudioRoute())
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.communicationDevice?.type)
        // resetAudio drops the route to "none" and restores MODE_NORMAL.
        bridge.resetAudio()
        assertEquals("none", bridge.getAudioRoute())
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun declineFlagLeftByAnotherProcessBlocksRingingUntilStale() {
        val prefs = app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        // The flag is written straight into the shared preferences, as another process would, with
        // a stamp 1 s old that still falls inside the window.
        prefs.edit().putLong("decline_pending_at", System.currentTimeMillis() - 1_000).apply()
        push(*ring)
        assertNull(shadowOf(app).nextStartedService)
        // A stamp 16 s old is past the 15 s window, so the ring goes through and the stale flag is
        // cleared.
        prefs.edit().putLong("decline_pending_at", System.currentTimeMillis() - 16_000).apply()
        push(*ring)
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(AppState.isDeclinePending(app))
    }
}
