/*
 * Tracks a single ringing incoming call in volatile fields: call id, chat id, user id, avatar,
 * video flag and whether the full-screen UI is forced. The ids are mirrored into SharedPreferences
 * with a 90-second expiry, so later readers can still find the ring after memory state is lost.
 * showIncomingUi is the main path: it checks gates and suppression, records state, and picks one
 * of two modes. The first is a quiet foreground-service notification plus IncomingCallActivity,
 * used when the screen is locked or off or the app is not resumed; the second is a CallStyle
 * notification with answer and decline actions. Both modes start IncomingCallService. dismiss
 * undoes this and opens a 15-second suppression window that blocks a repeated ring for the same
 * call.
 */
package ru.ixnonia.app

import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

object CallNotify {
  /**
   * Channel for the low-importance notification used alongside the full-screen activity;
   * ensureChannel keeps this id and CHANNEL and deletes other channels with the same prefix.
   */
  private const val CHANNEL_FGS = "ixnonia_incoming_call_fgs_v1"
  /**
   * One notification id for both notification kinds, so posting one replaces the other and
   * clearRingingUi cancels whichever is shown.
   */
  const val NOTIF_ID = 73111
  private const val PREFS = "ixnonia"
  private const val RING_CALL_ID = "ring_call_id"
  private const val RING_CHAT_ID = "ring_chat_id"
  /**
   * persistRing stores now + 90 000 ms, and each peek reader treats any read at or after that time
   * as expired.
   */
  private const val RING_TTL_MS = 90_000L

  /**
   * Together with activeChatId, lets showIncomingUi refresh only the ringer when a repeated push
   * arrives for the chat already ringing.
   */
  @Volatile
  private var active = false

  @Volatile
  private var activeUserId = 0

  /**
   * Set by showIncomingUi and reset by clearRingingUi; picks quiet FGS vs CallStyle in
   * buildIncomingNotification and lets tryLaunchFullUi proceed even while the app is resumed.
   */
  @Volatile
  private var forceFullUi = false

  @Volatile
  private var activeChatId = 0

  @Volatile
  private var activeCallId = ""

  @Volatile
  private var activeVideo = false

  /**
   * The memory value wins; only when it is blank and a context is given does it fall back to the
   * persisted id, which an expired TTL clears as a side effect.
   */
  fun activeCallId(ctx: Context? = null): String {
    if (activeCallId.isNotBlank()) return activeCallId
    return ctx?.let { peekPersistedCallId(it) } ?: ""
  }

  fun activeVideo() = activeVideo

  @Volatile
  private var activeAvatar = ""

  fun activeAvatar() = activeAvatar

  fun currentChatId() = activeChatId

  /**
   * A blank id or non-positive chat/user id keeps the current value, but the persist call always
   * runs and restarts the 90-second TTL.
   */
  fun setActiveCallId(ctx: Context, id: String, chatId: Int = 0, userId: Int = 0) {
    if (id.isNotBlank()) activeCallId = id
    if (chatId > 0) activeChatId = chatId
    if (userId > 0) activeUserId = userId
    persistRing(ctx, activeCallId, if (chatId > 0) chatId else activeChatId, if (userId > 0) userId else activeUserId)
  }

  /**
   * Same memory-then-preferences fallback as activeCallId; 0 means no user is known.
   */
  fun activeUserId(ctx: Context? = null): Int {
    if (activeUserId > 0) return activeUserId
    return ctx?.let { peekPersistedUserId(it) } ?: 0
  }

  fun setActiveAvatar(avatar: String) {
    if (avatar.isNotBlank()) activeAvatar = avatar.trim()
  }

  /**
   * Write failures are swallowed by runCatching and apply() writes asynchronously. The expiry uses
   * wall-clock time, unlike the suppression window, which uses elapsedRealtime.
   */
  private fun persistRing(ctx: Context, callId: String, chatId: Int, userId: Int = activeUserId) {
    runCatching {
      ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(RING_CALL_ID, callId)
        .putInt(RING_CHAT_ID, chatId)
        .putInt("ring_user_id", userId)
        .putLong("ring_until_ms", System.currentTimeMillis() + RING_TTL_MS)
        .apply()
    }
  }

