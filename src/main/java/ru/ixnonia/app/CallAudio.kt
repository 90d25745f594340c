/*
 * Runs call audio for one activity: communication mode, audio focus, routing between speaker,
 * headset or Bluetooth, and earpiece, the volume-key stream, a loudness boost and the proximity
 * wake lock. setCallAudio is the entry point; with active=false it calls reset, otherwise it takes
 * focus, registers device listeners and calls applyRoute. applyRoute routes through routeApi31 or
 * routeLegacy, then syncs the volume stream, loudness, proximity lock and earpiece hold. Device
 * callbacks, the communication-device listener and delayed runnables on mainHandler read the
 * shared fields (inCall, speakerOn, usingHeadset, routedDeviceType, lastRouteAt) to decide whether
 * to route again, with lastRouteAt used as a rate limit.
 */
package ru.ixnonia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * The device callback, the communication-device listener and the timed runnables all do their work
 * through mainHandler or the main executor, so shared fields are touched on the main looper as
 * long as the public methods are called there too.
 */
class CallAudio(private val activity: AppCompatActivity) {
  companion object {
    private const val TAG = "IxnoniaCallAudio"
    /**
     * Gap after the last route before applyRoute accepts the reason "drift", checked by
     * canCorrectDrift.
     */
    private const val DRIFT_COOLDOWN_MS = 4000L
    /**
     * Minimum time since lastRouteAt before the earpiece hold or the communication-device listener
     * may route again.
     */
    private const val HOLD_ROUTE_MIN_MS = 600L
    /**
     * Offsets from scheduleReaffirmPasses; onReaffirmPass waits the difference between neighbours,
     * so the delays are 800, 1200 and 2000 ms.
     */
    private val REAFFIRM_AT_MS = longArrayOf(800L, 2000L, 4000L)
    private const val HOLD_TICK_MS = 400L
  }

  private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Desired call state; the posted callbacks check it again after hopping threads, because reset
   * may have run in between.
   */
  private var inCall = false
  private var speakerOn = false
  private var usingHeadset = false
  /**
   * True only when startSco ran here, so stopSco can tell SCO started by this class from SCO that
   * was already on.
   */
  private var scoStarted = false
  private var focusRequest: AudioFocusRequest? = null
  private var proximityLock: PowerManager.WakeLock? = null
  private var loudness: LoudnessEnhancer? = null
  /**
   * Speaker flag of the last applyRoute, or null before the first route after reset; setCallAudio
   * compares against it.
   */
  private var routedSpeaker: Boolean? = null
  /** Тип устройства, на которое мы последний раз направили звук. */
  private var routedDeviceType: Int? = null
  private var deviceCallbackRegistered = false
  private var commListenerRegistered = false
  /**
   * elapsedRealtime of the last applied route; 0 means no route since reset, and several gates
   * treat 0 as "allowed".
   */
  private var lastRouteAt = 0L

  /**
   * Gain in millibels of the current enhancer; kept together with loudness so an equal gain skips
   * recreation.
   */
  private var loudnessGainMb: Int? = null
  /**
   * Index into REAFFIRM_AT_MS of the pass that runs next.
   */
  private var reaffirmPass = 0

  /**
   * После set — короткие повторные проверки маршрута с паузами
   * (REAFFIRM_AT_MS), не постоянный цикл.
   */
  private val reaffirmGrace: Runnable = Runnable { onReaffirmPass() }

