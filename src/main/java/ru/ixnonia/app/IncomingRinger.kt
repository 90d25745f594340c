/*
 * Plays the incoming-call signal as sound, vibration or both, chosen from the ringer mode and the
 * ring-stream volume. All state sits in this singleton: a phone-side player, a headset player, a
 * fallback Ringtone, the start time and a mute flag, all changed under one lock. Every real start
 * first tears down the previous signal through stopLocked, then starts players with fallbacks,
 * then vibration, and finally records the start time. Both stop and mute go through stopLocked,
 * but only mute leaves a flag that makes later non-forced starts return early.
 */
package ru.ixnonia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

/**
 * Сигнал входящего звонка: звук и/или вибрация по текущему режиму звонка.
 *  - все операции под одним замком; перед стартом старый плеер всегда останавливается;
 *  - принудительный setMode(NORMAL), потом mode/ring;
 *  - наушники: тихий RING в телефон и MUSIC в гарнитуру через preferred device;
 *  - если плееры не запустились — запасной Ringtone.
 */
object IncomingRinger {

    /**
     * One tag for every log line, so the whole ring sequence can be filtered together.
     */
    private const val TAG = "IxnoniaCall"

    /**
     * Phone-side player; the ALARM, RING and fallback-ALARM players all use this slot.
     */
    @Volatile private var player: MediaPlayer? = null
    /**
     * Headset player, filled only when startMediaPlayer is called with storeBt = true.
     */
    @Volatile private var playerBt: MediaPlayer? = null
    /**
     * Fallback set only by startRingtone, so stopLocked can stop it later.
     */
    @Volatile private var ringtone: Ringtone? = null
    /**
     * elapsedRealtime of the last completed start, or 0 after any stop; it drives the 2-second
     * restart guard.
     */
    @Volatile private var startedAtElapsed: Long = 0L
    /**
     * Single lock for start, stop, mute and isPlaying, so no reader sees the slots halfway through
     * a restart.
     */
    private val sync = Any()

