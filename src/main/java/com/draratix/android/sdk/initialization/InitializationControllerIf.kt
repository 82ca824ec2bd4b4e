/*
 * Contract for starting initialization, reporting failure and telling the page that an upgrade
 * failed.
 */
package com.draratix.android.sdk.initialization

interface InitializationControllerIf {
    fun initialize(delegator: InitializationDelegator, jsUpgradeTimeout: Int?)
    fun initializationFailed(reason: String)
    fun javascriptUpgradeFailed(reason: String)
}