  /** При подключении/отключении устройств во время звонка заново применяем маршрут. */
  private val deviceCallback: AudioDeviceCallback =
    object : AudioDeviceCallback() {
      // inCall is checked both before and after the post, since the call can end while the post
      // waits; the "devices-" reason lets applyRoute drop bursts within 1500 ms of the last route.
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        if (!inCall) return
        mainHandler.post {
          if (inCall) applyRoute("devices-added")
        }
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        if (!inCall) return
        mainHandler.post {
          if (inCall) applyRoute("devices-removed")
        }
      }
    }

  /**
   * Polls every HOLD_TICK_MS while the call is on the earpiece and reposts itself until speaker,
   * headset or call end stops it, or until syncEarpieceHold or reset removes it.
   */
  private val earpieceHold: Runnable =
    object : Runnable {
      override fun run() {
        if (!inCall || speakerOn || usingHeadset) return
        try {
          // Только дешёвые проверки каждые 400 мс. Полное принуждение earpiece
          // через applyRoute — только если звук ушёл на динамик.
          if (am.isSpeakerphoneOn) {
            am.isSpeakerphoneOn = false
            Log.i(TAG, "earpiece-hold speakerphoneOff")
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cur =
              try {
                am.getCommunicationDevice()?.getType()
              } catch (_: Exception) {
                null
              }
            // Drift here means the system reports the built-in speaker while the earpiece is
            // wanted. Example: last route at 10000 ms and now 10500 ms gives 500 < 600, so this
            // tick skips and a later tick routes.
            val driftEarpiece =
              cur != null &&
                cur == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            if (driftEarpiece) {
              val now = SystemClock.elapsedRealtime()
              if (now - lastRouteAt >= HOLD_ROUTE_MIN_MS) {
                applyRoute("earpiece-hold")
              }
            }
          }
        } catch (e: Exception) {
          Log.w(TAG, "earpiece-hold", e)
        }
        // The condition is read again because applyRoute above may have changed usingHeadset.
        if (inCall && !speakerOn && !usingHeadset) {
          mainHandler.postDelayed(this, HOLD_TICK_MS)
        }
      }
    }

  // Made on first use, under the API 31 checks of register/unregister: the listener type does not
  // exist before API 31, so making it at construction would fail there.
  @Suppress("DEPRECATION")
  private val commDeviceListener by lazy {
    // Created on first access; ensureCommDeviceListener touches it only on API 31 and later.
    AudioManager.OnCommunicationDeviceChangedListener { device ->
      if (!inCall) return@OnCommunicationDeviceChangedListener
      mainHandler.post {
        if (!inCall) return@post
        // Маршрут применяем заново только при реальном drift и не сразу после
        // предыдущего applyRoute.
        if (!routeDrifted(speakerOn)) {
          Log.i(TAG, "comm-changed ok type=${device?.getType()}")
          return@post
        }
        val now = SystemClock.elapsedRealtime()
        // Unlike canCorrectDrift, this skip applies only when a route has happened since reset
        // (lastRouteAt > 0).
        if (lastRouteAt > 0L && now - lastRouteAt < HOLD_ROUTE_MIN_MS) {
          Log.i(TAG, "comm-changed skip recent type=${device?.getType()}")
          return@post
        }
        applyRoute("comm-changed")
      }
    }
  }

  /**
   * inCall and speakerOn are stored before reset or applyRoute run, since both read them.
   * speakerChanged is true on the first set after reset, when the call was inactive, or when the
   * speaker flag differs from the last route. Example: routed speaker=false and
   * setCallAudio(false, true) again gives false, so only the volume stream is synced.
   */
  fun setCallAudio(speaker: Boolean, active: Boolean) {
    val wasActive = inCall
    val prevSpk = routedSpeaker
    val speakerChanged = prevSpk == null || prevSpk != speaker || !wasActive
    inCall = active
    speakerOn = speaker
    if (!active) {
      reset()
      return
    }
    activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
    requestFocus()
    try {
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Exception) {}
    if (!wasActive) {
      // The volume floor is applied only on the move from inactive to active, so later calls keep
      // the user's volume.
      ensureCallVolumeFloor()
    }
    ensureDeviceCallback()
    ensureCommDeviceListener()
    // Cancels pending passes so a repeated set never runs an old schedule next to a new one.
    mainHandler.removeCallbacks(reaffirmGrace)
    if (!speakerChanged) {
      // Повторный set без смены speaker — маршрут не трогаем.
      syncVolumeControlStream()
    } else {
      applyRoute("set")
      scheduleReaffirmPasses()
    }
    syncEarpieceHold()
  }

  fun reset() {
    // State is cleared first so that any runnable or posted callback that still runs sees inCall
    // false and returns.
    inCall = false
    speakerOn = false
    usingHeadset = false
    routedSpeaker = null
    routedDeviceType = null
    lastRouteAt = 0L
    loudnessGainMb = null
    reaffirmPass = 0
    mainHandler.removeCallbacks(reaffirmGrace)
    mainHandler.removeCallbacks(earpieceHold)
    releaseLoudness()
    releaseProximity()
    unregisterDeviceCallback()
    unregisterCommDeviceListener()
    stopSco()
    clearRoute()
    abandonFocus()
    // Leaves the device with speakerphone off, normal mode and the default volume-key stream; each
    // system call is guarded so one failure does not stop the rest.
    try { am.isSpeakerphoneOn = false } catch (_: Exception) {}
    try { am.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
    activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  fun isInCall(): Boolean = inCall

  /**
   * Speaker is reported from the requested flag, not checked against the system; "headset" is also
   * returned when a headset is only present but not routed.
   */
  fun routeLabel(): String {
    if (!inCall) return "none"
    if (speakerOn) return "speaker"
    // BT / проводная гарнитура выбрана как communication device (не динамик).
    if (usingHeadset || hasHeadsetDevice()) return "headset"
    return "earpiece"
  }

  /** Есть ли сейчас гарнитура/BT/USB для звонка. */
  fun hasHeadsetDevice(): Boolean {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (
          am.availableCommunicationDevices.any { isHeadsetType(it.type) } ||
          am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isHeadsetType(it.type) }
        ) {
          return true
        }
      } else if (am.isWiredHeadsetOn || hasBluetoothScoDevice()) {
        return true
      }
    } catch (_: Exception) {}
    return false
  }

  /**
   * Works while inCall, or when the mode is already MODE_IN_COMMUNICATION without inCall. Headset
   * and speaker step STREAM_MUSIC and the earpiece steps STREAM_VOICE_CALL; on the speaker
   * STREAM_VOICE_CALL also moves silently. Loudness is refreshed after, because its gain depends
   * on how close the volume is to the maximum.
   */
  fun adjustCallVolume(up: Boolean) {
    val inComm =
      try { am.mode == AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) { false }
    if (!inCall && !inComm) return
    try {
      val usingSpeaker = speakerOn || (!usingHeadset && isActuallyOnSpeaker())
      // Наушники/BT и спикер: STREAM_MUSIC (на спикере ещё и STREAM_VOICE_CALL).
      // Earpiece: STREAM_VOICE_CALL.
      val primary =
        if (usingHeadset && !speakerOn) AudioManager.STREAM_MUSIC
        else if (usingSpeaker) AudioManager.STREAM_MUSIC
        else AudioManager.STREAM_VOICE_CALL
      activity.setVolumeControlStream(primary)
      bumpStream(primary, up, true)
      if (usingSpeaker && primary == AudioManager.STREAM_MUSIC) {
        // Второй поток — без SHOW_UI.
        bumpStream(AudioManager.STREAM_VOICE_CALL, up, false)
      }
      refreshLoudness()
    } catch (e: Exception) {
      Log.w(TAG, "adjustCallVolume", e)
    }
  }

  /**
   * Moves one step, clamped to 0..max. Example: cur 5 of max 5 with up gives next 5, so nothing is
   * set and nothing is logged.
   */
  private fun bumpStream(stream: Int, up: Boolean, showUi: Boolean) {
    val max = am.getStreamMaxVolume(stream)
    if (max <= 0) return
    val cur = am.getStreamVolume(stream)
    val next = (if (up) cur + 1 else cur - 1).coerceIn(0, max)
    if (next == cur) return
    val flags = if (showUi) AudioManager.FLAG_SHOW_UI else 0
    am.setStreamVolume(stream, next, flags)
    Log.i(
      TAG,
      "call vol stream=$stream $cur → $next / $max ui=$showUi speaker=$speakerOn headset=$usingHeadset"
    )
  }

  /**
   * LoudnessEnhancer со стабильным gain, зависящим от маршрута и от того,
   * близка ли громкость потока к максимуму. Эффект пересоздаётся только при смене gain.
   */
  private fun refreshLoudness() {
    if (!inCall) {
      releaseLoudness()
      return
    }
    try {
      val stream =
        if (usingHeadset && !speakerOn) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL
      val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
      val cur = am.getStreamVolume(stream)
      val nearMax = cur >= max * 85 / 100
      val gain =
        if (speakerOn) {
          // Стабильный gain на speaker; дополнительно к поднятому STREAM_VOICE_CALL.
          if (nearMax) 1100 else 850
        } else if (usingHeadset) {
          if (nearMax) 350 else 120
        } else {
            if (nearMax) 500 else 200
        }
      // Тот же gain — эффект не пересоздаём.
      if (loudness != null && loudnessGainMb == gain) return
      releaseLoudness()
      loudness =
        LoudnessEnhancer(0).apply {
          setTargetGain(gain)
          enabled = true
        }
      loudnessGainMb = gain
      Log.i(TAG, "LoudnessEnhancer gain=${gain}mB speaker=$speakerOn headset=$usingHeadset nearMax=$nearMax")
    } catch (e: Exception) {
      Log.w(TAG, "LoudnessEnhancer unavailable", e)
      loudness = null
      loudnessGainMb = null
    }
  }

  private fun releaseLoudness() {
    try {
      loudness?.enabled = false
      loudness?.release()
    } catch (_: Exception) {}
    loudness = null
    loudnessGainMb = null
  }

  // ── routing ────────────────────────────────────────────────────────────────

  @Suppress("DEPRECATION")
  private fun applyRoute(reason: String) {
    // Two gates: "devices-" reasons are dropped within 1500 ms of a route that happened since
    // reset, and "drift" waits for canCorrectDrift.
    val now = SystemClock.elapsedRealtime()
    if (reason.startsWith("devices-") &&
      lastRouteAt > 0L &&
      now - lastRouteAt < 1500L
    ) {
      Log.i(TAG, "route skip $reason (recent ${now - lastRouteAt}ms)")
      return
    }
    if (reason == "drift" && !canCorrectDrift(now)) {
      Log.i(TAG, "route skip $reason (cooldown)")
      return
    }
    // The syncs come after route because route sets usingHeadset, and stream choice, loudness
    // gain, proximity and earpiece hold all read it.
    route(speakerOn)
    routedSpeaker = speakerOn
    lastRouteAt = now
    syncVolumeControlStream()
    refreshLoudness()
    syncProximity()
    syncEarpieceHold()
    Log.i(TAG, "route reason=$reason speaker=$speakerOn headset=$usingHeadset")
  }

  /**
   * Routes again only if the real output no longer matches speakerOn; each pass schedules the next
   * one.
   */
  private fun onReaffirmPass() {
    if (!inCall) return
    val pass = reaffirmPass
    if (routeDrifted(speakerOn)) {
      applyRoute("reaffirm-grace-$pass")
    } else {
      Log.i(TAG, "reaffirm-grace-$pass skip (stable)")
    }
    reaffirmPass++
    if (reaffirmPass < REAFFIRM_AT_MS.size) {
      // After pass 0 the delay is 2000-800 = 1200 ms, after pass 1 it is 2000 ms; after pass 2
      // reaffirmPass is 3 and scheduling stops.
      val delta = REAFFIRM_AT_MS[reaffirmPass] - REAFFIRM_AT_MS[pass]
      if (delta > 0L) mainHandler.postDelayed(reaffirmGrace, delta)
    }
  }

  private fun scheduleReaffirmPasses() {
    mainHandler.removeCallbacks(reaffirmGrace)
    reaffirmPass = 0
    mainHandler.postDelayed(reaffirmGrace, REAFFIRM_AT_MS[0])
  }

  private fun syncEarpieceHold() {
    // Removing first keeps a single pending hold from this method even when it runs many times.
    mainHandler.removeCallbacks(earpieceHold)
    if (inCall && !speakerOn && !usingHeadset) {
      mainHandler.postDelayed(earpieceHold, HOLD_TICK_MS)
    }
  }

  /**
   * Uses the same stream choice as adjustCallVolume, so hardware keys and the in-app buttons act
   * on the same stream.
   */
  private fun syncVolumeControlStream() {
    try {
      val usingSpeaker = speakerOn || (!usingHeadset && isActuallyOnSpeaker())
      activity.setVolumeControlStream(
        when {
          usingHeadset && !speakerOn -> AudioManager.STREAM_MUSIC
          usingSpeaker -> AudioManager.STREAM_MUSIC
          else -> AudioManager.STREAM_VOICE_CALL
        }
      )
    } catch (_: Exception) {}
  }

  private fun canCorrectDrift(now: Long = SystemClock.elapsedRealtime()): Boolean =
    lastRouteAt <= 0L || now - lastRouteAt >= DRIFT_COOLDOWN_MS

  /** Есть drift: гарнитуры нет, а динамик включён/выключен не так, как нужно. */
  private fun routeDrifted(wantSpeaker: Boolean): Boolean {
    if (usingHeadset || hasHeadsetDevice()) return false
    return try {
      isActuallyOnSpeaker() != wantSpeaker
    } catch (_: Exception) {
      false
    }
  }

  /**
   * On API 31 and later the communication device type decides; a null or non-headset unknown type
   * falls back to the speakerphone flag, and a headset type counts as not on speaker.
   */
  private fun isActuallyOnSpeaker(): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val type = am.getCommunicationDevice()?.getType()
        when (type) {
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> true
          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> false
          null -> am.isSpeakerphoneOn
          else -> if (isHeadsetType(type)) false else am.isSpeakerphoneOn
        }
      } else {
        am.isSpeakerphoneOn
      }
    } catch (_: Exception) {
      false
    }
  }

  @Suppress("DEPRECATION")
  private fun route(speaker: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      routeApi31(speaker)
    } else {
      routeLegacy(speaker)
    }
  }

  @Suppress("DEPRECATION")
  private fun routeApi31(speaker: Boolean) {
    try {
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Exception) {}

    val devices: List<AudioDeviceInfo> =
      try {
        am.availableCommunicationDevices
      } catch (e: Exception) {
        Log.w(TAG, "availableCommunicationDevices", e)
        emptyList()
      }

    if (speaker) {
      usingHeadset = false
      stopSco()
      // Идемпотентно: если звук уже на динамике, не делаем clear+set.
      val already =
        try {
          am.isSpeakerphoneOn &&
            am.getCommunicationDevice()?.let {
              it.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } == true ||
            (am.getCommunicationDevice() == null && am.isSpeakerphoneOn)
        } catch (_: Exception) {
          false
        }
      // Keeps the route only if this class also set the speaker last, so a speaker state reached
      // some other way is set again.
      if (already && routedDeviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
        Log.i(TAG, "route keep speakerphone")
        boostSpeakerStream()
        return
      }
      // The communication device is cleared before speakerphone is set, so an earlier earpiece or
      // headset choice does not stay in place.
      try { am.clearCommunicationDevice() } catch (_: Exception) {}
      try { am.isSpeakerphoneOn = true } catch (_: Exception) {}
      routedDeviceType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      Log.i(TAG, "route speakerphoneOn=true")
      boostSpeakerStream()
      return
    }

    try { am.isSpeakerphoneOn = false } catch (_: Exception) {}
    val headset = pickHeadset(devices)
    val target: AudioDeviceInfo? =
      if (headset != null) {
        usingHeadset = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
          maybeStartSco(headset)
        }
        headset
      } else {
        usingHeadset = false
        stopSco()
        // When no earpiece is listed, target is null and the communication device is left as it
        // is.
        devices.firstOrNull { it.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
      }

    if (target != null) {
      val cur =
        try { am.getCommunicationDevice()?.getType() } catch (_: Exception) { null }
      // Уже на нужном устройстве — повторно не переключаем.
      if (routedDeviceType == target.type &&
        cur == target.type &&
        !am.isSpeakerphoneOn
      ) {
        Log.i(TAG, "route keep type=${target.type}")
        return
      }
      try {
        am.setCommunicationDevice(target)
        // routedDeviceType changes only when setCommunicationDevice did not throw.
        routedDeviceType = target.type
        Log.i(
          TAG,
          "setCommunicationDevice type=${target.type} name=${target.productName} was=$cur"
        )
      } catch (e: Exception) {
        Log.w(TAG, "setCommunicationDevice failed", e)
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun routeLegacy(speaker: Boolean) {
    try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
    val wired =
      try { am.isWiredHeadsetOn } catch (_: Exception) { false }
    val bluetoothOut = hasBluetoothScoDevice()

    if (speaker) {
      usingHeadset = false
      stopSco()
      am.isSpeakerphoneOn = true
      boostSpeakerStream()
      return
    }

    am.isSpeakerphoneOn = false
    if (bluetoothOut) {
      usingHeadset = true
      startSco()
    } else {
      usingHeadset = wired
      stopSco()
    }
  }

  /**
   * Only raises the volume. Example: max 7 gives floor 7*70/100 = 4, so cur 2 becomes 4 and cur 5
   * stays.
   */
  private fun boostSpeakerStream() {
    // На динамике поднимаем STREAM_VOICE_CALL минимум до ~70% max.
    try {
      val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
      if (max <= 0) return
      val cur = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
      val floor = (max * 70 / 100).coerceAtLeast(1)
      if (cur < floor) {
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, floor, 0)
        Log.i(TAG, "speaker stream $cur → $floor / $max")
      }
    } catch (_: Exception) {}
  }

  /**
   * The first type in order that is present wins, so with both SCO and a wired headset listed, SCO
   * is chosen; BLE speaker follows on API 34 and later.
   */
  private fun pickHeadset(devices: List<AudioDeviceInfo>): AudioDeviceInfo? {
    val order = intArrayOf(
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
      AudioDeviceInfo.TYPE_HEARING_AID,
    )
    for (t in order) {
      devices.firstOrNull { it.getType() == t }?.let { return it }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      devices.firstOrNull { it.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER }?.let { return it }
    }
    return devices.firstOrNull { isHeadsetType(it.getType()) }
  }

  /**
   * BLE speaker counts as a headset only on API 34 and later.
   */
  private fun isHeadsetType(t: Int): Boolean = when (t) {
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_HEARING_AID -> true
    else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
      t == AudioDeviceInfo.TYPE_BLE_SPEAKER
  }

  /**
   * Exceptions give false.
   */
  private fun hasBluetoothScoDevice(): Boolean {
    return try {
      am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
      }
    } catch (_: Exception) { false }
  }

  @Suppress("DEPRECATION")
  private fun maybeStartSco(device: AudioDeviceInfo) {
    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
      device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
      device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
      startSco()
    } else {
      stopSco()
    }
  }

  @Suppress("DEPRECATION")
  private fun startSco() {
    // scoStarted is set even when SCO was already on, so stopSco will then turn it off.
    try {
      if (!am.isBluetoothScoOn) {
        am.startBluetoothSco()
        am.isBluetoothScoOn = true
      }
      scoStarted = true
    } catch (e: Exception) {
      Log.w(TAG, "startBluetoothSco", e)
    }
  }

  @Suppress("DEPRECATION")
  private fun stopSco() {
    // Both branches turn SCO off; the flag only records whether this class started it.
    if (!scoStarted) {
      try {
        if (am.isBluetoothScoOn) {
          am.isBluetoothScoOn = false
          am.stopBluetoothSco()
        }
      } catch (_: Exception) {}
      return
    }
    scoStarted = false
    try {
      am.isBluetoothScoOn = false
      am.stopBluetoothSco()
    } catch (_: Exception) {}
  }

  /**
   * Before API 31 there is no communication device to clear.
   */
  private fun clearRoute() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try { am.clearCommunicationDevice() } catch (_: Exception) {}
    }
  }

  // ── system callbacks ───────────────────────────────────────────────────────

  private fun ensureDeviceCallback() {
    // The flag prevents registering twice; the handler delivers callbacks on the main looper.
    if (deviceCallbackRegistered) return
    try {
      am.registerAudioDeviceCallback(deviceCallback, mainHandler)
      deviceCallbackRegistered = true
    } catch (e: Exception) {
      Log.w(TAG, "registerAudioDeviceCallback", e)
    }
  }

  private fun unregisterDeviceCallback() {
    if (!deviceCallbackRegistered) return
    try { am.unregisterAudioDeviceCallback(deviceCallback) } catch (_: Exception) {}
    deviceCallbackRegistered = false
  }

  @Suppress("DEPRECATION")
  private fun ensureCommDeviceListener() {
    // The lazy listener is first created here, behind the API 31 check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || commListenerRegistered) return
    try {
      am.addOnCommunicationDeviceChangedListener(activity.mainExecutor, commDeviceListener)
      commListenerRegistered = true
    } catch (e: Exception) {
      Log.w(TAG, "addOnCommunicationDeviceChangedListener", e)
    }
  }

  @Suppress("DEPRECATION")
  private fun unregisterCommDeviceListener() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !commListenerRegistered) return
    try { am.removeOnCommunicationDeviceChangedListener(commDeviceListener) } catch (_: Exception) {}
    commListenerRegistered = false
  }

  // ── misc ───────────────────────────────────────────────────────────────────

  private fun ensureCallVolumeFloor() {
    try {
      val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
      if (max <= 0) return
      val cur = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
      val nearSilent = (max * 20 / 100).coerceAtLeast(1)
      if (cur <= nearSilent) {
        val floor = (max * 55 / 100).coerceAtLeast(1)
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, floor, 0)
        Log.i(TAG, "voice volume floor $cur → $floor / $max")
      }
    } catch (e: Exception) {
      Log.w(TAG, "ensureCallVolumeFloor", e)
    }
  }

  private fun requestFocus() {
    // One request per call period; the focus listener is empty and the result of requestAudioFocus
    // is not checked.
    if (focusRequest != null) return
    val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAcceptsDelayedFocusGain(true)
      .setOnAudioFocusChangeListener { }
      .build()
    focusRequest = req
    am.requestAudioFocus(req)
  }

  /**
   * Clearing the field lets the next call request focus again.
   */
  private fun abandonFocus() {
    focusRequest?.let { am.abandonAudioFocusRequest(it) }
    focusRequest = null
  }

  /**
   * On the earpiece the proximity lock turns the screen off near the ear and keep-screen-on is
   * cleared; on speaker or headset during a call the screen is kept on instead.
   */
  private fun syncProximity() {
    val shouldProximity = inCall && !speakerOn && !usingHeadset
    if (shouldProximity) {
      acquireProximity()
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      releaseProximity()
      if (inCall) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  /**
   * Returns early if a lock is already held or the level is unsupported. The lock is not reference
   * counted and times out after 60*60*1000 = 3600000 ms.
   */
  private fun acquireProximity() {
    if (proximityLock?.isHeld == true) return
    if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
    @Suppress("DEPRECATION")
    val lock = power.newWakeLock(
      PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
      "ixnonia:proximity"
    )
    lock.setReferenceCounted(false)
    lock.acquire(60 * 60 * 1000L)
    proximityLock = lock
  }

  private fun releaseProximity() {
    try {
      if (proximityLock?.isHeld == true) proximityLock?.release()
    } catch (_: Exception) {}
    // The field is cleared even when release throws, so the next acquire builds a new lock.
    proximityLock = null
  }
}
