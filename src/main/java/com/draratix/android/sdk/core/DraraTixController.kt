/*
 * Runs the SDK core by loading a JavaScript bundle into one shared WebView and tracking how its
 * initialization ends. `initialize` chooses the script (a supplied string, a saved file, or the
 * bundled asset), configures the WebView and loads a page that embeds it. When the page finishes
 * loading, the cache is checked and loaded from disk, and the initialization controller starts.
 * That controller calls back into this class, which persists upgraded script, builds placements
 * and presentation, publishes dependencies to `DependencyHolder`, then notifies the listener. Disk
 * access to the script goes through one shared single-thread executor, and each call blocks on the
 * result.
 */
package com.draratix.android.sdk.core

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.analytics.EventController
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.api.data.OfferCacheEntity
import com.draratix.android.sdk.consent.ConsentController
import com.draratix.android.sdk.consent.ConsentControllerIf
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTixState.INITIALIZATION_COMPLETE
import com.draratix.android.sdk.core.DraraTixState.INITIALIZATION_FAILED
import com.draratix.android.sdk.core.DraraTixState.INITIALIZING
import com.draratix.android.sdk.core.DraraTixState.NOT_INITIALIZED
import com.draratix.android.sdk.initialization.InitializationController
import com.draratix.android.sdk.initialization.InitializationControllerIf
import com.draratix.android.sdk.initialization.InitializationDelegator
import com.draratix.android.sdk.model.PlatformData
import com.draratix.android.sdk.model.PreloadedMraidData
import com.draratix.android.sdk.model.PreloadedVastData
import com.draratix.android.sdk.model.QueryParameters
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementController
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.preferences.LocalStorageController
import com.draratix.android.sdk.preferences.PreferencesController
import com.draratix.android.sdk.preferences.PreferencesControllerIf
import com.draratix.android.sdk.preload.CacheController
import com.draratix.android.sdk.preload.CacheControllerIf
import com.draratix.android.sdk.preload.MraidController
import com.draratix.android.sdk.preload.PreloadController
import com.draratix.android.sdk.presentation.PresentationController
import com.draratix.android.sdk.presentation.PresentationControllerIf
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ImageCacheManager
import com.draratix.android.sdk.utility.Utils
import org.json.JSONException
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import java.util.concurrent.Future

/**
 * Each default argument may use the parameters before it, so unless overridden every collaborator
 * is built around the same `webView`, `platformData` and `errorCaptureController`.
 * `mraidController` gets a `QueryParameters` holding only platform data, while
 * `placementController` gets one that also holds both preloaded-data objects.
 */
