/*
 * Receiver for initialization outcomes, script upgrade requests with a timeout, and rollback
 * requests.
 */
package com.draratix.android.sdk.initialization

interface InitializationDelegator {
    fun initializationComplete(placementsJsonString: String)
    fun initializationFailed(reason: String)
    fun onUpdateJavascript(newCoreJS: String, timeout: Int)
    fun sharedJSRollback()
}
