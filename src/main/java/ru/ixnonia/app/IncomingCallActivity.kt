/*
 * Builds a full-screen incoming call screen in code, with no layout file. onCreate reads the
 * call's extras and fills any gaps from CallNotify's cached active call. It records the call as
 * active, then builds a gradient backdrop with a pulsing ringed avatar, the caller name, a
 * subtitle and decline/answer buttons that hand the call to CallAccount and close the screen.
 * Volume keys, the power key and screen-off broadcasts silence the ring through
 * CallNotify.stopChannelRing and leave the call and the screen in place, while a
 * CallNotify.ACTION_END broadcast closes the screen. onDestroy unregisters both receivers and
 * cancels the ring animations that onCreate started.
 */
package ru.ixnonia.app

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Clips the avatar photo to a circle. */
private fun avatarOutlineProvider(): ViewOutlineProvider =
    object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The outline takes the view's laid-out width and height, so the 112dp square photo
            // view gets a circle that matches its real size.
            outline.setOval(0, 0, view.width, view.height)
        }
    }

/**
 * Full-screen incoming call UI shown over the lock screen and with the screen off.
 */
class IncomingCallActivity : AppCompatActivity() {
    /** The rings' endless pulses, cancelled in onDestroy. */
    private val pulses = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here skips the window flags, the call state and receiver registration, so
        // onDestroy later meets receivers that were never registered.
        if (AppState.isDeclinePending(this)) {
            finish()
            return
        }

        // On API 27 and later the activity methods set the lock-screen and wake behaviour, and the
        // window flags below are still added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        // The title also feeds initials() and avatarColor(), so an absent extra gives the letter
        // avatar for the generic string.
        val title = intent.getStringExtra("title") ?: getString(R.string.incoming_call)
        val body = intent.getStringExtra("body") ?: getString(R.string.incoming_call)
        // chat_id defaults to 0 when absent and reaches the answer and decline calls unchanged.
        val chatId = intent.getIntExtra("chat_id", 0)
        // A whitespace-only call_id such as "  " trims to empty and is replaced by the cached id
        // from CallNotify.
        val callId = intent.getStringExtra("call_id")?.trim().orEmpty()
            .ifBlank { CallNotify.activeCallId(this) }
        // A user_id of 0 or below counts as missing, so an absent extra or -1 falls back to the
        // cached user id.
        val userId = intent.getIntExtra("user_id", 0)
            .takeIf { it > 0 } ?: CallNotify.activeUserId(this)
        val avatarId = intent.getStringExtra("avatar")?.trim().orEmpty()
            .ifBlank { CallNotify.activeAvatar() }
        // Missing extras fall back to the cached active call state.
        val video = intent.getBooleanExtra("video", false) ||
            CallNotify.activeVideo() ||
            CallNotify.bodyLooksLikeVideo(body)

        // The active call state is saved only when there is an id or a user to store. For example,
        // call_id "abc" with user 0 is saved, and when both are missing the cached state is left
        // untouched.
        if (callId.isNotBlank() || userId > 0) {
            CallNotify.setActiveCallId(this, callId, chatId, userId)
        }