class DraraTixController internal constructor(val applicationContext: Context,
                                            val distributorId: String,
                                            val userId: String,
                                            val webView: WebView = WebView(applicationContext),
                                            val platformData: PlatformData = PlatformData(applicationContext, distributorId, userId),
                                            val errorCaptureController: ClientErrorControllerIf =
                                                    ClientErrorController(platformData = platformData, webView = webView),
                                            val cacheController: CacheControllerIf = CacheController(
                                                    Handler(Looper.getMainLooper()),
                                                    CacheSerializer(OfferCacheEntity::class.java, applicationContext, "draratix_cache_journal_internal_vast"),
                                                    CacheSerializer(AssetCacheEntity::class.java, applicationContext, "draratix_cache_journal_internal_asset"),
                                                    errorCaptureController,
                                                    applicationContext),
                                            val preloadedVastData: PreloadedVastData = PreloadedVastData(cacheController),
                                            val initializationController: InitializationControllerIf = InitializationController(webView,
                                                    platformData),
                                            val mraidController: MraidController =
                                                    MraidController(applicationContext, queryParameters = QueryParameters(platformData)),
                                            val preferencesController: PreferencesControllerIf = PreferencesController(applicationContext, webView),
                                            val consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN,
                                            val consentController: ConsentControllerIf = ConsentController(webView, consentStatus),
                                            val storageHelper: StorageHelper = StorageHelper(applicationContext),
                                            val localStorageController: LocalStorageController = LocalStorageController(applicationContext, webView),
                                            val preloadedMraidData: PreloadedMraidData = PreloadedMraidData(mraidController),
                                            val eventController: EventController = EventController(webView, platformData, errorCaptureController),
                                            val placementController: PlacementController = PlacementController(
                                                    webView = webView,
                                                    queryParameters = QueryParameters(platformData, preloadedVastData, preloadedMraidData)),
                                            val imageCacheManager: ImageCacheManager = ImageCacheManager(applicationContext),
                                            val preloadController: PreloadController = PreloadController(webView, cacheController, mraidController,
                                                    imageCacheManager))
    : InitializationDelegator, PlacementImpl.PlacementDelegator, PresentationController.PresentationDelegator {
    // The preference keys live in the `draratix_prefs_internal` file, and the cache-version
    // constant is compared with the value saved there.
    companion object {
        const val PREF_DISTRIBUTOR_ID = "distributor_id"
        const val PREF_USER_ID = "user_id"
        const val PREF_VAST_CACHE_VERSION = "vast_cache_version"
        const val DRARATIX_PREFS_INTERNAL = "draratix_prefs_internal"
        const val DRARATIX_VAST_CACHE_VERSION = 2
        /**
         * The pool has a single thread, so script reads, writes and deletes run one at a time in
         * submission order across every controller instance.
         */
        val EXECUTOR_FOR_DISK_IO: BaseThreadPoolExecutor =
                BaseThreadPoolExecutor.newFixedThreadPool("storage_helper_disk_io_thread", 1)
    }

    // Moves from NOT_INITIALIZED to INITIALIZING in `initialize`, then to INITIALIZATION_COMPLETE
    // or INITIALIZATION_FAILED; only `transitionInitializationState` assigns it.
    var initializationState = NOT_INITIALIZED
        private set

    // Non-null only while a JavaScript upgrade is being initialized. While it is set, completion
    // first writes `coreJS` to disk, and failure is reported to this listener instead of
    // `initializationListener`. It is cleared after either outcome.
    internal var hyprMXJSUpdateListener: HyprMXJSUpdateListener? = null
    // Cleared after its first success or failure callback, so the listener is notified at most
    // once per `initialize` call.
    internal var initializationListener: DraraTixIf.DraraTixInitializationListener? = null
    // Assigned in `initialize`, so `showAd` or completion before that call throws
    // UninitializedPropertyAccessException.
    lateinit var presentationController: PresentationControllerIf
    // Holds the script embedded in the page; during an upgrade it is also the content written to
    // disk on completion.
    lateinit var coreJS: String
    private lateinit var booleanFutureWriteSharedJSToDisk: Future<Boolean>
    private lateinit var booleanFutureDeleteSharedJSFromDisk: Future<Boolean>
    private lateinit var stringFutureReadSharedJSFromDisk: Future<String>

    // Clears state left by any earlier controller, so dependencies are only available again after
    // `injectDependencies` runs on successful initialization.
    init {
        DependencyHolder.reset()
        DependencyHolder.setAppContext(applicationContext)
    }

    // With no saved file, reads the bundled asset on the calling thread. Otherwise the read runs
    // on the disk executor and `get()` blocks until it finishes. A null read falls back to the
    // bundled asset.
    private fun loadCoreJS(): String {
        return if (!storageHelper.isCoreJSFileExist()) {
            DraraTixLog.d("using default core js")
            applicationContext.assets.open("sdk_core.min.js").bufferedReader().use { it.readText() }
        } else {
            stringFutureReadSharedJSFromDisk = EXECUTOR_FOR_DISK_IO.submit(Callable {
                return@Callable storageHelper.readCoreJSFile()
                        ?: run {
                            DraraTixLog.w("Failed to read core js from disk. Using default core js.")
                            applicationContext.assets.open("sdk_core.min.js").bufferedReader().use { it.readText() }
                        }
            })
            stringFutureReadSharedJSFromDisk.get()
        }
    }

    private fun transitionInitializationState(newState: DraraTixState) {
        DraraTixLog.d("Initialization Status transitioning from $initializationState to $newState")
        initializationState = newState
    }

    // On first run both saved values are null and never equal the given strings, so the cache is
    // always cleared and the ids are stored. Changing only `userId` from "a" to "b" also clears
    // it.
    private fun deleteCacheIfDistIdOrUserIdChanged(distributorId: String, userId: String) {
        val sharedPreferences = applicationContext.getSharedPreferences(DRARATIX_PREFS_INTERNAL, Context.MODE_PRIVATE)
        val savedDistributorId = sharedPreferences.getString(PREF_DISTRIBUTOR_ID, null)
        val savedUserId = sharedPreferences.getString(PREF_USER_ID, null)
        if (distributorId != savedDistributorId || userId != savedUserId) {
            DraraTixLog.d("Clearing cache because distributor id or user id was changed.")
            cacheController.clearCache(applicationContext)
            sharedPreferences.edit()
                    .putString(PREF_DISTRIBUTOR_ID, distributorId)
                    .putString(PREF_USER_ID, userId)
                    .apply()
        }
    }

    // A missing value reads as 0, which differs from the current version 2, so a first run also
    // clears the cache and then stores 2.
    private fun deleteCacheIfVastCacheVersionUpdated() {
        val sharedPreferences = applicationContext.getSharedPreferences(DRARATIX_PREFS_INTERNAL, Context.MODE_PRIVATE)
        val savedVastCacheVersion = sharedPreferences.getInt(PREF_VAST_CACHE_VERSION, 0)
        DraraTixLog.d("Saved DRARATIX_VAST_CACHE_VERSION: $savedVastCacheVersion")
        DraraTixLog.d("Current DRARATIX_VAST_CACHE_VERSION: $DRARATIX_VAST_CACHE_VERSION")
        if (savedVastCacheVersion != DRARATIX_VAST_CACHE_VERSION) {
            cacheController.clearCache(applicationContext)
            sharedPreferences.edit().putInt(PREF_VAST_CACHE_VERSION, DRARATIX_VAST_CACHE_VERSION).apply()
        }
    }

    // Must be called on the main thread. `onCacheLoaded` runs when the cache controller reports
    // that the journal has loaded.
    private fun initCache(context: Context, onCacheLoaded: () -> Unit) {
        Utils.assertRunningOnMainThread()
        cacheController.loadCacheJournalFromDisk(context, CacheControllerIf.CacheLoadListener { onCacheLoaded() })
    }

    // Uses `apply`, so the write is queued asynchronously and the method does not wait for it.
    private fun saveInitializationData(distributorId: String, userId: String) {
        applicationContext.getSharedPreferences(DRARATIX_PREFS_INTERNAL, Context.MODE_PRIVATE).edit()
                .putString(PREF_DISTRIBUTOR_ID, distributorId)
                .putString(PREF_USER_ID, userId)
                .apply()
    }

    // Only messages containing "Uncaught ReferenceError:" are handled; all others are ignored. If
    // this happens during initialization, failure goes through the initialization controller. The
    // report is cut to at most 800 characters, so a 1,000-character message sends its first 800.
    internal fun handleJSError(jsLog: String) {
        if (jsLog.contains("Uncaught ReferenceError:")) {
            if (initializationState == INITIALIZING) {
                initializationController.initializationFailed("Core threw Uncaught ReferenceError error.")
            }
            DraraTixLog.e("Core threw Uncaught ReferenceError error.")
            errorCaptureController.sendClientError(DraraTixErrorType.HYPRErrorCollectionTypeJavaScriptEvaluation, jsLog.substring(0, minOf(jsLog.length, 800)), 4)
        }
    }

    // The upgraded script is written to disk before anything else, and a failed write aborts
    // before placements are touched. After a successful write the update listener is cleared, so
    // any later failure in this method takes the normal failure path.
    override fun initializationComplete(placementsJsonString: String) {
        hyprMXJSUpdateListener?.let {
            booleanFutureWriteSharedJSToDisk = EXECUTOR_FOR_DISK_IO.submit(Callable {
                return@Callable storageHelper.writeToCoreJSFile(coreJS)
            })
            if (booleanFutureWriteSharedJSToDisk.get()) {
                it.updateComplete()
                hyprMXJSUpdateListener = null
            } else {
                initializationFailed("Initialization failed with writing new js to internal storage.")
                return
            }
        }

        // A JSONException from parsing placements or starting presentation ends in failure, with
        // dependencies not injected and the state not set to complete.
        try {
            placementController.initializePlacements(placementsJsonString, this)
            presentationController.initialize()
        } catch (e: JSONException) {
            initializationFailed(e.toString())
            return
        }

        // Dependencies are published before the state becomes complete and the listener is told,
        // so code run from `initializationComplete` can already use them.
        injectDependencies()
        transitionInitializationState(INITIALIZATION_COMPLETE)
        initializationListener?.initializationComplete()
        initializationListener = null
    }

    // During an upgrade, failure goes only to the update listener. The state stays INITIALIZING
    // and `initializationListener` is kept for later use. Without an upgrade, the state becomes
    // INITIALIZATION_FAILED and the listener is notified once.
    override fun initializationFailed(reason: String) {
        val jsUpdateListener = hyprMXJSUpdateListener
        if (jsUpdateListener != null) {
            jsUpdateListener.updateFailed()
            this.hyprMXJSUpdateListener = null
        } else {
            transitionInitializationState(INITIALIZATION_FAILED)
            initializationListener?.initializationFailed()
            initializationListener = null
        }
    }

    // The state becomes INITIALIZING before any work, so `handleJSError` can route script errors
    // raised during the load to the initialization controller.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun initialize(initializationListener: DraraTixIf.DraraTixInitializationListener?,
                   presentationController: PresentationControllerIf =
                           PresentationController(
                                   webView = webView,
                                   presentationDelegator = this,
                                   clientErrorController = errorCaptureController),
                   newCoreJS: String? = null,
                   jsUpgradeTimeout: Int? = null,
                   hyprMXJSUpdateListener: HyprMXJSUpdateListener? = null) {
        transitionInitializationState(INITIALIZING)
        this.presentationController = presentationController
        this.initializationListener = initializationListener
        this.hyprMXJSUpdateListener = hyprMXJSUpdateListener

        // A supplied `newCoreJS` takes precedence over the saved file and the asset. A missing
        // asset or file ends initialization here, before the WebView is touched.
        coreJS = try {
            newCoreJS ?: loadCoreJS()
        } catch (e: FileNotFoundException) {
            initializationFailed("Shared js file not found")
            return
        }

        //WebView settings
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.allowFileAccess = false

        // Runs once the core js page has loaded: prepares the cache, then starts the initialization
        val onCoreJSPageLoaded: () -> Unit = {
            deleteCacheIfVastCacheVersionUpdated()
            deleteCacheIfDistIdOrUserIdChanged(distributorId, userId)
            initCache(applicationContext) {
                // The ids are saved only after the cache journal has loaded, right before the
                // initialization controller starts.
                saveInitializationData(distributorId, userId)
                initializationController.initialize(this, jsUpgradeTimeout)
            }
        }
        // Both clients are set before `loadDataWithBaseURL`, so they are in place for the page
        // load they observe.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onCoreJSPageLoaded()
            }
        }

        DraraTixLog.d("share js: $coreJS")
        // The script is inlined verbatim into the page, so it runs as soon as the document is
        // parsed, before `onPageFinished` starts the cache work.
        val htmlTemplate = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
            </head>
            <body>
            <script>$coreJS</script>
            </body>
            </html>
            """

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Every console message from the page is passed to `handleJSError`, which acts
                // only on reference errors.
                consoleMessage?.message()?.let { handleJSError(it) }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // Starting this load begins the chain of page load, cache preparation and the
        // initialization controller's callbacks.
        webView.loadDataWithBaseURL("file://", htmlTemplate, "text/html", "UTF-8", null)
    }

    //region Dependency Management
    internal fun injectDependencies() {
        // Called only from `initializationComplete`, after placements and presentation have been
        // set up successfully.
        DependencyHolder.setEventController(eventController)
        DependencyHolder.setClientErrorController(errorCaptureController)
        DependencyHolder.setCacheManager(cacheController)
        DependencyHolder.setMraidPreloadManager(mraidController)
        DependencyHolder.setUserId(userId)
        DependencyHolder.setDistributorId(distributorId)
        DependencyHolder.setPlatformData(platformData)
        DependencyHolder.setPreloadedData(preloadedVastData)
        DependencyHolder.setImageCacheManager(imageCacheManager)
    }

    // Logs a warning and returns false in every state except INITIALIZATION_COMPLETE.
    fun isInitialized(): Boolean {
        if (initializationState != INITIALIZATION_COMPLETE) {
            DraraTixLog.w("DraraTix is not initialized.  Please call DraraTix.initialize and wait for DraraTixInitializationListener.initializationComplete to proceed")
            return false
        }
        return true
    }
    //endregion Dependency Management

    //region Init Manager

    internal fun javascriptUpdateFailed() {
        // Reports the failure to the initialization controller, which decides how initialization
        // proceeds.
        initializationController.javascriptUpgradeFailed("Upgrade failed.")
    }
    //endregion Init Manager

    //region Placements
    override fun getPlacement(placementName: String): Placement {
        // The result is ignored, so the call only logs a warning; the placement is returned even
        // before initialization.
        isInitialized()
        return placementController.getPlacement(placementName)
    }

    override fun loadAd(placementName: String) {
        placementController.loadAd(placementName)
    }

    override fun showAd(placementName: String) {
        val placement = getPlacement(placementName)
        // The presentation controller takes the concrete `PlacementImpl`, so the placement is cast
        // before being passed on.
        presentationController.showAd(placement as PlacementImpl)
    }

    override fun onDurationUpdateEndpointReceived(durationUpdateEndpoint: String) {
        // Endpoints received from placements are stored on the event controller, which tracking
        // calls use later.
        eventController.setDurationUpdateEndpoint(durationUpdateEndpoint)
    }

    override fun onCompletionEndpointReceived(completionEndpoint: String) {
        eventController.setCompletionEndpoint(completionEndpoint)
    }

    override fun onWebTrafficVisitEndpointReceived(webTrafficVisitEndpoint: String) {
        eventController.setWebTrafficVisitEndpoint(webTrafficVisitEndpoint)
    }

    override fun onSharingEndpointReceived(sharingEndpoint: String) {
        eventController.setSharingEndpoint(sharingEndpoint)
    }
    //endregion Placements

    //region Consent
    internal fun setConsentStatus(consentStatus: ConsentStatus) {
        consentController.setConsent(consentStatus)
    }
    //endregion Consent

    //region JS Upgrades
    override fun onUpdateJavascript(newCoreJS: String, timeout: Int) {
        // Starts a new initialization with the new script and timeout, passing on the current
        // listener and consent status.
        DraraTix.initializeWithNewJavascript(applicationContext, distributorId, userId, initializationListener, timeout, newCoreJS, consentStatus)
    }

    override fun sharedJSRollback() {
        DraraTixLog.v("Received SDK Rollback Message.")

        // A non-null temporary controller means an upgrade is underway, so the rollback is
        // refused: an error is reported and initialization fails.
        if (DraraTix.tempDraraTixController != null) {
            errorCaptureController.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, "Rollback requested against upgrade", 3)
            initializationFailed("JS upgrade in progress.")
            return
        }
        // Deleting the saved file means the next `loadCoreJS` finds no file and falls back to the
        // bundled asset; `get()` blocks until the delete finishes.
        booleanFutureDeleteSharedJSFromDisk = EXECUTOR_FOR_DISK_IO.submit(Callable {
            return@Callable storageHelper.deleteCoreJSFile()
        })

        if (booleanFutureDeleteSharedJSFromDisk.get()) {
            // Reinitializes with the same ids, consent status and listener, now using the bundled
            // script.
            DraraTix.sharedJSRollback(applicationContext, distributorId, userId, consentStatus, initializationListener)
        } else {
            errorCaptureController.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, "Rollback requested against base SDK", 3)
            initializationFailed("Failed to initialize with default js.")
        }
    }
    //endregion JS Upgrades

    //region Interfaces
    interface HyprMXJSUpdateListener {
        /**
         * Receives the result of initializing with upgraded JavaScript: `updateComplete` after the
         * new script is saved and set up, `updateFailed` on any failure during that run.
         */
        fun updateComplete()
        fun updateFailed()
    }
    //endregion Interfaces
}
