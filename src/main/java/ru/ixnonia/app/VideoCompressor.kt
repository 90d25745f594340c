package ru.ixnonia.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Recompresses videos picked in the page's file chooser: the video track is decoded and encoded again
 * as H.264 at a lower bit rate (same frame size, through ByteBuffers), an AAC audio track is copied as
 * it is (other audio fails the job), into an MP4 in the cache. Jobs are known by the picked file's
 * display name and size; the page fetches a finished file from [PATH] + id on its own origin, which
 * MainActivity's WebViewClient answers with [serve].
 */
object VideoCompressor {
    const val PATH = "/__ixnonia_vc/"
    private const val TAG = "VideoCompressor"
    private const val KEY = "video_compress"
    private const val MAX_RATE = 2_000_000L
    private const val WAIT_US = 10_000L

    private class Job(val name: String, val size: Long, val out: File) {
        @Volatile var state = "running"
        @Volatile var progress = 0.0
    }

    private val jobs = ConcurrentHashMap<String, Job>()
    private val ids = AtomicInteger()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY, on).apply()
    }

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    fun submit(ctx: Context, uri: Uri) {
        val app = ctx.applicationContext
        val (name, size) = app.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) null
            else c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE))
        } ?: return
        val id = ids.incrementAndGet().toString()
        val job = Job(name, size, File(File(app.cacheDir, "vc").apply { mkdirs() }, "$id.mp4"))
        jobs[id] = job
        thread(name = TAG) {
            val ok = runCatching { transcode(app, uri, job) }.onFailure { Log.w(TAG, "job $id stopped", it) }.isSuccess
            synchronized(job) {
                if (job.state == "running") job.state = if (ok) "done" else "failed"
                if (job.state == "done") job.progress = 1.0 else job.out.delete()
            }
        }
    }

    /** The newest job for this name and size, or "". */
    fun find(name: String, size: Long): String =
        jobs.filter { it.value.name == name && it.value.size == size }.keys.maxByOrNull { it.toInt() } ?: ""

    fun status(id: String): String {
        val j = jobs[id] ?: return JSONObject().put("state", "unknown").toString()
        return JSONObject().put("state", j.state).put("progress", j.progress).put("inSize", j.size)
            .put("outSize", j.out.length()).apply { if (j.state == "done") put("url", PATH + id) }.toString()
    }

    fun cancel(id: String) {
        val j = jobs[id] ?: return
        synchronized(j) {
            if (j.state == "running") j.state = "cancelled"
            if (j.state == "cancelled") j.out.delete()
        }
    }

    fun release(id: String) {
        cancel(id)
        jobs.remove(id)?.out?.delete()
    }

    /** The finished file for a request to [PATH] + id, else null (the request goes on as usual). */
    fun serve(url: Uri): WebResourceResponse? {
        val path = url.path ?: return null
        if (!path.startsWith(PATH)) return null
        val j = jobs[path.removePrefix(PATH)]?.takeIf { it.state == "done" } ?: return null
        return WebResourceResponse("video/mp4", null, j.out.inputStream())
    }

    private fun transcode(ctx: Context, uri: Uri, job: Job) {
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        var dec: MediaCodec? = null
        var enc: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            vEx.setDataSource(ctx, uri, null)
            aEx.setDataSource(ctx, uri, null)
            val formats = (0 until vEx.trackCount).map { vEx.getTrackFormat(it) }
            val vi = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
            val ai = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            require(vi >= 0) { "no video track" }
            require(ai < 0 || formats[ai].getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC) { "audio is not AAC" }
            val vf = formats[vi]
            val dur = if (vf.containsKey(MediaFormat.KEY_DURATION)) vf.getLong(MediaFormat.KEY_DURATION) else 0L
            val rate = if (dur > 0) minOf(MAX_RATE, job.size * 4_000_000L / dur) else MAX_RATE
            val mux = MediaMuxer(job.out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            if (vf.containsKey(MediaFormat.KEY_ROTATION)) mux.setOrientationHint(vf.getInteger(MediaFormat.KEY_ROTATION))
            val aTrack = if (ai >= 0) mux.addTrack(formats[ai]) else -1
            var vTrack = -1
            vEx.selectTrack(vi)
            val d = MediaCodec.createDecoderByType(vf.getString(MediaFormat.KEY_MIME)!!).also { dec = it }
            d.configure(vf, null, null, 0)
            d.start()
            val info = MediaCodec.BufferInfo()
            val eos = MediaCodec.BUFFER_FLAG_END_OF_STREAM
            var inDone = false
            var decDone = false
            var encIn = -1
            while (true) {
                check(job.state == "running") { "cancelled" }
                if (!inDone) {
                    val i = d.dequeueInputBuffer(WAIT_US)
                    if (i >= 0) {
                        val n = vEx.readSampleData(d.getInputBuffer(i)!!, 0)
                        if (n < 0) d.queueInputBuffer(i, 0, 0, 0, eos) else d.queueInputBuffer(i, 0, n, vEx.sampleTime, 0)
                        inDone = n < 0
                        if (n >= 0) vEx.advance()
                    }
                }
                val e = enc
                if (!decDone && e != null && encIn < 0) encIn = e.dequeueInputBuffer(WAIT_US)
                if (!decDone && (e == null || encIn >= 0)) {
                    val o = d.dequeueOutputBuffer(info, WAIT_US)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && e == null) enc = encoder(d.outputFormat, rate)
                    else if (o >= 0) {
                        e!!.getInputBuffer(encIn)!!.put(d.getOutputBuffer(o)!!)
                        e.queueInputBuffer(encIn, 0, info.size, info.presentationTimeUs, info.flags)
                        d.releaseOutputBuffer(o, false)
                        encIn = -1
                        decDone = info.flags and eos != 0
                        if (dur > 0) job.progress = minOf(0.99, info.presentationTimeUs.toDouble() / dur)
                    }
                }
                if (e == null) continue
                val o = e.dequeueOutputBuffer(info, WAIT_US)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    vTrack = mux.addTrack(e.outputFormat)
                    mux.start()
                } else if (o >= 0) {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) mux.writeSampleData(vTrack, e.getOutputBuffer(o)!!, info)
                    e.releaseOutputBuffer(o, false)
                    if (info.flags and eos != 0) break
                }
            }
            if (aTrack >= 0) {
                aEx.selectTrack(ai)
                val buf = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    check(job.state == "running") { "cancelled" }
                    buf.clear()
                    val n = aEx.readSampleData(buf, 0)
                    if (n < 0) break
                    buf.position(0)
                    info.set(0, n, aEx.sampleTime, aEx.sampleFlags)
                    mux.writeSampleData(aTrack, buf, info)
                    aEx.advance()
                }
            }
            mux.stop()
        } finally {
            for (r in listOf({ dec?.release() }, { enc?.release() }, { muxer?.release() }, { vEx.release() }, { aEx.release() })) runCatching(r)
        }
    }

    /** An AVC encoder for the decoder's frames (its size and colour format) at the given bit rate. */
    private fun encoder(decoded: MediaFormat, rate: Long): MediaCodec {
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, decoded.getInteger(MediaFormat.KEY_WIDTH), decoded.getInteger(MediaFormat.KEY_HEIGHT))
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            if (decoded.containsKey(MediaFormat.KEY_COLOR_FORMAT)) decoded.getInteger(MediaFormat.KEY_COLOR_FORMAT)
            else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        f.setInteger(MediaFormat.KEY_BIT_RATE, rate.toInt())
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }
}