    /**
     * Any one of the three sources playing counts as playing, and an exception from a player
     * counts as not playing.
     */
    fun isPlaying(): Boolean = synchronized(sync) {
        try {
            when {
                player?.isPlaying == true -> true
                playerBt?.isPlaying == true -> true
                ringtone?.isPlaying == true -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Set only by mute; cleared by stop and by any start that gets past the early returns.
     */
    @Volatile private var muted: Boolean = false

    fun isMuted(): Boolean = muted

    /**
     * force skips both the mute check and the restart guard. Example: a start at t=10000 ms while
     * still playing makes a call at t=11500 a no-op (1500 < 2000), while a call at t=12100
     * restarts.
     */
    fun start(ctx: Context, force: Boolean = false): Unit = synchronized(sync) {
        if (!force && muted) {
            Log.i(TAG, "IncomingRinger muted — skip start")
            return
        }
        if (!force &&
            isPlayingUnlocked() &&
            startedAtElapsed > 0L &&
            SystemClock.elapsedRealtime() - startedAtElapsed < 2_000L
        ) {
            Log.i(TAG, "IncomingRinger already playing — skip restart")
            return
        }
        // Реальный старт/перезапуск снимает mute.
        muted = false
        // This also zeroes startedAtElapsed and abandons focus, so the new start begins from empty
        // slots.
        stopLocked(ctx) // старый плеер останавливаем до запуска нового

        val app = ctx.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            // A failure to set the mode is ignored and ringing continues.
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}

        val mode = am.ringerMode
        val ringVol = am.getStreamVolume(AudioManager.STREAM_RING)
        // Silent mode gives neither sound nor vibration, vibrate mode gives vibration only, and
        // normal mode with ring volume 0 also gives vibration only.
        val wantSound = mode == AudioManager.RINGER_MODE_NORMAL && ringVol > 0
        val wantVib = mode == AudioManager.RINGER_MODE_VIBRATE ||
            mode == AudioManager.RINGER_MODE_NORMAL
        // Looked up even without sound, but only the sound branch and the log use it.
        val bt = findHeadsetOutput(am)

        Log.i(
            TAG,
            "IncomingRinger start force=$force mode=$mode ring=$ringVol sound=$wantSound vib=$wantVib bt=${bt?.type}"
        )

        if (wantSound) {
            // Фокус берём только когда есть звук.
            try {
                // The result of the focus request is not looked at, and playback goes ahead either
                // way.
                am.requestAudioFocus(
                    null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            } catch (_: Exception) {}

            // The phone and headset players are tried independently. The ALARM player and then the
            // Ringtone are tried only when both fail, so one working output is enough.
            if (bt != null) {
                // обычный RING в телефон тихо + MUSIC в гарнитуру
                val okPhone = startMediaPlayer(app, AudioManager.STREAM_RING, 0.28f)
                val okBt = startMediaPlayer(app, AudioManager.STREAM_MUSIC, 1f, preferred = bt, storeBt = true)
                // Because || short-circuits, startRingtone runs only when the ALARM player also
                // fails.
                if (!okPhone && !okBt && !startMediaPlayer(app, AudioManager.STREAM_ALARM)) {
                    startRingtone(app)
                }
                Log.i(TAG, "IncomingRinger headset phone=$okPhone bt=$okBt")
            } else {
                // ALARM первым, затем RING, затем Ringtone.
                val ok = startMediaPlayer(app, AudioManager.STREAM_ALARM) ||
                    startMediaPlayer(app, AudioManager.STREAM_RING) ||
                    startRingtone(app)
                if (ok) {
                    Log.i(TAG, "IncomingRinger speaker audio ok (wantSound, ALARM-first)")
                } else {
                    Log.w(TAG, "IncomingRinger: no audio started")
                }
            }
        }

        // Vibration does not depend on whether any audio started.
        if (wantVib) {
            startVib(app)
        }
        // Время старта — чтобы не перезапускать звонок повторно в течение 2 с
        startedAtElapsed = SystemClock.elapsedRealtime()
    }

    /** Останавливает звук и вибрацию. */
    fun stop(ctx: Context): Unit = synchronized(sync) {
        // stop всегда снимает mute
        muted = false
        stopLocked(ctx)
        Log.i(TAG, "IncomingRinger stop")
    }

    /**
     * Unlike stop, this leaves muted set, so later non-forced starts are skipped until a forced
     * start or a stop.
     */
    fun mute(ctx: Context) {
        synchronized(sync) {
            muted = true
            stopLocked(ctx)
            Log.i(TAG, "IncomingRinger mute")
        }
    }

    /**
     * Same check as isPlaying without taking the lock, for use inside start, which already holds
     * it.
     */
    private fun isPlayingUnlocked(): Boolean = try {
        when {
            player?.isPlaying == true -> true
            playerBt?.isPlaying == true -> true
            ringtone?.isPlaying == true -> true
            else -> false
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Falls back from the default ringtone to the settings URI and then to the default
     * notification sound.
     */
    private fun ringUri(app: Context): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: Settings.System.DEFAULT_RINGTONE_URI
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * The priority order decides, not the device list order. With wired headphones and A2DP both
     * connected, A2DP is returned. An exception gives null, which means no headset.
     */
    private fun findHeadsetOutput(am: AudioManager): AudioDeviceInfo? = try {
        val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val order = intArrayOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )
        var found: AudioDeviceInfo? = null
        for (t in order) {
            found = outs.firstOrNull { it.type == t }
            if (found != null) break
        }
        found
    } catch (_: Exception) {
        null
    }

    /**
     * Looping and ring attributes are set only on P and later; older versions play with the
     * Ringtone defaults. Returns false when getRingtone gives null or throws.
     */
    private fun startRingtone(app: Context): Boolean = try {
        val ring = ringUri(app)
        val rt = RingtoneManager.getRingtone(app, ring)
        if (rt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rt.isLooping = true
                rt.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .build()
            }
            rt.play()
            ringtone = rt
            Log.i(TAG, "IncomingRinger Ringtone ok")
            true
        } else false
    } catch (e: Exception) {
        Log.w(TAG, "IncomingRinger Ringtone failed", e)
        false
    }

    /**
     * The stream picks both the usage and the legacy stream type. volume is a per-player scale
     * from 0 to 1, applied after prepare. Returns true only once start has returned.
     */
    private fun startMediaPlayer(
        app: Context,
        stream: Int,
        volume: Float = 1f,
        preferred: AudioDeviceInfo? = null,
        storeBt: Boolean = false
    ): Boolean = try {
        val ring = ringUri(app)
        val usage = when (stream) {
            AudioManager.STREAM_MUSIC -> AudioAttributes.USAGE_MEDIA
            AudioManager.STREAM_ALARM -> AudioAttributes.USAGE_ALARM
            else -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        }
        // storeBt picks the slot, so the phone player and the headset player can run at the same
        // time. The player takes its slot at once, so a failure below releases this player.
        MediaPlayer().also { if (storeBt) playerBt = it else player = it }.apply {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            setOnErrorListener { _, what, extra ->
                Log.w(TAG, "ringer mp error $what $extra")
                true
            }
            setDataSource(app, ring)
            isLooping = true
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(stream)
                    .build()
            )
            // Below P the preference is skipped, and the player follows normal routing for its
            // stream.
            if (preferred != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                preferredDevice = preferred
            }
            // prepare is synchronous, so a bad URI or a failure to open throws here into the
            // catch.
            prepare()
            setVolume(volume, volume)
            start()
        }
        Log.i(TAG, "IncomingRinger MediaPlayer ok stream=$stream vol=$volume pref=${preferred?.type}")
        true
    } catch (e: Exception) {
        Log.w(TAG, "IncomingRinger MediaPlayer stream=$stream failed", e)
        // Clears only the slot this call filled, leaving the other player running.
        try {
            if (storeBt) {
                playerBt?.release()
                playerBt = null
            } else {
                player?.release()
                player = null
            }
        } catch (_: Exception) {}
        false
    }

    private fun startVib(app: Context) {
        try {
            // 0 ms delay, 1000 ms on, 1000 ms off. A repeat index of 0 loops the pattern until
            // cancel.
            val pattern = longArrayOf(0, 1_000, 1_000)
            val vib = vibrator(app)
            // On TIRAMISU and later, ringtone usage attributes go with the waveform.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vib.vibrate(
                    VibrationEffect.createWaveform(pattern, 0),
                    VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_RINGTONE)
                        .build()
                )
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
            }
        } catch (e: Exception) {
            Log.w(TAG, "IncomingRinger vib failed", e)
        }
    }

    /**
     * Callers must hold sync. Volume is zeroed first so the sound cuts off before pause, stop and
     * release. Each step has its own try, so one failure does not skip the rest. Vibration is
     * cancelled and focus abandoned even when nothing was started.
     */
    private fun stopLocked(ctx: Context) {
        try {
            player?.setVolume(0f, 0f)
        } catch (_: Exception) {}
        try {
            playerBt?.setVolume(0f, 0f)
        } catch (_: Exception) {}
        try {
            ringtone?.stop()
        } catch (_: Exception) {}
        ringtone = null
        try {
            player?.pause()
        } catch (_: Exception) {}
        try {
            player?.stop()
        } catch (_: Exception) {}
        try {
            player?.release()
        } catch (_: Exception) {}
        player = null
        try {
            playerBt?.pause()
        } catch (_: Exception) {}
        try {
            playerBt?.stop()
        } catch (_: Exception) {}
        try {
            playerBt?.release()
        } catch (_: Exception) {}
        playerBt = null
        // Resetting this keeps the next start from being treated as a too-early restart.
        startedAtElapsed = 0L
        try {
            vibrator(ctx.applicationContext).cancel()
        } catch (_: Exception) {}
        try {
            val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.abandonAudioFocus(null)
        } catch (_: Exception) {}
    }

    /**
     * From S onward the default vibrator comes from VibratorManager, and on older versions from
     * the deprecated service.
     */
    private fun vibrator(ctx: Context): Vibrator {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }
}
