package ru.ixnonia.app

/** Self-update: download, sha256 check and install prompt. */
object ApkUpdater {
    fun start(activity: MainActivity, url: String, sha256: String, version: String) {
        TODO("issue 7")
    }
}
