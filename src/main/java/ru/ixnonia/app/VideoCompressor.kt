package ru.ixnonia.app

import android.content.Context
import android.net.Uri

/** Recompresses videos picked in the page's file chooser. */
object VideoCompressor {
    fun setEnabled(ctx: Context, on: Boolean) { TODO("issue 6") }
    fun enabled(ctx: Context): Boolean = false
    fun submit(ctx: Context, uri: Uri) { TODO("issue 6") }
    fun find(name: String, size: Long): String = TODO("issue 6")
    fun status(id: String): String = TODO("issue 6")
    fun cancel(id: String) { TODO("issue 6") }
    fun release(id: String) { TODO("issue 6") }
}
