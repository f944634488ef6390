/*
 * Exposes MainActivity to the page's JavaScript: every method is a @JavascriptInterface that
 * forwards its arguments to the MainActivity method of the same name and returns its result as is.
 * Such calls arrive on a WebView background thread rather than the main thread. refreshLocalSeries
 * is the one method that hops to the UI thread itself, to hand its result back to the page.
 */
package nl.telrovik.tv

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/** De JavaScript-bridge `TelroVikNative` van de webUI; elke methode roept [MainActivity] aan. */
class NativeBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun localCatalogPage(type: String, q: String, genre: String, category: String, onlyFavorites: Boolean, page: Int): String =
        activity.localCatalogPage(type, q, genre, category, onlyFavorites, page)

    @JavascriptInterface fun localGenres(type: String): String = activity.localGenres(type)
    @JavascriptInterface fun localCategories(type: String): String = activity.localCategories(type)
    @JavascriptInterface fun localItem(id: String): String = activity.localItem(id)
    @JavascriptInterface fun localSeriesEpisodesJson(seriesId: String): String = activity.localSeriesEpisodesJson(seriesId)
    @JavascriptInterface fun localCatalogReady(): Boolean = activity.localCatalogReady()
    @JavascriptInterface fun queueLocalWatch(contentId: String, progress: Double) = activity.queueLocalWatch(contentId, progress)
    @JavascriptInterface fun queueLocalFavorite(contentId: String, added: Boolean) = activity.queueLocalFavorite(contentId, added)
    @JavascriptInterface fun localStatusJson(): String = activity.localStatusJson()
    @JavascriptInterface fun refreshLocalProviderNow() { activity.refreshLocalProviderNow() }
    @JavascriptInterface fun openNativeSettings() { activity.openNativeSettings() }
    @JavascriptInterface fun accountStatusJson(): String = activity.accountStatusJson()

    @JavascriptInterface
    fun bridgeAccountAction(register: Boolean, email: String, password: String) =
        activity.bridgeAccountAction(register, email, password)

    @JavascriptInterface fun bridgeLogoutAccount() { activity.bridgeLogoutAccount() }
    /**
     * The argument string is parsed here. Text that is not a JSON object throws JSONException
     * before the activity is called.
     */
    @JavascriptInterface fun launchPlayer(argsJson: String) { activity.launchPlayer(JSONObject(argsJson)) }

    /** Ververst de afleveringen en meldt het resultaat aan window.telroVikSeriesResult(seriesId, ok, error). */
    @JavascriptInterface
    fun refreshLocalSeries(seriesId: String) {
        // The callback may run on any thread, so the script is run through runOnUiThread. seriesId
        // and error are quoted as JSON strings and ok goes in as true or false, giving for example
        // telroVikSeriesResult("301",true,null). The typeof check lets pages without that function
        // ignore it.
        activity.refreshLocalSeries(seriesId) { ok, error ->
            val errorJson = if (error == null) "null" else JSONObject.quote(error)
            activity.runOnUiThread {
                activity.findViewById<WebView>(R.id.web).evaluateJavascript(
                    "if(typeof window.telroVikSeriesResult==='function'){window.telroVikSeriesResult(" +
                        "${JSONObject.quote(seriesId)},$ok,$errorJson);}", null)
            }
        }
    }
}