  /**
   * ring_until_ms is set to 0 rather than removed, and readers treat 0 as no expiry, so they then
   * get the defaults of the removed keys. Only the in-memory user id is reset here; dismiss resets
   * the call and chat ids.
   */
  fun clearPersistedRing(ctx: Context) {
    runCatching {
      ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove(RING_CALL_ID)
        .remove(RING_CHAT_ID)
        .remove("ring_user_id")
        .putLong("ring_until_ms", 0L)
        .apply()
    }
    activeUserId = 0
  }

  /**
   * Example: stored at T with until = T + 90 000; a read at T + 90 000 or later clears all ring
   * keys and returns 0. The return inside the runCatching lambda exits this function directly.
   */
  private fun peekPersistedUserId(ctx: Context): Int {
    return runCatching {
      val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val until = p.getLong("ring_until_ms", 0L)
      if (until > 0L && System.currentTimeMillis() >= until) {
        clearPersistedRing(ctx)
        return 0
      }
      p.getInt("ring_user_id", 0)
    }.getOrDefault(0)
  }

  /**
   * Same expiry handling as peekPersistedUserId, with an empty string as the no-value result.
   */
  private fun peekPersistedCallId(ctx: Context): String {
    return runCatching {
      val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val until = p.getLong("ring_until_ms", 0L)
      if (until > 0L && System.currentTimeMillis() >= until) {
        clearPersistedRing(ctx)
        return ""
      }
      p.getString(RING_CALL_ID, "") ?: ""
    }.getOrDefault("")
  }

  /**
   * Unlike the other readers this one is public and has no in-memory counterpart here; expiry is
   * handled the same way.
   */
  fun peekPersistedChatId(ctx: Context): Int {
    return runCatching {
      val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val until = p.getLong("ring_until_ms", 0L)
      if (until > 0L && System.currentTimeMillis() >= until) {
        clearPersistedRing(ctx)
        return 0
      }
      p.getInt(RING_CHAT_ID, 0)
    }.getOrDefault(0)
  }

  fun isForceFullUi() = forceFullUi

  private const val CHANNEL = "ixnonia_incoming_call_v17"
  private const val TAG = "IxnoniaCall"

  const val ACTION_END = "ru.ixnonia.app.END_INCOMING_CALL"

  const val ACTION_CANCELED = "ru.ixnonia.app.CALL_CANCELED"
  private const val SUPPRESS_MS = 15_000L

  /**
   * Case-insensitive substring match on the Russian and English words for video, so any body
   * mentioning either counts.
   */
  fun bodyLooksLikeVideo(body: String?): Boolean {
    if (body == null) return false
    return body.contains("видео", ignoreCase = true) || body.contains("video", ignoreCase = true)
  }

  /**
   * An explicit false flag does not override the body check: resolveVideo(false, "Video call")
   * returns true.
   */
  fun resolveVideo(flag: Boolean?, body: String?): Boolean {
    return flag == true || bodyLooksLikeVideo(body)
  }

  /**
   * Deadline on the elapsedRealtime clock, so wall-clock changes do not shorten or extend the
   * window; 0 means no window.
   */
  @Volatile
  private var suppressUntilElapsed = 0L

  @Volatile
  private var suppressChatId = 0

  @Volatile
  private var suppressCallId = ""

