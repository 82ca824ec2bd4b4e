/*
 * Describes the app and device. toJSON builds a new object on each call, so callers can add keys
 * without affecting each other.
 */
package com.draratix.android.sdk.model

import android.content.Context
import android.os.Build
import org.json.JSONObject

class PlatformData(private val context: Context, private val distributorId: String, private val userId: String) {
    fun toJSON(): JSONObject = JSONObject().put("distributor_id", distributorId).put("user_id", userId)
            .put("bundle_id", context.packageName).put("os_version", Build.VERSION.RELEASE).put("device_model", Build.MODEL)
}
