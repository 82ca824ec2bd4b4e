/*
 * Contract for reporting an error of a given type, message and numeric severity to the page.
 */
package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.utility.DraraTixErrorType

interface ClientErrorControllerIf {
    fun sendClientError(type: DraraTixErrorType, message: String, severity: Int)
}