  /**
   * Checks run in this order. Outside the window the result is false. If both call ids are known,
   * an exact match decides. Two known but different chat ids give false. A given chat id must
   * equal the suppressed one. With neither id given, any recorded suppression counts. Example:
   * suppressed chat 5 / call "a", query (5, "b") gives false because the call ids decide first.
   */
  fun isSuppressed(chatId: Int, callId: String = ""): Boolean {
    if (SystemClock.elapsedRealtime() >= suppressUntilElapsed) return false
    val sid = suppressCallId
    if (callId.isNotBlank() && sid.isNotBlank()) return callId == sid
    // Другой чат — не мешаем другому звонку
    if (chatId > 0 && suppressChatId > 0 && chatId != suppressChatId) return false
    if (chatId > 0) return chatId == suppressChatId
    return sid.isNotBlank() || suppressChatId > 0
  }

  /**
   * The default callId reads activeCallId at call time; dismiss captures and passes it before
   * clearing the field.
   */
  private fun markSuppressed(chatId: Int, callId: String = activeCallId) {
    suppressChatId = chatId
    suppressCallId = callId
    suppressUntilElapsed = SystemClock.elapsedRealtime() + SUPPRESS_MS
    Log.i(TAG, "suppress chat=$chatId call=${callId.take(12)} ${SUPPRESS_MS}ms")
  }

  /**
   * A chatId of 0 or below clears any window; a positive chatId clears it only when it matches the
   * suppressed chat.
   */
  fun clearSuppress(chatId: Int = 0) {
    if (chatId <= 0 || chatId == suppressChatId) {
      suppressUntilElapsed = 0L
      suppressChatId = 0
      suppressCallId = ""
    }
  }

  /**
   * Does not draw UI itself; it hands the call to CallAccount.reportIncoming. With honorSuppress
   * false the caller forces the ring, so a matching suppression window is cleared first.
   */
  fun show(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    honorSuppress: Boolean = true,
    video: Boolean? = null
  ) {
    if (honorSuppress && isSuppressed(chatId)) {
      Log.i(TAG, "show ignored suppressed chat=$chatId")
      return
    }
    if (!honorSuppress) clearSuppress(chatId)
    CallAccount.reportIncoming(ctx, title, body, chatId, resolveVideo(video, body))
  }

