/*
 * Runs a single WebRTC audio call natively on behalf of a web page. JSON strings from the page
 * start the call, pass in remote SDP and ICE candidates, and mute or hang up; events go back as
 * JavaScript expressions handed to emitToJs on the main thread. ensureInit builds the factory and
 * audio device module once, and they are shared by every call. start tears down any earlier call,
 * then builds the PeerConnection with one local audio track and, for the caller, an offer. Local
 * descriptions pass through tuneOpus; early remote answers and ICE candidates are queued and
 * flushed later; communication mode and tone effects are held for the duration of a call.
 */
package ru.ixnonia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * emitToJs always receives a complete JavaScript expression built by emit, and it is always called
 * from the main looper.
 */
class NativeCallEngine(
  private val appContext: Context,
  private val emitToJs: (String) -> Unit,
) {
  /**
   * WebRTC observer callbacks arrive on WebRTC threads, so emit posts through this main-looper
   * handler before calling emitToJs.
   */
  private val main = Handler(Looper.getMainLooper())
  private val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * egl, adm and factory live until releaseFactory and are reused across calls; pc, localAudio and
   * audioSource belong to a single call.
   */
  private var egl: EglBase? = null
  private var adm: JavaAudioDeviceModule? = null
  private var factory: PeerConnectionFactory? = null
  private var pc: PeerConnection? = null
  private var localAudio: AudioTrack? = null
  private var audioSource: AudioSource? = null
  private var bassBoost: BassBoost? = null
  private var equalizer: Equalizer? = null

  private var callId: String? = null
  private var isCaller = false
  /**
   * These are candidates that arrived before a remote description was set. flushPendingIce drains
   * them, and hangupInternal clears them.
   */
  private val pendingRemoteIce = mutableListOf<IceCandidate>()
  /**
   * Makes the volume floor in enterCommMode run at most once per communication-mode session;
   * leaveCommMode resets it.
   */
  private var volumeFloorApplied = false
  // Remote answer, пришедший до установки локального offer;
  // применяется после успешного setLocalDescription.
  private var pendingRemoteSdp: SessionDescription? = null

  val isReady: Boolean get() = factory != null
  /**
   * A call started with a missing or blank callId still creates pc, yet it reports false here.
   */
  val isInCall: Boolean get() = pc != null && !callId.isNullOrBlank()

  /**
   * Synchronized so that concurrent callers cannot build two factories. If setup fails,
   * releaseFactory frees whatever was partly built, so the next call retries from scratch.
   */
  @Synchronized
  fun ensureInit(): Boolean {
    if (factory != null) return true
    return try {
      PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(appContext)
          .setEnableInternalTracer(false)
          .createInitializationOptions()
      )
      egl = EglBase.create()

      val voiceAttrs =
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()

      // ── Источник микрофона: сначала UNPROCESSED, при ошибке — MIC ──
      val micSource = MediaRecorder.AudioSource.UNPROCESSED
      // If the builder throws for the UNPROCESSED source, the module is rebuilt with MIC. The log
      // line below reports the source attempted, not the one in use.
      adm =
        try {
          buildAdm(voiceAttrs, micSource)
        } catch (e: Exception) {
          Log.w(TAG, "ADM source=$micSource failed, fallback MIC", e)
          buildAdm(voiceAttrs, MediaRecorder.AudioSource.MIC)
        }
      Log.i(TAG, "ADM micSource try=$micSource")
      // A failure to disable the noise suppressor is ignored, and initialization goes on.
      try {
        adm?.setNoiseSuppressorEnabled(false)
      } catch (_: Exception) {}

      // egl was created a few lines above, so it is non-null here.
      val enc = DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true)
      val dec = DefaultVideoDecoderFactory(egl!!.eglBaseContext)
      factory =
        PeerConnectionFactory.builder()
          .setOptions(PeerConnectionFactory.Options())
          .setAudioDeviceModule(adm)
          .setVideoEncoderFactory(enc)
          .setVideoDecoderFactory(dec)
          .createPeerConnectionFactory()
      Log.i(TAG, "PeerConnectionFactory ready")
      true
    } catch (e: Exception) {
      Log.e(TAG, "ensureInit failed", e)
      releaseFactory()
      false
    }
  }

  /**
   * Builds a 48 kHz 16-bit PCM module with hardware echo cancellation and noise suppression turned
   * off. The error callbacks only log, so recording or playback failures never reach the page.
   */
  private fun buildAdm(
    voiceAttrs: AudioAttributes,
    source: Int,
  ): JavaAudioDeviceModule =
    JavaAudioDeviceModule.builder(appContext)
      .setSampleRate(48000)
      .setAudioSource(source)
      .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
      .setAudioAttributes(voiceAttrs)
      .setUseHardwareAcousticEchoCanceler(false)
      .setUseHardwareNoiseSuppressor(false)
      .setUseLowLatency(false)
      .setAudioRecordErrorCallback(
        object : JavaAudioDeviceModule.AudioRecordErrorCallback {
          override fun onWebRtcAudioRecordInitError(msg: String?) {
            Log.e(TAG, "audioRecord init: $msg")
          }
          override fun onWebRtcAudioRecordStartError(
            code: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
            msg: String?,
          ) {
            Log.e(TAG, "audioRecord start: $code $msg")
          }
          override fun onWebRtcAudioRecordError(msg: String?) {
            Log.e(TAG, "audioRecord: $msg")
          }
        },
      )
      .setAudioTrackErrorCallback(
        object : JavaAudioDeviceModule.AudioTrackErrorCallback {
          override fun onWebRtcAudioTrackInitError(msg: String?) {
            Log.e(TAG, "audioTrack init: $msg")
          }
          override fun onWebRtcAudioTrackStartError(
            code: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
            msg: String?,
          ) {
            Log.e(TAG, "audioTrack start: $code $msg")
          }
          override fun onWebRtcAudioTrackError(msg: String?) {
            Log.e(TAG, "audioTrack: $msg")
          }
        },
      )
      .createAudioDeviceModule()

  /**
   * Returns false if initialization fails. Any earlier call is torn down first without an "ended"
   * event, and that also drops ICE candidates queued before this start.
   */
  fun start(json: String): Boolean {
    if (!ensureInit()) return false
    hangupInternal(notifyJs = false)

    return try {
      val o = JSONObject(json)
      // A missing callId becomes an empty string, and a missing caller flag means this side
      // answers.
      callId = o.optString("callId", "")
      isCaller = o.optBoolean("caller", false)
      val iceServers = parseIce(o.optJSONArray("iceServers"))

      val cfg =
        PeerConnection.RTCConfiguration(iceServers).apply {
          sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
          continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
          bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }

      // Communication mode is entered before the connection exists. Every failure below goes
      // through the catch, which calls hangupInternal, and that leaves the mode again.
      enterCommMode()

      val observer =
        object : PeerConnection.Observer {
          override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
          // Every state change is sent as "ice". CONNECTED and COMPLETED each also emit
          // "connected", so the page can receive "connected" twice in one call.
          override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            emit(
              "ice",
              JSONObject()
                .put("callId", callId)
                .put("state", state?.name ?: ""),
            )
            if (state == PeerConnection.IceConnectionState.CONNECTED ||
              state == PeerConnection.IceConnectionState.COMPLETED
            ) {
              emit("connected", JSONObject().put("callId", callId))
            }
          }
          override fun onIceConnectionReceivingChange(receiving: Boolean) {}
          override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
          // Null candidates are skipped; each local candidate goes to the page with its mid, line
          // index and SDP text.
          override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            emit(
              "ice_candidate",
              JSONObject()
                .put("callId", callId)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp),
            )
          }
          override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
          override fun onAddStream(stream: MediaStream?) {}
          override fun onRemoveStream(stream: MediaStream?) {}
          override fun onDataChannel(dc: DataChannel?) {}
          override fun onRenegotiationNeeded() {}
          // The event always reports kind audio, whatever the receiver carries.
          override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            emit("remote_track", JSONObject().put("callId", callId).put("kind", "audio"))
          }
          override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            emit(
              "pc",
              JSONObject()
                .put("callId", callId)
                .put("state", newState?.name ?: ""),
            )
          }
        }

      // A null connection makes start fail without emitting "started"; the catch below leaves
      // communication mode, as for any other failure.
      pc = factory!!.createPeerConnection(cfg, observer) ?: throw IllegalStateException("no peer connection")

      // ── Отключаем обработку микрофона (echoCancellation/autoGain и пр.) ──
      val audioConstraints = MediaConstraints().apply {
        // Each of these legacy processing constraints is set to false as mandatory, so the audio
        // source is created with none of them enabled.
        mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"))
        mandatory.add(MediaConstraints.KeyValuePair("googAudioMirroring", "false"))
      }
      audioSource = factory!!.createAudioSource(audioConstraints)
      localAudio = factory!!.createAudioTrack("ixnonia_a0", audioSource)
      localAudio?.setEnabled(true)
      pc!!.addTrack(localAudio, listOf("ixnonia_stream"))

      // The encoding bitrate is raised before any offer is created.
      bumpAudioBitrate(pc!!)

      // Only the caller creates an offer; the callee waits for a remote offer in
      // setRemoteDescription. "started" is emitted once the offer is requested, before it has been
      // created or set.
      if (isCaller) {
        pc!!.createOffer(sdpObserver("offer"), MediaConstraints())
      }
      emit("started", JSONObject().put("callId", callId))
      true
    } catch (e: Exception) {
      Log.e(TAG, "start failed", e)
      hangupInternal(false)
      false
    }
  }

  /**
   * Returns false when there is no connection, when the JSON is malformed or when type is neither
   * offer nor answer; the return inside the when exits the whole function.
   */
  fun setRemoteDescription(json: String): Boolean {
    val p = pc ?: return false
    return try {
      val o = JSONObject(json)
      val type =
        when (o.getString("type")) {
          "offer" -> SessionDescription.Type.OFFER
          "answer" -> SessionDescription.Type.ANSWER
          else -> return false
        }
      val sdp = SessionDescription(type, o.getString("sdp"))
      // Caller получает answer раньше, чем локальный offer готов
      if (type == SessionDescription.Type.ANSWER && p.localDescription == null) {
        pendingRemoteSdp = sdp
        Log.i(TAG, "queue remote answer until local offer")
        return true
      }
      applyRemoteDescription(p, sdp)
      true
    } catch (e: Exception) {
      Log.e(TAG, "setRemoteDescription", e)
      false
    }
  }

  /**
   * After a successful set, the queued ICE candidates are flushed first. A remote offer then
   * triggers createAnswer, whose result goes through the same tuning and local_sdp path as an
   * offer. Failures are only logged.
   */
  private fun applyRemoteDescription(p: PeerConnection, sdp: SessionDescription) {
    p.setRemoteDescription(
      object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) {}
        override fun onSetSuccess() {
          flushPendingIce()
          if (sdp.type == SessionDescription.Type.OFFER) {
            p.createAnswer(sdpObserver("answer"), MediaConstraints())
          }
        }
        override fun onCreateFailure(error: String?) {
          Log.e(TAG, "setRemote create fail $error")
        }
        override fun onSetFailure(error: String?) {
          Log.e(TAG, "setRemote fail $error")
        }
      },
      sdp,
    )
  }

  /**
   * A candidate is queued when there is no connection or no remote description yet;
   * applyRemoteDescription flushes the queue once a description is set.
   */
  fun addIceCandidate(json: String): Boolean {
    return try {
      val o = JSONObject(json)
      val c =
        IceCandidate(
          o.getString("sdpMid"),
          o.getInt("sdpMLineIndex"),
          o.getString("candidate"),
        )
      val p = pc
      if (p != null && p.remoteDescription != null) {
        p.addIceCandidate(c)
      } else {
        pendingRemoteIce.add(c)
      }
      true
    } catch (e: Exception) {
      Log.e(TAG, "addIceCandidate", e)
      false
    }
  }

  /**
   * Has no effect when no call is active, because localAudio is null then.
   */
  fun setMuted(muted: Boolean) {
    localAudio?.setEnabled(!muted)
  }

  /**
   * The "ended" event is sent only when the call had a non-blank callId.
   */
  fun hangup() = hangupInternal(true)

  /**
   * The track and source are disposed before the connection (dispose also closes it), and the
   * queues are cleared, so nothing left from this call reaches the next one.
   */
  private fun hangupInternal(notifyJs: Boolean) {
    try { localAudio?.dispose() } catch (_: Exception) {}
    localAudio = null
    try { audioSource?.dispose() } catch (_: Exception) {}
    audioSource = null
    try { pc?.dispose() } catch (_: Exception) {}
    pc = null
    pendingRemoteIce.clear()
    pendingRemoteSdp = null
    leaveCommMode()
    // callId is read before it is cleared so that the "ended" event still carries it.
    val id = callId
    callId = null
    if (notifyJs && !id.isNullOrBlank()) {
      emit("ended", JSONObject().put("callId", id))
    }
  }

  /**
   * The queue is copied and cleared before any candidate is added. A failing candidate is logged,
   * and the rest are still tried.
   */
  private fun flushPendingIce() {
    val p = pc ?: return
    val list = pendingRemoteIce.toList()
    pendingRemoteIce.clear()
    for (c in list) {
      try { p.addIceCandidate(c) } catch (e: Exception) { Log.w(TAG, "flush ice", e) }
    }
  }

  /**
   * One observer serves both offers and answers; typeHint only labels log lines. A created
   * description is rewritten by tuneOpus and set as local. Once the set succeeds, the tuned SDP is
   * sent to the page and then any queued remote answer is applied.
   */
  private fun sdpObserver(typeHint: String): SdpObserver =
    object : SdpObserver {
      override fun onCreateSuccess(desc: SessionDescription?) {
        desc ?: return
        val tuned = SessionDescription(desc.type, tuneOpus(desc.description))
        pc?.setLocalDescription(
          object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {}
            override fun onSetSuccess() {
              emit(
                "local_sdp",
                JSONObject()
                  .put("callId", callId)
                  .put("type", tuned.type.canonicalForm())
                  .put("sdp", tuned.description),
              )
              // The queued answer is cleared before it is applied, so a second local set cannot
              // apply it again.
              val queued = pendingRemoteSdp
              pendingRemoteSdp = null
              val peer = pc
              if (queued != null && peer != null) {
                Log.i(TAG, "flush queued remote ${queued.type}")
                applyRemoteDescription(peer, queued)
              }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { Log.e(TAG, "setLocal fail $error") }
          },
          tuned,
        )
      }
      override fun onSetSuccess() {}
      override fun onCreateFailure(error: String?) { Log.e(TAG, "create $typeHint fail $error") }
      override fun onSetFailure(error: String?) { Log.e(TAG, "set $typeHint fail $error") }
    }

  /**
   * Entries that are not objects, or that have no usable urls, are skipped. urls may be a single
   * string or an array; credentials are set only when both username and credential are non-blank.
   * For example, an object whose urls is a single string and which has no credential gives one
   * server with one URL and no credentials.
   */
  private fun parseIce(arr: JSONArray?): List<PeerConnection.IceServer> {
    if (arr == null) return emptyList()
    val out = mutableListOf<PeerConnection.IceServer>()
    for (i in 0 until arr.length()) {
      val s = arr.optJSONObject(i) ?: continue
      val urls = s.opt("urls")
      val list = mutableListOf<String>()
      when (urls) {
        is String -> list.add(urls)
        is JSONArray -> for (j in 0 until urls.length()) list.add(urls.getString(j))
      }
      if (list.isEmpty()) continue
      val b = PeerConnection.IceServer.builder(list)
      val u = s.optString("username", "")
      val c = s.optString("credential", "")
      if (u.isNotBlank() && c.isNotBlank()) b.setUsername(u).setPassword(c)
      out.add(b.createIceServer())
    }
    return out
  }

  private fun tuneOpus(sdp: String): String {
    // Takes the payload type of the first stereo Opus rtpmap, matched case-insensitively. Without
    // such a line, the SDP is returned unchanged.
    val m = Regex("a=rtpmap:(\\d+) opus/48000/2", RegexOption.IGNORE_CASE).find(sdp) ?: return sdp
    val pt = m.groupValues[1]
    val params =
      "minptime=20;ptime=20;useinbandfec=1;usedtx=0;stereo=0;cbr=0;maxaveragebitrate=192000;maxplaybackrate=48000;sprop-maxcapturerate=48000"
    // Any existing fmtp line for that payload type has its parameters replaced entirely; otherwise
    // a new fmtp line is inserted right after the rtpmap. For payload 111, "a=fmtp:111
    // minptime=10;useinbandfec=1" becomes "a=fmtp:111 minptime=20;ptime=20;...".
    val re = Regex("a=fmtp:$pt ([^\\r\\n]*)")
    var out =
      if (re.containsMatchIn(sdp)) re.replace(sdp, "a=fmtp:$pt $params")
      else sdp.replace(m.value, m.value + "\r\na=fmtp:$pt $params")
    // An a=ptime:20 line is added after the Opus rtpmap only when the SDP has no ptime line
    // anywhere.
    if (!Regex("(?m)^a=ptime:").containsMatchIn(out)) {
      out = Regex("(?m)^(a=rtpmap:$pt opus/48000/2)").replace(out, "$1\r\na=ptime:20")
    }
    return out
  }

  /**
   * Sets a 192 kbps maximum on every encoding of each audio sender; senders with no encodings are
   * left alone. Any exception is logged and the call goes on.
   */
  private fun bumpAudioBitrate(peer: PeerConnection) {
    try {
      for (sender in peer.senders) {
        if (sender.track()?.kind() != "audio") continue
        val params = sender.parameters
        if (params.encodings.isNullOrEmpty()) continue
        for (enc in params.encodings) {
          enc.maxBitrateBps = 192_000
        }
        sender.setParameters(params)
      }
    } catch (e: Exception) {
      Log.w(TAG, "bumpAudioBitrate", e)
    }
  }

  /**
   * The voice-call volume is raised only when it is at or below 20% of its maximum. With a maximum
   * of 15, nearSilent is 3 and floor is 8 (15*55/100 truncated), so a volume of 2 becomes 8. With
   * a maximum of 5 the values are 1 and 2.
   */
  private fun enterCommMode() {
    try {
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      if (!volumeFloorApplied) {
        volumeFloorApplied = true
        val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        if (max > 0) {
          val cur = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
          val nearSilent = (max * 20 / 100).coerceAtLeast(1)
          if (cur <= nearSilent) {
            val floor = (max * 55 / 100).coerceAtLeast(1)
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, floor, 0)
          }
        }
      }
    } catch (_: Exception) {}
    // Tone effects are attached even when the mode or volume change threw.
    attachToneFx()
  }

  /**
   * Effects are released first. The flag is reset so that the next call checks the volume again,
   * and then the mode returns to normal.
   */
  private fun leaveCommMode() {
    releaseToneFx()
    volumeFloorApplied = false
    try { am.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
  }

  /** BassBoost + Equalizer — объём низов, без AGC/NS. */
  private fun attachToneFx() {
    releaseToneFx()
    try {
      val boost = BassBoost(0, 0)
      boost.setEnabled(true)
      // 0..1000. Сильно поднимаем полосу тела голоса
      boost.setStrength(700.toShort())
      bassBoost = boost
      Log.i(TAG, "BassBoost on strength=700")
    } catch (e: Exception) {
      Log.w(TAG, "BassBoost unavailable", e)
      bassBoost = null
    }
    try {
      val eq = Equalizer(0, 0)
      eq.setEnabled(true)
      // Gains are fractions of the band's upper limit hi. With hi 1500, bands 0 and 1 get 975,
      // band 2 gets 675, band 3 gets 450 and band 4 gets 150; bands past the fifth keep their
      // level.
      val range = eq.bandLevelRange
      val hi = range[1]
      val lowBoost = (hi * 65 / 100).toShort().coerceAtMost(hi)
      val midBoost = (hi * 45 / 100).toShort().coerceAtMost(hi)
      val presence = (hi * 30 / 100).toShort().coerceAtMost(hi)
      // Уровни полос в mB: низы, середина, присутствие, верх
      val bands = eq.numberOfBands
      if (bands > 0) eq.setBandLevel(0, lowBoost)
      if (bands > 1) eq.setBandLevel(1, lowBoost)
      if (bands > 2) eq.setBandLevel(2, midBoost)
      if (bands > 3) eq.setBandLevel(3, presence)
      if (bands > 4) eq.setBandLevel(4, (hi * 10 / 100).toShort())
      Log.i(TAG, "Equalizer bands=$bands low=${lowBoost} mid=${midBoost} presence=${presence}")
      equalizer = eq
    } catch (e: Exception) {
      Log.w(TAG, "Equalizer unavailable", e)
      equalizer = null
    }
  }

  /**
   * Each effect is disabled before it is released, and both references are cleared even if release
   * throws.
   */
  private fun releaseToneFx() {
    try { bassBoost?.setEnabled(false); bassBoost?.release() } catch (_: Exception) {}
    bassBoost = null
    try { equalizer?.setEnabled(false); equalizer?.release() } catch (_: Exception) {}
    equalizer = null
  }

  /**
   * The payload is wrapped as {"type": type, "data": payload}. Posting to one handler keeps events
   * in the order they were emitted.
   */
  private fun emit(type: String, payload: JSONObject) {
    val msg = JSONObject().put("type", type).put("data", payload)
    // JSONObject.quote turns the message into a JS string literal that the page parses back. If
    // window.__ixnoniaNativeCall is absent, the expression does nothing.
    val js =
      "window.__ixnoniaNativeCall && window.__ixnoniaNativeCall(JSON.parse(${JSONObject.quote(msg.toString())}))"
    main.post { emitToJs(js) }
  }

  /**
   * Ends any call silently, then disposes the factory before releasing the audio module and EGL.
   * Afterwards isReady is false, and ensureInit builds everything again.
   */
  private fun releaseFactory() {
    hangupInternal(false)
    try { factory?.dispose() } catch (_: Exception) {}
    factory = null
    try { adm?.release() } catch (_: Exception) {}
    adm = null
    try { egl?.release() } catch (_: Exception) {}
    egl = null
  }

  companion object {
    private const val TAG = "IxnoniaNativeCall"
    const val PREF_KEY = "native_call_media"

    /**
     * The flag lives in the "ixnonia" preferences and reads false until it has been set.
     */
    fun enabled(ctx: Context): Boolean =
      ctx.applicationContext.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        .getBoolean(PREF_KEY, false)

    /**
     * apply() stores the value in memory at once and writes it to disk asynchronously.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
      ctx.applicationContext.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        .edit().putBoolean(PREF_KEY, on).apply()
    }
  }
}
