/*
 * Pushes an unread count to the launcher icon badge by trying many delivery routes one after
 * another. set clamps the count and calls ensureChannel, then applyOem, which runs ShortcutBadger
 * and then vendor broadcasts and content provider calls. The vendor routes are picked from
 * Build.MANUFACTURER, Build.BRAND and the resolved home launcher package. Each route sits in its
 * own try block, so one that throws does not stop the later ones, and a count of 0 goes through
 * the same routes to clear the badge. The object keeps no mutable state, and the launch component
 * and home package are looked up again on every call.
 */
package ru.ixnonia.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Бейдж на иконке лаунчера: ShortcutBadger плюс OEM-специфичные broadcast и ContentProvider.
 */
object BadgeHelper {
    private const val TAG = "IxnoniaBadge"
    /**
     * Home launcher packages that by themselves switch on the Transsion routes; each also gets its
     * own package-targeted copy of the unread broadcast and of the XOS badge intent.
     */
    private val TRANSSION_LAUNCHERS = listOf(
        "com.transsion.XOSLauncher",
        "com.transsion.hilauncher",
        "com.transsion.itel.launcher",
        "com.transsion.XOSLauncher.Upgrade",
        "com.transsion.launcher",
    )

    /**
     * Notification id that ensureChannel cancels on every set call.
     */
    const val ID = 71001

