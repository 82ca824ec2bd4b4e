/*
 * Contract for reading one app preference as text, or null when it is absent.
 */
package com.draratix.android.sdk.preferences

interface PreferencesControllerIf {
    fun getPreference(key: String): String?
}
