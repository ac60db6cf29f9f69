/*
 * Opens a store page for a given package so the user can rate or review it, and picks a route from
 * the device's manufacturer and brand strings. launch tries a vendor-specific route first and
 * falls back to a generic details link. Every attempt goes through jumpApp or startResolvedIntent,
 * which resolve the intent with the PackageManager before starting it, so an intent no activity
 * handles returns false and is never started. Store presence and version checks go through
 * getVersionCode, where a result of -1 means the package is missing or could not be read.
 */
package com.pelvovel.zerofocus

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import java.util.Locale

object MarketRateLauncher {

    /**
     * Log tag shared by every warning and debug line in this object.
     */
    private const val TAG = "MarketRateLauncher"

    /**
     * 拉起各应用商店评论/详情页。华为/鸿蒙走 AppGallery 详情；
     * OPPO/ColorOS 优先 oaps comment；其他走通用 market details。
     */
    fun launch(activity: Activity, packageName: String): Boolean {
        // A blank name would build links with an empty id, so it is rejected before any store
        // lookup.
        if (packageName.isBlank()) {
            Log.w(TAG, "packageName blank")
            return false
        }
        // The Huawei check runs before the OPPO check, so a device whose strings match both takes
        // this branch.
        if (isHuaweiDevice()) {
            Log.d(TAG, "Huawei/HarmonyOS compat device, jump to AppGallery detail")
            return tryLaunchHuaweiMarket(activity, packageName) ||
                tryLaunchMarketDetails(activity, packageName, preferAppMarket = true)
        }
        if (isOppoDevice()) {
            Log.d(TAG, "OPPO/HeyTap device, try oaps comment first")
            return tryLaunchOppoComment(activity, packageName) ||
                tryLaunchMarketDetails(activity, packageName)
        }
        return tryLaunchMarketDetails(activity, packageName)
    }

    /** 先依次尝试 AppGallery 深链，失败后用 AppDetail action 跳转，附带 APP_PACKAGENAME extra。 */
    private fun tryLaunchHuaweiMarket(activity: Activity, packageName: String): Boolean {
        // Returns early unless getVersionCode reports a positive version for PKG_HUAWEI, so
        // neither the deep links nor the action intent is tried when that store is absent.
        if (!isPackageInstalled(activity, PKG_HUAWEI)) return false
        val deepLinks = listOf(
            "appmarket://details?id=$packageName",
            "store://appgallery.huawei.com/app/detail?id=$packageName"
        )
        // Links are tried in list order and the first one that resolves and starts wins; the
        // AppDetail action below is reached only when both links fail.
        for (u in deepLinks) {
            if (jumpApp(activity, Uri.parse(u), PKG_HUAWEI, addNewTask = true)) {
                Log.d(TAG, "Huawei market deeplink ok: $u")
                return true
            }
        }
        // Unlike the deep links, this intent has no FLAG_ACTIVITY_NEW_TASK and carries the target
        // package in an extra instead of in a URI.
        return startResolvedIntent(
            activity,
            Intent(HUAWEI_APP_DETAIL_ACTION).apply {
                setPackage(PKG_HUAWEI)
                putExtra(HUAWEI_APP_PACKAGE_EXTRA, packageName)
            },
            "huawei_app_detail"
        )
    }

    /**
     * Sends the oaps comment link to PKG_HEYTAP first, then to PKG_OPPO, each only when that
     * store's version code is at least SUPPORT_MK_VERSION. A missing store reads as -1, fails the
     * check and is skipped without calling jumpApp. No NEW_TASK flag is added here.
     */
    private fun tryLaunchOppoComment(activity: Activity, packageName: String): Boolean {
        val uri = Uri.parse("$COMMENT_URI_PREFIX$packageName")
        if (getVersionCode(activity, PKG_HEYTAP) >= SUPPORT_MK_VERSION &&
            jumpApp(activity, uri, PKG_HEYTAP, addNewTask = false)
        ) {
            return true
        }
        if (getVersionCode(activity, PKG_OPPO) >= SUPPORT_MK_VERSION &&
            jumpApp(activity, uri, PKG_OPPO, addNewTask = false)
        ) {
            return true
        }
        return false
    }

    private fun tryLaunchMarketDetails(
        activity: Activity,
        packageName: String,
        preferAppMarket: Boolean = false
    ): Boolean {
        val uri = if (preferAppMarket) {
            Uri.parse("appmarket://details?id=$packageName")
        } else {
            Uri.parse("market://details?id=$packageName")
        }
        val targetPkgs = listOf(
            PKG_HEYTAP,
            PKG_OPPO,
            "com.bbk.appstore",
            PKG_HUAWEI,
            "com.xiaomi.market",
            "com.sec.android.app.samsungapps",
            "com.tencent.android.qqdownloader"
        )
        for (pkg in targetPkgs) {
            if (!isPackageInstalled(activity, pkg)) continue
            if (jumpApp(activity, uri, pkg, addNewTask = true)) return true
        }
        // With a null package the system may pick any activity that handles the link; if none
        // resolves, this returns false and launch reports failure.
        return jumpApp(activity, uri, null, addNewTask = true)
    }

