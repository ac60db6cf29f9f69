/*
 * Tests launchRateUs on platform-utils-channel, which opens a store page for this app or a given
 * package. Fake stores are installed as apps with a VIEW filter for chosen schemes, and rate()
 * returns the reply with the data and target package of the activity that started.
 */
package com.pelvovel.zerofocus

import android.content.Intent
import android.content.IntentFilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RateUsTest {
    private val host by lazy { AppHost() }

    /**
     * The version lets a test put a store just below or at a threshold.
     */
    private fun installStore(packageName: String, versionCode: Long, vararg schemes: String) {
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            schemes.forEach { addDataScheme(it) }
        }
        host.installApp(packageName, filter, versionCode)
    }

    /** The reply, and the data and package of the page that opened. */
    private fun rate(packageName: String? = null): Triple<Any?, String?, String?> {
        // Without a package name the call has no arguments, and the link then names this app's own
        // package.
        val reply = host.call(CHANNEL, "launchRateUs", packageName?.let { mapOf("packageName" to it) })!!.value
        val opened = shadowOf(host.app).nextStartedActivity
        return Triple(reply, opened?.dataString, opened?.`package`)
    }

    @Test
    fun theFirstInstalledStoreInTheListOpensTheAppsOwnPage() {
        installStore("com.xiaomi.market", 1, "market")
        installStore("com.bbk.appstore", 1, "market")
        // Both stores handle market links and xiaomi was installed first, yet bbk is chosen, so
        // the choice follows the app's list, not install order.
        assertEquals(Triple(true, "market://details?id=com.pelvovel.zerofocus", "com.bbk.appstore"), rate())
    }

    @Test
    fun withoutAStoreAnyAppThatHandlesTheLinkOpensItElseFalse() {
        assertEquals(Triple(false, null, null), rate("com.example.app"))
        // With nothing installed, a blank name fails the same way.
        assertEquals(Triple(false, null, null), rate(" "))
        installStore("com.example.browser", 0, "market")
        // An app outside the store list that handles market links opens the link with no package
        // set.
        assertEquals(Triple(true, "market://details?id=com.example.app", null), rate("com.example.app"))
    }

    @Test
    fun huaweiAndHonorDevicesOpenAppGallery() {
        // Only the brand is set, to HONOR; the manufacturer stays unchanged.
        ShadowBuild.setBrand("HONOR")
        installStore("com.huawei.appmarket", 1, "appmarket")
        assertEquals(Triple(true, "appmarket://details?id=com.example.app", "com.huawei.appmarket"), rate("com.example.app"))
    }

    @Test
    fun oppoDevicesOpenTheCommentPageFromMarketVersion84000() {
        ShadowBuild.setManufacturer("OPPO")
        installStore("com.heytap.market", 83999, "oaps", "market")
        // Below version 84000 the market details link opens, even though this store also handles
        // oaps.
        assertEquals(Triple(true, "market://details?id=com.example.app", "com.heytap.market"), rate("com.example.app"))
        installStore("com.oppo.market", 84000, "oaps")
        // With both stores installed, com.oppo.market at 84000 is used with the oaps comment link.
        assertEquals(Triple(true, "oaps://mk/developer/comment?pkg=com.example.app", "com.oppo.market"), rate("com.example.app"))
    }

    private companion object {
        const val CHANNEL = "platform-utils-channel"
    }
}
