/*
 * Robolectric tests for how message pushes, notification actions and page bridge calls become chat
 * notifications, badge broadcasts and server requests. Input goes in the way the system delivers
 * it. push hands a RemoteMessage to a freshly created Firebase service, fire sends an action's
 * PendingIntent with RemoteInput results, and page builds MainActivity and fetches its JavaScript
 * bridge. Results are read back from the shadow NotificationManager, from the last badge
 * broadcast, and from a ChatServer that the app finds through shared preferences. setUp resets
 * notifications and both AppState flags, so each test starts from a cold, backgrounded process.
 */
package ru.ixnonia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import ru.ixnonia.stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preference file the app reads. Tests steer the app by writing api_server,
     * auth_token and accounts_json into it.
     */
    private val prefs = app.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
    /**
     * Only startServer sets this, so tearDown stops nothing in tests that never start a server.
     */
    private var server: ChatServer? = null

    @Before
    fun setUp() {
        // Posting notifications needs this runtime permission on newer Android. Granting it up
        // front means a missing grant can't be why a card is absent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotifyHelper.clearAll(app)
        // With both flags false, the main screen is not in front and the process counts as cold.
        // Tests that need another case set a flag themselves.
        AppState.mainResumed = false
        AppState.processWarm = false
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Each call creates a new service and delivers the pairs as the message's data bundle.
     * onMessageReceived runs on the test thread, so a cold push's card can be read right after.
     */
    private fun push(vararg kv: Pair<String, String>) {
        val b = Bundle().apply { for ((k, v) in kv) putString(k, v) }
        Robolectric.buildService(IxnoniaFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(b))
    }

    private fun nm() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Chat cards are posted under tag "chat" with the chat id as the notification id, so chat 7 is
     * ("chat", 7).
     */
    private fun chat(id: Int): Notification? = nm().getNotification("chat", id)
    /**
     * Gives the texts of the MessagingStyle messages on the chat's card, in the style's order. It
     * throws if the card is missing or has no MessagingStyle.
     */
    private fun lines(id: Int) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat(id)!!)!!.messages.map { it.text.toString() }
    /**
     * Reads the count from the most recent BADGE_COUNT_UPDATE broadcast. It gives -1 if that
     * broadcast has no badge_count, and last throws if none was sent.
     */
    private fun badge() = shadowOf(app).broadcastIntents
        .last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1)
    /**
     * Moves the paused main looper's clock forward by ms and runs whatever falls due. With 0 it
     * only runs tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun page(): Pair<ActivityController<MainActivity>, IxnoniaBridge> {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fetches the object the page sees under MainActivity.JS_INTERFACE from the shadow
        // WebView.
        return ctl to shadowOf(ctl.get().webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as IxnoniaBridge
    }

    private fun startServer(): ChatServer {
        val s = ChatServer().also { server = it }
        // Port 0 binds any free port, and api_server is then pointed at it. "t" is the stored
        // auth_token, so the server records it as the bearer of each message or read marker.
        val port = s.start(0, null)
        s.addToken("t")
        prefs.edit().putString("api_server", "http://127.0.0.1:$port").putString("auth_token", "t").apply()
        return s
    }

    /**
     * The app's requests reach the server from other threads, so this polls every 20 ms for up to
     * 5 s. The final assert fails the test if cond is still false at the deadline.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(cond())
    }

    /** Fires a notification action as the shade does: the reply's text rides in RemoteInput results. */
    private fun fire(action: Notification.Action, reply: String? = null) {
        val fill = Intent()
        if (reply != null) {
            // When reply is null, the fill-in intent carries no RemoteInput results at all, which
            // the app treats like an empty answer.
            RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(MessageActionReceiver.KEY_REPLY, reply) })
        }
        // send merges the fill-in intent's extras into the action's intent. idle then runs
        // whatever the receiver left on the main looper.
        action.actionIntent.send(app, 0, fill)
        idle()
    }

    @Test
    fun backgroundPushPostsChatWithActionsAndBadge() {
        push("title" to "Anna", "body" to "hi", "chat_id" to "7", "badge" to "3")
        // A cold, backgrounded process posts at once, so no idle is needed before reading chat 7.
        val n = chat(7)!!
        assertEquals(listOf("hi"), lines(7))
        assertEquals(listOf("Answer", "Mark as read"), n.actions.map { it.title.toString() })
        // Answer's RemoteInput stores its text under KEY_REPLY, which is the key fire uses to pass
        // typed text.
        assertEquals(MessageActionReceiver.KEY_REPLY, n.actions[0].remoteInputs.single().resultKey)
        // Tapping the card opens the app with chat_id 7 in the intent extras.
        assertEquals(7, shadowOf(n.contentIntent).savedIntent.getIntExtra("chat_id", 0))
        assertEquals(3, badge())
    }

    @Test
    fun warmProcessFallsBackAfterDelayUnlessAlreadyShown() {
        AppState.processWarm = true
        push("title" to "Anna", "body" to "one", "chat_id" to "8", "badge" to "1")
        // A warm process holds the push back. Nothing is shown at 1.5 s and the card is there by
        // 1.6 s, so the fallback delay lies within that 100 ms window.
        idle(1_500)
        assertNull(chat(8))
        idle(100)
        assertEquals(listOf("one"), lines(8))
        // The chat's notification already shows this body: the fallback keeps quiet.
        push("title" to "Anna", "body" to "one", "chat_id" to "8", "badge" to "1")
        idle(1_600)
        assertEquals(listOf("one"), lines(8))
    }

    @Test
    fun resumedMainChangesOnlyBadge() {
        AppState.mainResumed = true
        push("title" to "Anna", "body" to "hi", "chat_id" to "9", "badge" to "4")
        // Even after 2 s, well past the warm fallback delay, nothing is posted. Only the badge
        // broadcast carries the push's count of 4.
        idle(2_000)
        assertTrue(nm().allNotifications.isEmpty())
        assertEquals(4, badge())
    }

    @Test
    fun otherAccountPushDecoratesTitleAndKeepsUnread() {
        val (_, bridge) = page()
        // Account 2 is not current, so a push with user_id 2 belongs to another slot. Its unread
        // starts at 0.
        bridge.setAccountsJson("""[{"id":1,"name":"Me","current":true},{"id":2,"name":"Work","token":"w","current":false,"unread":0}]""")
        push("title" to "Anna", "body" to "hey", "chat_id" to "10", "user_id" to "2", "badge" to "5")
        // The other account's name is appended to the title after " · ".
        assertEquals("Anna · Work", chat(10)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Answer and Mark as read would act as the current account: that card has neither.
        assertNull(chat(10)!!.actions)
        // The push's badge of 5 becomes that account's unread, read back through the bridge at
        // index 1.
        assertEquals(5, JSONArray(bridge.getAccountsJson()).getJSONObject(1).getInt("unread"))
    }

    @Test
    fun slotAccountsRules() {
        // The list holds a non-object entry (7), the current account 1, and account 3 with a null
        // name and a null token.
        prefs.edit().putString("accounts_json", """[7,{"id":1,"current":true},{"id":3,"name":null,"token":null}]""").apply()
        // A null name falls back to generic text, and a null token gives null.
        assertEquals("T · another account", SlotAccounts.decorateTitle(app, 3, "T"))
        assertNull(SlotAccounts.token(app, 3))
        // The current account's titles stay as they are.
        assertEquals("T", SlotAccounts.decorateTitle(app, 1, "T"))
        // Id 0 is not in the list, so it is not another slot.
        assertFalse(SlotAccounts.isOtherSlot(app, 0))
        // Two bad lists are tried: unparsable JSON, and an object where an array should be. With
        // either, no id counts as another slot, and applyUnread leaves the stored text exactly as
        // it was.
        for (bad in listOf("{oops", """{"id":3}""")) {
            prefs.edit().putString("accounts_json", bad).apply()
            assertFalse(SlotAccounts.isOtherSlot(app, 3))
            SlotAccounts.applyUnread(app, 3, 2)
            assertEquals(bad, prefs.getString("accounts_json", null))
        }
    }

    @Test
    fun replyFromNotificationSendsTextAndClears() {
        val s = startServer()
        push("title" to "Anna", "body" to "q", "chat_id" to "11")
        push("title" to "Bob", "body" to "q2", "chat_id" to "12")
        // Answer on chat 11 with no text sends nothing. Chat 12's padded reply is trimmed to
        // "sure" and sent with token t.
        fire(chat(11)!!.actions[0])
        fire(chat(12)!!.actions[0], "  sure ")
        waitFor { s.messages().isNotEmpty() }
        assertEquals(listOf(ChatServer.Message("t", 12, "sure")), s.messages())
        // Both cards are removed, including the one answered with no text.
        assertNull(chat(11))
        assertNull(chat(12))
    }

    @Test
    fun markReadSendsMarkerAndClearsChat() {
        val s = startServer()
        push("title" to "Anna", "body" to "a", "chat_id" to "13")
        // actions[1] is Mark as read. The server records a marker for token t and chat 13 once the
        // request lands.
        fire(chat(13)!!.actions[1])
        waitFor { s.readMarker("t", 13) != null }
        assertNull(chat(13))
        // The chat's lines are forgotten too.
        push("title" to "Anna", "body" to "b", "chat_id" to "13")
        assertEquals(listOf("b"), lines(13))
    }

    @Test
    fun pageShowsAndClearsNotifications() {
        val (ctl, bridge) = page()
        // While the page is resumed, it does not want shade notifications. After pause it does.
        assertFalse(bridge.wantsShadeNotify())
        bridge.showNotifySlot("Anna", "hi", "14", "2", "0")
        bridge.showNotifySlot("Bob", "yo", "15", "0", "0")
        // The bridge's work runs on the main looper, so idle runs it before anything is checked.
        idle()
        assertEquals(listOf("hi"), lines(14))
        assertEquals(2, badge())
        // A call notification is posted so the test can show that clearAllNotifications leaves it
        // alone.
        CallNotify.postNotification(app, CallNotify.buildNotification(app, "Bob", "call", 15, false))
        bridge.clearChatNotify("14")
        idle()
        assertNull(chat(14))
        assertNotNull(chat(15))
        // The cleared chat's next message starts a fresh card.
        bridge.showNotifySlot("Anna", "again", "14", "2", "0")
        idle()
        assertEquals(listOf("again"), lines(14))
        bridge.clearAllNotifications()
        idle()
        assertNull(chat(15))
        // The call notification, posted under CallNotify.NOTIF_ID with no chat tag, survives while
        // chat 15's card is gone.
        assertNotNull(nm().getNotification(CallNotify.NOTIF_ID))
        ctl.pause()
        assertTrue(bridge.wantsShadeNotify())
    }

    @Test
    fun newTokenReachesPage() {
        // The token arrives before any page exists and is handed to the page built afterwards.
        Robolectric.buildService(IxnoniaFirebaseService::class.java).create().get().onNewToken("tok-1")
        val (_, bridge) = page()
        assertEquals("tok-1", bridge.getFcmToken())
        val status = JSONObject(bridge.getFcmStatus())
        // len is the token's length: "tok-1" has 5 characters. notify reads true in this setup,
        // where the permission is granted.
        assertEquals(5, status.getInt("len"))
        assertTrue(status.getBoolean("notify"))
    }
}
