/*
 * Callback contract telling the host app whether initialization finished or failed.
 */
package com.draratix.android.sdk.core

interface DraraTixIf {
    interface DraraTixInitializationListener {
        fun initializationComplete()
        fun initializationFailed()
    }
}
