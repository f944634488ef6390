/*
 * Checks that the ids in the committed R classes (the app's and recyclerview's) match the names
 * the runtime resource table gives them, then opens each screen. The main screen is checked for
 * its two choice buttons and for the local server at LOCAL answering with a count of 0. The player
 * and remote screens are only run through their whole lifecycle, the player with a direct address
 * and a title as extras.
 */
package nl.telrovik.tv

import android.content.Intent
import android.view.View
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The resources that aapt links, pinned to the committed R.java files, and the three screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun resourceTableHoldsTheIdsThatTheCommittedRClassesGive() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (r in listOf(R::class.java, androidx.recyclerview.R::class.java)) for (type in r.declaredClasses) {
            // Styleables are index tables, not resources; aapt 1 makes attr the first type (0x7f01),
            // so androidx.recyclerview's attr ids (0x7f04) cannot be pinned.
            if (type.simpleName == "styleable" || (r != R::class.java && type.simpleName == "attr")) continue
            for (field in type.declaredFields) {
                // Each field's int is looked up in the runtime table and must resolve to the same
                // type and name under the app package, recyclerview's own resources included.
                assertEquals("nl.telrovik.tv:${type.simpleName}/${field.name}", res.getResourceName(field.getInt(null)))
                checked++
            }
        }
        // The total pins how many ids were checked, so adding or removing a resource means
        // changing this number.
        assertEquals(184, checked)
    }

    @Test
    fun eachScreenOpensWithItsLayoutAndTheLocalServerAnswers() {
        // Destroying the main screen afterwards stops its server, so the status call must happen
        // inside this block.
        withMain { c ->
            val main = c.get()
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.choice).visibility)
            assertEquals("Inloggen met account", main.findViewById<Button>(R.id.chooseCloud).text.toString())
            assertEquals("Lokaal instellen", main.findViewById<Button>(R.id.chooseLocal).text.toString())
            val (code, body) = http("GET", "$LOCAL/api/status")
            assertEquals(200 to 0, code to JSONObject(body).getInt("count"))
        }
        val context = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(context, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_DIRECT, "http://127.0.0.1:9/film.mp4").putExtra(PlayerActivity.EXTRA_TITLE, "Film"))
            .setup().pause().stop().destroy()
        Robolectric.buildActivity(RemoteActivity::class.java).setup().pause().stop().destroy()
    }
}