    // Удаляет старые каналы бейджа и снимает уведомление с ID.
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each listed channel id is deleted in its own try block, so an error on one id does not
        // skip the rest.
        for (id in listOf(
            "ixnonia_badge_v2", "ixnonia_badge_v3", "ixnonia_badge_v4", "ixnonia_badge_v5",
            "ixnonia_badge_v6", "ixnonia_badge_v7", "ixnonia_badge_v8",
        )) {
            try { nm.deleteNotificationChannel(id) } catch (_: Exception) {}
        }
        try { nm.cancel(ID) } catch (_: Exception) {}
    }

    /** n=0 — убрать бейдж. */
    fun set(ctx: Context, count: Int) {
        // Negative counts are clamped, so set(ctx, -3) behaves like set(ctx, 0) and clears the
        // badge.
        val n = count.coerceAtLeast(0)
        val app = ctx.applicationContext
        Log.i(TAG, "oem n=$n mfr=${Build.MANUFACTURER} home=${homeLauncherPackage(app)}")
        // A failure here is only logged, so set does not pass on an Exception to its caller.
        try {
            ensureChannel(app)
            applyOem(app, n)
        } catch (e: Exception) {
            Log.w(TAG, "set failed", e)
        }
    }

    private fun applyOem(ctx: Context, count: Int) {
        val cn = launchComponent(ctx) ?: return
        // Every vendor route below names the icon by this package and activity class.
        val pkg = cn.packageName
        val cls = cn.className
        val home = homeLauncherPackage(ctx)
        // Lowercased so the substring checks below match however the device spells its maker; a
        // null value becomes an empty string.
        val mfr = (Build.MANUFACTURER ?: "").lowercase()
        val brand = (Build.BRAND ?: "").lowercase()

        // ShortcutBadger
        try {
            // A positive count sets the number and 0 removes the badge.
            if (count > 0) ShortcutBadger.applyCount(ctx, count)
            else ShortcutBadger.removeCount(ctx)
        } catch (_: Exception) {}

        // Transsion routes run if the home launcher is in TRANSSION_LAUNCHERS or the manufacturer
        // or brand contains any of the four names; for example a brand of "TECNO" lowercases to
        // "tecno" and matches.
        val transsion = (home in TRANSSION_LAUNCHERS) ||
            listOf("infinix", "tecno", "itel", "transsion").any { mfr.contains(it) || brand.contains(it) }

        // Transsion / MTK: broadcast + ContentProvider XOS/MTK.
        if (transsion) {
            try {
                val intent = Intent("com.mediatek.action.UNREAD_CHANGED")
                intent.putExtra("com.mediatek.intent.extra.UNREAD_COMPONENT", cn)
                intent.putExtra("com.mediatek.intent.extra.UNREAD_NUMBER", count)
                ctx.sendBroadcast(intent)
                for (lp in TRANSSION_LAUNCHERS) {
                    // Intent(intent) copies the action and extras, so each listed launcher gets an
                    // explicit package-targeted copy besides the implicit broadcast sent just
                    // above.
                    try { ctx.sendBroadcast(Intent(intent).setPackage(lp)) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            try {
                // Sent once with no target package, then once for each listed launcher.
                applyOemXosBadge(ctx, pkg, cls, count)
                for (lp in TRANSSION_LAUNCHERS) {
                    try { applyOemXosBadge(ctx, pkg, cls, count, lp) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            try {
                // The count is stored under both badgenumber and badge_count.
                val b = Bundle().apply {
                    putString("package", pkg)
                    putString("class", cls)
                    putInt("badgenumber", count)
                    putInt("badge_count", count)
                }
                for (uri in listOf(
                    "content://com.transsion.launcher.badge",
                    "content://com.transsion.XOSLauncher.badge",
                    "content://com.transsion.hilauncher.badge",
                )) {
                    // Each authority is called on its own, so one that is not installed throws and
                    // only that call is skipped.
                    try { ctx.contentResolver.call(Uri.parse(uri), "change_badge", null, b) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        // MIUI / HyperOS (Xiaomi, Redmi, POCO)
        if (mfr.contains("xiaomi") || mfr.contains("redmi") || brand.contains("poco") || home?.startsWith("com.miui") == true) {
            try {
                // The count is written by reflection into a MiuiNotification instance as text,
                // empty for 0; if any of the lookups throws (Throwable is caught), the
                // APPLICATION_MESSAGE_UPDATE broadcast is sent instead.
                val mn = Class.forName("android.app.MiuiNotification").getDeclaredConstructor().newInstance()
                val f = mn.javaClass.getDeclaredField("messageCount")
                f.isAccessible = true
                f.set(mn, if (count == 0) "" else count.toString())
            } catch (e: Throwable) {
                try {
                    val intent = Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE")
                    // The component goes as "package/class" text, and a count of 0 is sent as an
                    // empty message.
                    intent.putExtra("android.intent.extra.update_application_component_name", "$pkg/$cls")
                    intent.putExtra("android.intent.extra.update_application_message_text", if (count > 0) count.toString() else "")
                    ctx.sendBroadcast(intent)
                } catch (_: Exception) {}
            }
        }

        // Samsung OneUI
        if (mfr.contains("samsung") || home == "com.sec.android.app.launcher") {
            try {
                val uri = Uri.parse("content://com.sec.badge/apps?notify=true")
                val cv = ContentValues()
                cv.put("package", pkg); cv.put("class", cls); cv.put("badgecount", count)
                // Updates the row for this package; when no row matched (0 returned) a new one is
                // inserted, so the first call creates the row and later calls change it.
                val n = ctx.contentResolver.update(uri, cv, "package=?", arrayOf(pkg))
                if (n == 0) ctx.contentResolver.insert(uri, cv)
            } catch (_: Exception) {}
        }

        // Huawei / Honor lite
        try {
            // This route and the ones after it have no device check and run on every device.
            val b = Bundle().apply {
                putString("package", pkg); putString("class", cls); putInt("badgenumber", count)
            }
            for (uri in listOf(
                "content://com.huawei.android.launcher.settings/badge/",
                "content://com.hihonor.android.launcher.settings/badge/",
            )) {
                try { ctx.contentResolver.call(Uri.parse(uri), "change_badge", null, b) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}

        // Провайдер com.android.badge
        try {
            val b = Bundle().apply { putInt("app_badge_count", count) }
            ctx.contentResolver.call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, b)
        } catch (_: Exception) {}

        // vivo
        try {
            val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
            // Explicitly targeted, so only the vivo launcher package receives it.
            intent.setPackage("com.vivo.launcher")
            intent.putExtra("packageName", pkg); intent.putExtra("className", cls)
            intent.putExtra("notificationNum", count)
            ctx.sendBroadcast(intent)
        } catch (_: Exception) {}

        // Общий broadcast BADGE_COUNT_UPDATE
        try {
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            intent.putExtra("badge_count", count)
            intent.putExtra("badge_count_package_name", pkg)
            intent.putExtra("badge_count_class_name", cls)
            ctx.sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    private fun applyOemXosBadge(ctx: Context, pkg: String, cls: String, count: Int, lp: String? = null) {
        // The count is carried both as a text message with a show flag, false for 0, and as the
        // generic badge_count extras.
        val intent = Intent("com.transsion.launcher.action.UPDATE_BADGE").apply {
            putExtra("com.transsion.launcher.intent.extra.badge.PACKAGE_NAME", pkg)
            putExtra("com.transsion.launcher.intent.extra.badge.ACTIVITY_NAME", cls)
            putExtra("com.transsion.launcher.intent.extra.badge.MESSAGE", count.toString())
            putExtra("com.transsion.launcher.intent.extra.badge.SHOW_MESSAGE", count > 0)
            putExtra("badge_count", count)
            putExtra("badge_count_package_name", pkg)
            putExtra("badge_count_class_name", cls)
        }
        // With lp null the broadcast stays implicit; otherwise only that launcher package receives
        // it.
        if (lp != null) intent.setPackage(lp)
        ctx.sendBroadcast(intent)
    }

    private fun launchComponent(ctx: Context): ComponentName? {
        try {
            // Prefers the activity the package manager would launch for this app; if none resolves
            // or the lookup throws, MainActivity is used.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component?.let { return it }
        } catch (_: Exception) {}
        return ComponentName(ctx, MainActivity::class.java)
    }

    private fun homeLauncherPackage(ctx: Context): String? = try {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Resolves the default HOME activity; the result is null when none resolves or the lookup
        // throws, and then every home-based check in applyOem is false.
        ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    } catch (_: Exception) { null }
}