    /**
     * Resolves the intent first and still catches exceptions from startActivity, so a missing
     * handler and a failed start both return false; label only tags the log lines.
     */
    private fun startResolvedIntent(activity: Activity, intent: Intent, label: String): Boolean {
        if (!canResolveIntent(activity, intent)) {
            Log.w(TAG, "$label: no activity to handle intent")
            return false
        }
        return try {
            activity.startActivity(intent)
            Log.d(TAG, "$label: started")
            true
        } catch (e: Exception) {
            Log.w(TAG, "$label failed: ${e.message}")
            false
        }
    }

    /**
     * Shared ACTION_VIEW launcher. addNewTask adds FLAG_ACTIVITY_NEW_TASK, and a non-null
     * targetPkg limits resolution to that package. Returns true only when the intent resolved and
     * startActivity did not throw.
     */
    private fun jumpApp(activity: Activity, uri: Uri, targetPkg: String?, addNewTask: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Implicit intents reach only activities that declare CATEGORY_DEFAULT, which
            // canResolveIntent also requires through MATCH_DEFAULT_ONLY.
            addCategory(Intent.CATEGORY_DEFAULT)
            if (addNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            targetPkg?.let { setPackage(it) }
        }
        if (!canResolveIntent(activity, intent)) {
            Log.w(TAG, "jumpApp unresolved uri=$uri pkg=$targetPkg")
            return false
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "jumpApp failed uri=$uri pkg=$targetPkg: ${e.message}")
            false
        }
    }

    private fun canResolveIntent(activity: Activity, intent: Intent): Boolean {
        val pm = activity.packageManager
        // API 33 and later use the ResolveInfoFlags overload and older levels use the deprecated
        // int overload; both count a non-null ResolveInfo as resolvable.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())) != null
        } else {
            @Suppress("DEPRECATION")
            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }
    }

    private fun isHuaweiDevice(): Boolean {
        // Lowercasing with Locale.ROOT keeps the substring match independent of the user's locale;
        // a null field becomes an empty string and matches nothing.
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
        val brand = Build.BRAND?.lowercase(Locale.ROOT) ?: ""
        // The substring "huawei" or "honor" in either the manufacturer or the brand selects the
        // Huawei branch.
        return manufacturer.contains("huawei") || brand.contains("huawei") ||
            manufacturer.contains("honor") || brand.contains("honor")
    }

    private fun isOppoDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
        val brand = Build.BRAND?.lowercase(Locale.ROOT) ?: ""
        // Same matching as isHuaweiDevice, using the substrings "oppo", "realme" and "oneplus".
        return manufacturer.contains("oppo") || brand.contains("oppo") ||
            manufacturer.contains("realme") || brand.contains("realme") ||
            manufacturer.contains("oneplus") || brand.contains("oneplus")
    }

    /**
     * Returns the installed version code as a Long. It returns -1 when the package is not found,
     * and also when the lookup throws anything else, in which case the error is logged.
     */
    private fun getVersionCode(activity: Activity, packageName: String): Long {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(packageName, 0)
            }
            // API 28 and later read longVersionCode; older levels widen the deprecated int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: PackageManager.NameNotFoundException) {
            -1L
        } catch (e: Exception) {
            Log.w(TAG, "getVersionCode $packageName: ${e.message}")
            -1L
        }
    }

    private fun isPackageInstalled(activity: Activity, packageName: String): Boolean {
        // Any version code above zero counts as installed, so the -1 from a failed lookup reads as
        // absent.
        return getVersionCode(activity, packageName) > 0L
    }

    private const val COMMENT_URI_PREFIX = "oaps://mk/developer/comment?pkg="
    private const val HUAWEI_APP_DETAIL_ACTION = "com.huawei.appmarket.intent.action.AppDetail"
    private const val HUAWEI_APP_PACKAGE_EXTRA = "APP_PACKAGENAME"
    private const val PKG_HUAWEI = "com.huawei.appmarket"

    private const val PKG_OPPO = "com.oppo.market"
    private const val PKG_HEYTAP = "com.heytap.market"
    /**
     * Minimum store version code, compared with >=, before tryLaunchOppoComment sends the oaps
     * link.
     */
    private const val SUPPORT_MK_VERSION = 84000L
}
