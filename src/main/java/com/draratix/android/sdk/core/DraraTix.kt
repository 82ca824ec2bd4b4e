/*
 * Public entry point that owns the active controller and, during a script upgrade, a second
 * candidate controller. initialize replaces the active controller outright.
 * initializeWithNewJavascript keeps the candidate in tempDraraTixController while the old
 * controller keeps serving. The update listener then either promotes the candidate or drops it and
 * tells the old controller. getPlacement and setConsentStatus always go to the active controller,
 * so they throw UninitializedPropertyAccessException if initialize never ran.
 */
package com.draratix.android.sdk.core

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus

object DraraTix {
    lateinit var draraTixController: DraraTixController
    var tempDraraTixController: DraraTixController? = null

    fun initialize(context: Context, distributorId: String, userId: String, consentStatus: ConsentStatus,
                   listener: DraraTixIf.DraraTixInitializationListener?) {
        // Passing the application context keeps the controller from holding a short-lived Activity
        // context.
        draraTixController = DraraTixController(context.applicationContext, distributorId, userId, consentStatus = consentStatus)
        draraTixController.initialize(listener)
    }

    fun getPlacement(name: String) = draraTixController.getPlacement(name)

    fun setConsentStatus(status: ConsentStatus) = draraTixController.setConsentStatus(status)

    internal fun initializeWithNewJavascript(context: Context, distributorId: String, userId: String,
                                             listener: DraraTixIf.DraraTixInitializationListener?, timeout: Int,
                                             newCoreJS: String, consentStatus: ConsentStatus) {
        val controller = DraraTixController(context.applicationContext, distributorId, userId, consentStatus = consentStatus)
        tempDraraTixController = controller
        // The swap happens only in updateComplete, so callers keep using the old controller until
        // the new script has reported success.
        controller.initialize(listener, newCoreJS = newCoreJS, jsUpgradeTimeout = timeout,
                hyprMXJSUpdateListener = object : DraraTixController.HyprMXJSUpdateListener {
                    override fun updateComplete() {
                        draraTixController = controller
                        tempDraraTixController = null
                    }

                    override fun updateFailed() {
                        tempDraraTixController = null
                        draraTixController.javascriptUpdateFailed()
                    }
                })
    }

    /**
     * A rollback is a full fresh initialize, which replaces the active controller.
     */
    internal fun sharedJSRollback(context: Context, distributorId: String, userId: String, consentStatus: ConsentStatus,
                                  listener: DraraTixIf.DraraTixInitializationListener?) =
            initialize(context, distributorId, userId, consentStatus, listener)
}