        val density = resources.displayMetrics.density
        // Converts dp to pixels by truncation. At density 2.75, dp(168) is 462.
        fun dp(v: Int) = (v * density).toInt()

        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.parseColor("#0b0e15"),
                    Color.parseColor("#151a24"),
                    Color.parseColor("#0b0e15"),
                ),
            )
        }
        // The padded column fills the root, and its weighted spacer pushes the action row to the
        // bottom.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(72), dp(28), dp(48))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        // ── Avatar: ring layers + circular photo ──
        val avatarWrap = FrameLayout(this).apply {
            // The avatarWrap children are centered and stacked in the order they are added. The
            // rings sit underneath, and the photo lies over the letter.
            layoutParams = LinearLayout.LayoutParams(dp(168), dp(168)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        val ringOuter = View(this).apply {
            background = ringStroke(
                color = Color.parseColor("#22FFFFFF"),
                size = dp(168),
            )
            layoutParams = FrameLayout.LayoutParams(dp(168), dp(168), Gravity.CENTER)
            // The starting alpha only holds until the pulse animator below takes over the ALPHA
            // property.
            alpha = 0.35f
        }
        val ringInner = View(this).apply {
            background = ringStroke(
                color = Color.parseColor("#44FFFFFF"),
                size = dp(140),
            )
            layoutParams = FrameLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER)
            alpha = 0.55f
        }
        // The letter circle is the placeholder, shown until loadAvatar decodes a photo.
        val letter = TextView(this).apply {
            text = initials(title)
            setTextColor(Color.WHITE)
            textSize = 42f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(avatarColor(title))
            }
            layoutParams = FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER)
        }
        val photo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The photo stays hidden until a bitmap arrives, so the letter shows by default.
            visibility = View.GONE
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#1a1f2b"))
            }
            // The background alone draws an oval but does not crop the bitmap. Clipping to the
            // oval outline is what makes the photo round.
            clipToOutline = true
            outlineProvider = avatarOutlineProvider()
            layoutParams = FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER)
        }
        avatarWrap.addView(ringOuter)
        avatarWrap.addView(ringInner)
        avatarWrap.addView(letter)
        avatarWrap.addView(photo)
        content.addView(avatarWrap)
        // loadAvatar returns at once, and the download swaps the photo in later from a background
        // thread.
        loadAvatar(avatarId, photo, letter)

        // Subtle breathing pulse on the rings.
        pulses += ObjectAnimator.ofFloat(ringOuter, View.ALPHA, 0.2f, 0.55f).apply {
            // Each pulse moves between its two alphas over 1600 ms and then reverses, a full cycle
            // of 3.2 s.
            duration = 1600
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        pulses += ObjectAnimator.ofFloat(ringInner, View.ALPHA, 0.35f, 0.8f).apply {
            duration = 1600
            // The 400 ms delay keeps the inner ring out of step with the outer one.
            startDelay = 400
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }

        // ── Caller name + subtitle ──
        val nameView = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, dp(28), 0, dp(8))
        }
        content.addView(nameView)
        val subView = TextView(this).apply {
            // The video subtitle shows whenever any of the three video checks above is true.
            text = getString(
                if (video) R.string.incoming_video_call else R.string.incoming_call,
            )
            setTextColor(Color.parseColor("#c5cad6"))
            textSize = 16f
            gravity = Gravity.CENTER
        }
        content.addView(subView)

        // Spacer
        val spacer = View(this).apply {
            // Zero height with weight 1 takes all the leftover vertical space in the column.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        }
        content.addView(spacer)

        // ── Action row (decline / answer) ──
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        // Each column has zero width and weight 1, so the two columns split the row into equal
        // halves.
        fun actionColumn(
            color: Int,
            iconRes: Int,
            label: String,
            onClick: () -> Unit,
        ): LinearLayout {
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val btn = ImageView(this).apply {
                setImageResource(iconRes)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
                scaleType = ImageView.ScaleType.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(68), dp(68))
                setOnClickListener { onClick() }
                elevation = dp(6).toFloat()
                // The label doubles as the accessibility description of the icon-only button.
                contentDescription = label
            }
            col.addView(btn)
            col.addView(
                TextView(this).apply {
                    text = label
                    setTextColor(Color.parseColor("#c5cad6"))
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(12), 0, 0)
                },
            )
            return col
        }
        actions.addView(
            actionColumn(
                color = Color.parseColor("#e5484d"),
                iconRes = R.drawable.ic_call_decline,
                label = getString(R.string.action_decline),
            ) {
                // Decline passes the resolved ids, after the cache fallbacks, and then closes the
                // screen.
                CallAccount.declineFromUi(this@IncomingCallActivity, chatId, callId, userId)
                finish()
            }
        )
        actions.addView(
            actionColumn(
                color = Color.parseColor("#22c55e"),
                iconRes = R.drawable.ic_call_accept,
                label = getString(R.string.action_answer),
            ) {
                // Answer also passes the video flag, so the call is answered in the same mode the
                // subtitle showed.
                CallAccount.answerFromUi(this@IncomingCallActivity, chatId, video, callId, userId)
                finish()
            }
        )
        content.addView(actions)

        root.addView(content)
        setContentView(root)

        // Close when the ringing is ended elsewhere; silence the ring on screen off.
        registerLocalReceiver(endReceiver, IntentFilter(CallNotify.ACTION_END))
        // SCREEN_OFF is delivered only to receivers registered at runtime, which is why it is
        // registered here and not declared statically.
        registerLocalReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    /**
     * Volume keys are caught here, before onKeyDown, and consumed so the system volume does not
     * change while ringing.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleSilenceVolumeKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Power silences the ring and then falls through to default handling, returning whatever
        // super reports.
        if (event != null && handleSilenceVolumeKey(event)) return true
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            silenceIncoming("power")
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Every volume up/down event is consumed, including key-ups and repeats, but only the first
     * non-cancelled press silences. Holding the key therefore silences once.
     */
    private fun handleSilenceVolumeKey(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false
        }
        if (event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 && !event.isCanceled
        ) {
            silenceIncoming("volume")
        }
        return true
    }

    /**
     * Only the ring stops. The call stays pending and the screen stays open for answer or decline.
     */
    private fun silenceIncoming(reason: String) {
        Log.i("IxnoniaCall", "IncomingCallActivity silence ($reason)")
        CallNotify.stopChannelRing(this)
    }

    override fun onDestroy() {
        // The try blocks absorb the error from unregistering a receiver that onCreate never
        // registered after its early return.
        try { unregisterReceiver(endReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(screenOffReceiver) } catch (_: Exception) {}
        // The pulses repeat without end, so they are cancelled here or they would keep animating
        // views of a destroyed activity.
        pulses.forEach { it.cancel() }
        super.onDestroy()
    }

    private val endReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action check ignores any intent other than ACTION_END.
            if (intent?.action == CallNotify.ACTION_END) {
                finish()
            }
        }
    }

    /** Silences the ring when the screen turns off. */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The ring is silenced but the screen stays, so the user can still answer after waking
            // the device.
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                silenceIncoming("screen-off")
            }
        }
    }

    private fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // NOT_EXPORTED keeps other apps from sending to these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the flag argument does not exist, so the two-argument form is used
            // there.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /** Transparent circle with a thin stroke, used for the halo rings around the avatar. */
    private fun ringStroke(color: Int, size: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            // The stroke width is 1.2% of the ring size, with a 2 px floor. 462 px gives 5 px,
            // while 100 px gives 1, raised to 2.
            setStroke((size * 0.012f).toInt().coerceAtLeast(2), color)
        }
    }

    private fun loadAvatar(avatarId: String, photo: ImageView, letter: TextView) {
        // When fileUrl returns null, nothing is downloaded and the initials stay.
        val url = IxnoniaApiHttp.fileUrl(this, avatarId) ?: return
        // The download runs on a plain background thread because Android forbids network I/O on
        // the main thread.
        thread {
            // Any failure, from connect, read or decode, is swallowed, and the initials stay
            // visible.
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // With 8 s connect and read limits, a stalled server ends in the catch block
                    // instead of hanging the thread.
                    connectTimeout = 8000
                    readTimeout = 8000
                    instanceFollowRedirects = true
                }
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                // An empty body or bytes that BitmapFactory cannot decode leave the initials in
                // place.
                if (bytes.isEmpty()) return@thread
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
                runOnUiThread {
                    // If the activity is finishing by the time the bitmap is ready, the views are
                    // left alone.
                    if (isFinishing) return@runOnUiThread
                    photo.setImageBitmap(bmp)
                    photo.visibility = View.VISIBLE
                    letter.visibility = View.GONE
                }
            } catch (_: Exception) {
            }
        }
    }

    /** 1–2 letter avatar initials. */
    private fun initials(name: String): String {
        // Splits on runs of whitespace and drops empty pieces, so "  ann   lee " gives ["ann",
        // "lee"].
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "?"
            // One word gives up to its first two letters, so "madonna" becomes "MA". Two or more
            // words give the first letters of the first two, so "ann lee" becomes "AL", and a
            // blank name gives "?".
            parts.size == 1 -> parts[0].take(2).uppercase()
            else -> "${parts[0].firstOrNull() ?: ' '}${parts[1].firstOrNull() ?: ' '}".uppercase()
        }
    }

    /** Deterministic letter background color from the name. */
    private fun avatarColor(name: String): Int {
        val palette = intArrayOf(
            0xFF5B8DEF.toInt(), 0xFF30A46C.toInt(), 0xFFE5484D.toInt(),
            0xFFD4A017.toInt(), 0xFF8B5CF6.toInt(), 0xFF0891B2.toInt(),
        )
        var h = 0
        // This is a 31-multiplier string hash whose Int arithmetic wraps on overflow, so the same
        // name always maps to the same color. For example, "A" gives 65, and 65 % 6 = 5 picks the
        // last palette entry.
        for (ch in name) h = h * 31 + ch.code
        return palette[Math.abs(h) % palette.size]
    }
}
