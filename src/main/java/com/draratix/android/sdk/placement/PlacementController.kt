/*
 * Builds placements from the page's JSON list and relays load requests and availability between
 * the page and the placements. It registers itself with the page as DraraTixPlacementListener.
 */
package com.draratix.android.sdk.placement

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.model.QueryParameters
import org.json.JSONArray
import org.json.JSONObject

class PlacementController(private val webView: WebView, private val queryParameters: QueryParameters) {
    private val placements = mutableMapOf<String, PlacementImpl>()

    init {
        webView.addJavascriptInterface(this, "DraraTixPlacementListener")
    }

    fun initializePlacements(json: String, delegator: PlacementImpl.PlacementDelegator) {
        // The input must be a JSON array of objects that each have a name. Input such as "{}"
        // throws JSONException, and a repeated name keeps only its last entry.
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val name = array.getJSONObject(i).getString("name")
            placements[name] = PlacementImpl(delegator, name)
        }
    }

    /**
     * getValue throws NoSuchElementException for a name that was not in the list; setAdAvailable
     * does the same.
     */
    fun getPlacement(name: String): Placement = placements.getValue(name)

    fun loadAd(name: String) =
            webView.evaluateJavascript("DraraTixPlacementController.loadAd(${JSONObject.quote(name)}, ${queryParameters.toJSON()})", null)

    @JavascriptInterface
    fun setAdAvailable(name: String, available: Boolean) {
        placements.getValue(name).isAdAvailable = available
    }
}