  /**
   * Runs before every build. Android keeps an existing channel's sound and importance when the
   * same id is created again, so leftover ids with the same prefix are deleted and only the two
   * current ids are created.
   */
  fun ensureChannel(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (ch in nm.notificationChannels.toList()) {
      if (ch.id.startsWith("ixnonia_incoming_call") && ch.id != CHANNEL && ch.id != CHANNEL_FGS) {
        runCatching { nm.deleteNotificationChannel(ch.id) }
      }
    }
    nm.createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        ctx.getString(R.string.channel_incoming_calls),
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = ctx.getString(R.string.channel_incoming_calls_desc)
        // The channel itself plays no sound; the vibration pattern waits 0 ms, then repeats 800 ms
        // on and 800 ms off.
        setSound(null, null)
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 800, 800)
        setBypassDnd(true)
        setShowBadge(false)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
    )
    nm.createNotificationChannel(
      NotificationChannel(
        CHANNEL_FGS,
        ctx.getString(R.string.channel_call_screen),
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = ctx.getString(R.string.channel_call_screen_desc)
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
    )
    Log.i(TAG, "channels $CHANNEL / $CHANNEL_FGS")
  }

  private fun canNotify(ctx: Context): Boolean = NotifyHelper.notificationsAllowed(ctx)

  /** Экран заблокирован или погашен. */
  fun needsFullIncomingScreen(ctx: Context): Boolean {
    runCatching {
      val km = ctx.getSystemService(KeyguardManager::class.java)
      if (km != null && km.isKeyguardLocked) return true
    }
    runCatching {
      val pm = ctx.getSystemService(PowerManager::class.java)
      if (pm != null && !pm.isInteractive) return true
    }
    return false
  }

  fun showIncomingUi(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    video: Boolean,
    avatar: String = activeAvatar,
    /** Кольцо по user-push (не текущий linked slot) — не трогаем overlay активного звонка. */
    forOtherSlot: Boolean = false,
    /** User id of the ringing slot; 0 keeps the current one. */
    userId: Int = 0
  ) {
    val app = ctx.applicationContext
    // A ring for the current slot can be vetoed by AppState.allowNativeCallUi; a ring for another
    // slot skips that gate and is only blocked while a decline is pending.
    if (!forOtherSlot && !AppState.allowNativeCallUi(app)) {
      Log.i(TAG, "showIncomingUi blocked (fg/decline) chat=$chatId")
      return
    }
    if (forOtherSlot && AppState.isDeclinePending(app)) {
      Log.i(TAG, "showIncomingUi blocked decline other-slot chat=$chatId user=$userId")
      return
    }
    // Uses the persisted call id when memory is empty, so the suppression check can still match by
    // call id.
    val cid = activeCallId(app)
    if (isSuppressed(chatId, cid)) {
      Log.i(TAG, "showIncomingUi suppressed chat=$chatId call=${cid.take(12)}")
      return
    }
    if (avatar.isNotBlank()) activeAvatar = avatar.trim()
    if (userId > 0) activeUserId = userId
    activeVideo = video
    // For a repeated push on the chat already ringing, only the ringer restarts; the avatar, user
    // and video fields above have already been updated, but the notifications and persisted state
    // are left unchanged.
    if (active && activeChatId == chatId) {
      IncomingRinger.start(app, false)
      Log.i(TAG, "showIncomingUi already active chat=$chatId — ringer refresh")
      return
    }
    ensureChannel(app)
    activeChatId = chatId
    active = true
    // Persist ring state for action receivers.
    persistRing(app, activeCallId, chatId, if (userId > 0) userId else activeUserId)
    // Экран заблокирован/фон → полный UI (IncomingCallActivity).
    forceFullUi = needsFullIncomingScreen(app) || (!AppState.mainResumed && !forOtherSlot)
    Log.i(TAG, "showIncomingUi forceFullUi=$forceFullUi resumed=${AppState.mainResumed} other=$forOtherSlot user=$userId chat=$chatId call=${activeCallId.take(12)} av=${activeAvatar.take(8)}")
    wakeScreen(app)

    // Example: userId 0 with activeUserId 42 passes 42 to both the notification and the service.
    val resolvedUserId = if (userId > 0) userId else activeUserId
    val notif = buildIncomingNotification(app, title, body, chatId, video, activeCallId, resolvedUserId)
    // In full-UI mode the quiet notification is not posted here; it only reaches the system
    // through IncomingCallService.
    if (!forceFullUi) {
      postNotification(app, notif)
    }
    // If the foreground service fails to start, this path starts the ringer itself and falls back
    // to launching the activity or posting the notification directly.
    try {
      IncomingCallService.start(app, title, body, chatId, video, notif, resolvedUserId)
    } catch (e: Exception) {
      Log.w(TAG, "FGS failed", e)
      IncomingRinger.start(app, true)
      if (forceFullUi) {
        tryLaunchFullUi(app, title, body, chatId, video, resolvedUserId)
      } else {
        postNotification(app, notif)
      }
    }

    // The launch is posted to the main looper, and by then clearRingingUi or a decline may already
    // have run, so both are rechecked before launching.
    if (forceFullUi) {
      Handler(Looper.getMainLooper()).post {
        if (!isActive()) return@post
        if (AppState.isDeclinePending(app)) return@post
        tryLaunchFullUi(app, title, body, chatId, video, resolvedUserId)
      }
    }

    Log.i(TAG, "showIncomingUi mode=${if (forceFullUi) "full" else "callstyle"} chat=$chatId other=$forOtherSlot")
  }

  /** Foreground Service без слота в шторке (полный UI поверх). */
  fun buildQuietFgsNotification(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    video: Boolean,
    callId: String = activeCallId(ctx),
    userId: Int = activeUserId(ctx)
  ): Notification {
    // The default arguments already resolve these, but explicitly passed blank or 0 values are
    // resolved again here.
    ensureChannel(ctx)
    val cid = callId.ifBlank { activeCallId(ctx) }
    val uid = if (userId > 0) userId else activeUserId(ctx)
    // The request code is 9000 + chatId % 1000, e.g. chat 12345 gives 9345. tryLaunchFullUi and
    // the CallStyle builder use the same code, so under FLAG_UPDATE_CURRENT the latest extras win.
    // Chats whose ids differ by a multiple of 1000 also share the code.
    val fullPi = activityPi(
      ctx,
      9000 + (chatId % 1000),
      fullUiIntent(ctx, title, body, chatId, video, cid, userId = uid)
    )
    // Silent, low priority and without actions; only a tap opens the activity, and the
    // notification times out after 60 s.
    return NotificationCompat.Builder(ctx, CHANNEL_FGS)
      .setSmallIcon(R.drawable.ic_stat_ixnonia)
      .setContentTitle(title.ifBlank { ctx.getString(R.string.incoming_call) })
      .setContentText(
        body.ifBlank {
          ctx.getString(if (video) R.string.video_call else R.string.audio_call)
        }
      )
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setAutoCancel(false)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(fullPi)
      .setSilent(true)
      .setTimeoutAfter(60_000L)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setOnlyAlertOnce(true)
      .build()
  }

  /** Явный запуск экрана звонка (lock / фон). */
  fun tryLaunchFullUi(ctx: Context, title: String, body: String, chatId: Int, video: Boolean, userId: Int = activeUserId(ctx)) {
    val app = ctx.applicationContext
    val uid = if (userId > 0) userId else activeUserId(app)
    // The launch is skipped only when nothing forces full UI, the screen is unlocked and
    // interactive, and the main activity is resumed.
    if (!forceFullUi && !needsFullIncomingScreen(app) && AppState.mainResumed) {
      Log.i(TAG, "tryLaunchFullUi skipped — app foreground unlocked")
      return
    }
    // Both a direct startActivity and a send of the matching PendingIntent run, each with its own
    // failure handling. On Android 14+ the PendingIntent carries the creator's background-start
    // permission.
    runCatching {
      app.startActivity(fullUiIntent(app, title, body, chatId, video, userId = uid))
      Log.i(TAG, "tryLaunchFullUi startActivity ok user=$uid")
    }.onFailure { e -> Log.w(TAG, "tryLaunchFullUi failed", e) }
    runCatching {
      activityPi(app, 9000 + (chatId % 1000), fullUiIntent(app, title, body, chatId, video, userId = uid)).send()
    }
  }

  /**
   * Normal incoming-call UI (tap → full screen, answer/decline in notification).
   */
  fun buildCallStyleNotification(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    video: Boolean,
    callId: String = activeCallId(ctx),
    userId: Int = activeUserId(ctx)
  ): Notification {
    ensureChannel(ctx)
    val cid = callId.ifBlank { activeCallId(ctx) }
    val uid = if (userId > 0) userId else activeUserId(ctx)
    val fullPi = activityPi(
      ctx,
      9000 + (chatId % 1000),
      fullUiIntent(ctx, title, body, chatId, video, cid, userId = uid)
    )
    // Answer and decline are broadcasts to CallActionReceiver with codes 9100 and 9200 + chat %
    // 1000, so they never replace each other or the 9000-range content intent.
    val answerPi = broadcastPi(
      ctx,
      9100 + (chatId % 1000),
      Intent(ctx, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_ANSWER)
        .putExtra("chat_id", chatId)
        .putExtra("video", video)
        .putExtra("call_id", cid)
        .putExtra("user_id", uid)
    )
    val declinePi = broadcastPi(
      ctx,
      9200 + (chatId % 1000),
      Intent(ctx, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_DECLINE)
        .putExtra("chat_id", chatId)
        .putExtra("call_id", cid)
        .putExtra("user_id", uid)
    )

    val caller = Person.Builder()
      .setName(title.ifBlank { ctx.getString(R.string.incoming_call) })
      .setImportant(true)
      .build()
    // forIncomingCall takes the decline intent before the answer intent.
    val call = NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answerPi)
      .setIsVideo(video)
    // Uses the high-importance channel and the same PendingIntent for the tap and the full-screen
    // intent. With onlyAlertOnce false, every repost under NOTIF_ID alerts again.
    return NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_ixnonia)
      .setContentTitle(title.ifBlank { ctx.getString(R.string.incoming_call) })
      .setContentText(
        body.ifBlank {
          ctx.getString(if (video) R.string.video_call else R.string.audio_call)
        }
      )
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(false)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(fullPi)
      .setFullScreenIntent(fullPi, true)
      .setTimeoutAfter(60_000L)
      .setStyle(call)
      .setColorized(true)
      .setColor(0xFF22C55E.toInt())
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setOnlyAlertOnce(false)
      .build()
  }

  /**
   * The choice depends on forceFullUi at build time, so it only matches the current ring after
   * showIncomingUi has set that flag.
   */
  fun buildIncomingNotification(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    video: Boolean,
    callId: String = activeCallId(ctx),
    userId: Int = activeUserId(ctx)
  ): Notification {
    return if (forceFullUi) {
      buildQuietFgsNotification(ctx, title, body, chatId, video, callId, userId)
    } else {
      buildCallStyleNotification(ctx, title, body, chatId, video, callId, userId)
    }
  }

  fun buildNotification(ctx: Context, title: String, body: String, chatId: Int, video: Boolean): Notification {
    return buildIncomingNotification(ctx, title, body, chatId, video, activeCallId(ctx), activeUserId(ctx))
  }

  /**
   * FLAG_IMMUTABLE keeps the sender from changing the extras, and FLAG_UPDATE_CURRENT replaces the
   * extras of an existing PendingIntent with the same request code.
   */
  private fun activityPi(ctx: Context, req: Int, intent: Intent): PendingIntent {
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val opts = ActivityOptions.makeBasic()
        .setPendingIntentCreatorBackgroundActivityStartMode(
          ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        )
      PendingIntent.getActivity(ctx, req, intent, flags, opts.toBundle())
    } else {
      PendingIntent.getActivity(ctx, req, intent, flags)
    }
  }

  private fun broadcastPi(ctx: Context, req: Int, intent: Intent): PendingIntent {
    return PendingIntent.getBroadcast(
      ctx,
      req,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /** Полный экран входящего — тап открывает алерт, не чат. */
  fun fullUiIntent(
    ctx: Context,
    title: String,
    body: String,
    chatId: Int,
    video: Boolean,
    callId: String = activeCallId(ctx),
    avatar: String = activeAvatar,
    userId: Int = activeUserId(ctx)
  ): Intent = Intent(ctx, IncomingCallActivity::class.java).apply {
    // NEW_TASK is required when starting from the application context. SINGLE_TOP with CLEAR_TOP
    // reuses a running IncomingCallActivity instead of stacking another.
    addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_NO_USER_ACTION
    )
    putExtra("title", title)
    putExtra("body", body)
    putExtra("chat_id", chatId)
    putExtra("incoming_call", true)
    putExtra("video", video)
    putExtra("call_id", callId)
    putExtra("avatar", avatar)
    // A userId of 0 or below falls back to the active or persisted user id.
    putExtra("user_id", if (userId > 0) userId else activeUserId(ctx))
  }

  /**
   * Posts under NOTIF_ID, replacing any earlier ringing notification; missing permission or a
   * SecurityException is logged, not thrown.
   */
  fun postNotification(ctx: Context, notif: Notification) {
    if (!canNotify(ctx)) {
      Log.w(TAG, "notifications not allowed")
      return
    }
    try {
      NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notif)
    } catch (e: SecurityException) {
      Log.w(TAG, "notify denied", e)
    }
  }

  /** Remove ringing UI (full screen + CallStyle). */
  fun clearRingingUi(ctx: Context, stopRing: Boolean = true) {
    val app = ctx.applicationContext
    // The flags are reset first, so the delayed launch posted by showIncomingUi sees the call as
    // inactive and skips.
    active = false
    forceFullUi = false
    if (stopRing) IncomingRinger.stop(app)
    IncomingCallService.stop(app)
    // Cancels through both the platform and compat managers, then once more 200 ms later on the
    // main thread.
    runCatching {
      (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
    }
    runCatching { NotificationManagerCompat.from(app).cancel(NOTIF_ID) }
    // Закрыть IncomingCallActivity.
    runCatching {
      // The broadcast is limited to this app's package.
      app.sendBroadcast(Intent(ACTION_END).setPackage(app.packageName))
    }
    // Дубли cancel() после FGS/call API
    Handler(Looper.getMainLooper()).postDelayed({
      runCatching { NotificationManagerCompat.from(app).cancel(NOTIF_ID) }
    }, 200)
    Log.i(TAG, "clearRingingUi")
  }

  /** Stop notification + ring + telecom overlay locally. */
  fun dismiss(ctx: Context, suppress: Boolean = true) {
    // The chat and call ids are captured before being cleared. A chat id of 0 reuses the
    // previously suppressed chat, and the captured call id still lets isSuppressed match a
    // repeated push for 15 s.
    val chat = activeChatId
    val cid = activeCallId
    if (suppress) markSuppressed(if (chat > 0) chat else suppressChatId, cid)
    clearRingingUi(ctx)
    activeChatId = 0
    activeCallId = ""
    activeAvatar = ""
    clearPersistedRing(ctx)
    val conn = CallAccount.current
    // The telecom connection is only disconnected and destroyed when suppress is true; with false
    // it stays in CallAccount.current.
    if (conn != null && suppress) {
      CallAccount.current = null
      runCatching {
        conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        conn.destroy()
      }
    }
    Log.i(TAG, "dismiss chat=$chat suppress=$suppress")
  }

  /** Только глушим звонок, CallStyle остаётся. */
  fun stopChannelRing(ctx: Context) {
    IncomingRinger.mute(ctx.applicationContext)
    Log.i(TAG, "stopChannelRing — muted, leave CallStyle")
  }

  /**
   * Only clears the flag; it does not stop the ringer, the service or the notification.
   */
  fun stopRing() {
    active = false
  }

  /**
   * Only sets the flag that isActive and showIncomingUi read.
   */
  fun startRing(ctx: Context) {
    active = true
    Log.i(TAG, "startRing no-op (channel ringtone)")
  }

  fun isActive() = active

  /**
   * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and ON_AFTER_RELEASE
   * keeps it on briefly after the immediate release.
   */
  fun wakeScreen(ctx: Context) {
    runCatching {
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      @Suppress("DEPRECATION")
      val wl = pm.newWakeLock(
        PowerManager.FULL_WAKE_LOCK or
          PowerManager.ACQUIRE_CAUSES_WAKEUP or
          PowerManager.ON_AFTER_RELEASE,
        "ixnonia:incoming_call"
      )
      wl.acquire(3_000L)
      wl.release()
    }
  }

  /** Activity не запускается — только FSI. */
  fun launchFullUi(ctx: Context, title: String, body: String, chatId: Int, video: Boolean) {
    Log.i(TAG, "launchFullUi skipped (FSI only)")
  }

  /**
   * Passes the default avatar and slot settings; all gating and suppression checks happen in
   * showIncomingUi.
   */
  fun showDirect(ctx: Context, title: String, body: String, chatId: Int, video: Boolean) {
    showIncomingUi(ctx, title, body, chatId, video)
  }

  /**
   * The pre-check matches by chat only; showIncomingUi checks again, this time including the call
   * id.
   */
  fun showUi(ctx: Context, title: String, body: String, chatId: Int, video: Boolean, honorSuppress: Boolean = true) {
    if (honorSuppress && isSuppressed(chatId)) return
    showIncomingUi(ctx, title, body, chatId, video)
  }
}
