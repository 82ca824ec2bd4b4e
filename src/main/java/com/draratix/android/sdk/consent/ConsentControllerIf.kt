/*
 * Contract for changing the consent status after initialization.
 */
package com.draratix.android.sdk.consent

interface ConsentControllerIf {
    fun setConsent(consentStatus: ConsentStatus)
}
