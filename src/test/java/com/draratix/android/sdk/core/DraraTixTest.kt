/*
 * Robolectric tests that drive the SDK through its WebView bridges the way page script would. They
 * then check the script the SDK evaluated, the controller state and the files on disk. The helpers
 * fake the page: answer reports that the page loaded and can send a placement list, and idle lets
 * queued disk and main-thread work finish. All tests share the DraraTix singleton, so each start
 * replaces the active controller.
 */
package com.draratix.android.sdk.core

import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.ConsoleMessage
import com.draratix.android.sdk.consent.ConsentController
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.initialization.InitializationController
import com.draratix.android.sdk.placement.PlacementController
import com.draratix.android.sdk.preferences.LocalStorageController
import com.draratix.android.sdk.preferences.PreferencesController
import com.draratix.android.sdk.preload.PreloadController
import com.draratix.android.sdk.presentation.PresentationController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DraraTixTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coreFile get() = File(context.filesDir, "draratix_core.js")
    private var result = ""
    private val listener = object : DraraTixIf.DraraTixInitializationListener {
        override fun initializationComplete() { result = "complete" }
        override fun initializationFailed() { result = "failed" }
    }

    /**
     * Waits for an empty disk job, then runs everything pending on the main looper, so results
     * posted back from disk work are delivered.
     */
    private fun idle() {
        DraraTixController.EXECUTOR_FOR_DISK_IO.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Last script the controller's WebView evaluated, which is how calls into the page are
     * checked.
     */
    private fun js(c: DraraTixController = DraraTix.draraTixController) = shadowOf(c.webView).lastEvaluatedJavascript

    @Suppress("UNCHECKED_CAST")
    private fun <T> bridge(name: String, c: DraraTixController = DraraTix.draraTixController) =
            shadowOf(c.webView).getJavascriptInterface(name) as T

    /**
     * Fires onPageFinished as a loaded page would. A null placement list leaves initialization
     * waiting for an answer.
     */
    private fun answer(c: DraraTixController, placements: String?) {
        shadowOf(c.webView).webViewClient.onPageFinished(c.webView, "file://")
        idle()
        placements?.let { bridge<InitializationController>("DraraTixInitListener", c).initializationSuccessWithPlacements(it) }
        idle()
    }

    private fun start(placements: String? = """[{"name":"a"},{"name":"b"}]""", userId: String = "u"): DraraTixController {
        DraraTix.initialize(context, "d", userId, ConsentStatus.CONSENT_GIVEN, listener)
        answer(DraraTix.draraTixController, placements)
        return DraraTix.draraTixController
    }

    /**
     * Starts without answering, then has the page request an upgrade with a 1000 ms timeout.
     * Returns the old controller and the pending candidate.
     */
    private fun upgrade(): Pair<DraraTixController, DraraTixController> {
        val first = start(null)
        bridge<InitializationController>("DraraTixInitListener").updateToNewJavascript("var upgraded;", 1000)
        idle()
        return first to DraraTix.tempDraraTixController!!
    }

    @Test
    fun initializesWithPlacementsOrFails() {
        val c = start()
        assertEquals("complete", result)
        assertEquals(DraraTixState.INITIALIZATION_COMPLETE, c.initializationState)
        assertEquals("b", DraraTix.getPlacement("b").name)
        assertEquals("DraraTixPresentationController.initialize()", js())
        assertSame(c.eventController, DependencyHolder.dependencies["eventController"])
        // "{}" is not a JSON array, so parsing the placements fails and the state becomes failed.
        assertEquals(DraraTixState.INITIALIZATION_FAILED, start("{}").initializationState)
        assertEquals("failed", result)
        result = ""
        start(null)
        bridge<InitializationController>("DraraTixInitListener").initializationFailed("no")
        idle()
        assertEquals("failed", result)
    }

    @Test
    fun loadsAdAndSetsAvailability() {
        start()
        val placement = DraraTix.getPlacement("a")
        placement.loadAd()
        // The payload begins with platform data built from distributor d and user u.
        assertTrue(js().startsWith("DraraTixPlacementController.loadAd(\"a\", {\"distributor_id\":\"d\",\"user_id\":\"u\""))
        val placements = bridge<PlacementController>("DraraTixPlacementListener")
        placements.setAdAvailable("a", true)
        assertTrue(placement.isAdAvailable)
        placements.setAdAvailable("a", false)
        assertFalse(placement.isAdAvailable)
    }

    @Test
    fun showsAd() {
        start()
        DraraTix.getPlacement("b").showAd()
        assertEquals("DraraTixPresentationController.showAd(\"b\")", js())
    }

    @Test
    fun endpointsReachEventController() {
        val c = start()
        bridge<PresentationController>("DraraTixPresentationListener").run {
            setDurationUpdateEndpoint("d"); setCompletionEndpoint("c"); setWebTrafficVisitEndpoint("w"); setSharingEndpoint("s")
        }
        c.eventController.run {
            assertEquals(listOf("d", "c", "w", "s"), listOf(durationUpdateEndpoint, completionEndpoint, webTrafficVisitEndpoint, sharingEndpoint))
        }
    }

    @Test
    fun consentChanges() {
        start()
        val consent = bridge<ConsentController>("DraraTixConsent")
        assertEquals(1, consent.getConsentStatus())
        DraraTix.setConsentStatus(ConsentStatus.CONSENT_DECLINED)
        assertEquals(2, consent.getConsentStatus())
        assertEquals("DraraTixConsentController.setConsent(2)", js())
    }

    @Test
    fun upgradeSucceedsAndIsSaved() {
        val (_, temp) = upgrade()
        answer(temp, "[]")
        assertSame(temp, DraraTix.draraTixController)
        assertEquals("complete", result)
        // A fresh start reads back the upgraded script that was saved.
        assertEquals("var upgraded;", start(null).coreJS)
    }

    @Test
    fun upgradeTimeoutFallsBack() {
        val (first, temp) = upgrade()
        answer(temp, null)
        // Advancing one second passes the 1000 ms timeout, because the candidate never answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(DraraTix.tempDraraTixController)
        assertSame(first, DraraTix.draraTixController)
        assertEquals("DraraTixInitController.javascriptUpgradeFailed(\"Upgrade failed.\")", js(first))
        assertFalse(coreFile.exists())
    }

    @Test
    fun rollbackDeletesSavedScript() {
        val (first, temp) = upgrade()
        // A rollback while the upgrade is pending fails the old controller and reports an internal
        // error to its page.
        bridge<InitializationController>("DraraTixInitListener").rollback()
        idle()
        assertEquals(DraraTixState.INITIALIZATION_FAILED, first.initializationState)
        assertTrue(js(first).contains("SDKInternalError"))
        answer(temp, "[]")
        bridge<InitializationController>("DraraTixInitListener").rollback()
        idle()
        // After a completed upgrade, a rollback deletes the saved script, and the active
        // controller's script begins with the expected leading comment instead of the upgrade.
        assertFalse(coreFile.exists())
        assertTrue(DraraTix.draraTixController.coreJS.startsWith("// Stand-in"))
    }

    @Test
    fun referenceErrorFailsInitializationAndIsReported() {
        val c = start(null)
        // A console ReferenceError is reported with severity 4 and ends initialization as failed.
        c.webView.webChromeClient!!.onConsoleMessage(ConsoleMessage("Uncaught ReferenceError: x", "", 1, ConsoleMessage.MessageLevel.ERROR))
        assertTrue(js().contains("\"error_message\":\"Uncaught ReferenceError: x\",\"severity\":4"))
        idle()
        assertEquals("failed", result)
    }

    @Test
    fun preloadedOfferIsCachedUntilIdsChange() {
        val media = File(context.cacheDir, "m.mp4").apply { writeText("video") }
        start()
        // A file URI as the media URL lets the download read a local file.
        bridge<PreloadController>("DraraTixPreloader").preloadVastOffer("o1", "<VAST/>", media.toURI().toString())
        idle()
        start().placementController.loadAd("a")
        assertTrue(js().contains("\"preloaded_vast\":[\"o1\"]"))
        // Starting with another user id empties the cache and removes the media file.
        assertEquals(emptySet<String>(), start(userId = "v").cacheController.offerIds())
        assertFalse(File(context.filesDir, "draratix_assets/o1").exists())
        // A corrupt offer journal makes the next load report an internal error.
        File(context.filesDir, "draratix_cache_journal_internal_vast").writeText("bad")
        start(null, "v")
        assertTrue(js().contains("SDKInternalError"))
    }

    @Test
    fun preloadsMraidAndImage() {
        val url = File(context.filesDir, "i.png").apply { writeText("x") }.toURI().toString()
        start()
        bridge<PreloadController>("DraraTixPreloader").run { preloadMraid(url); preloadImage(url) }
        idle()
        DraraTix.getPlacement("a").loadAd()
        assertTrue(js().contains("\"preloaded_mraid\":\"file:"))
        // The image is saved in the cache dir under the last segment of its URL.
        assertTrue(File(context.cacheDir, "i.png").exists())
    }

    @Test
    fun localStorageAndPreferences() {
        start()
        bridge<LocalStorageController>("DraraTixLocalStorage").setItem("k", "v")
        start()
        assertEquals("v", bridge<LocalStorageController>("DraraTixLocalStorage").getItem("k"))
        // Writes to the default preferences, whose file name is the one PreferencesController
        // reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("p", "q").commit()
        assertEquals("q", bridge<PreferencesController>("DraraTixPreferences").getPreference("p"))
    }
}
