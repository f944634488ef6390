package nl.telrovik.tv

import android.view.View
import android.widget.Button
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallShowsChoiceAndServesStatus() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.choice).visibility)
            assertEquals("Lokaal instellen", activity.findViewById<Button>(R.id.chooseLocal).text.toString())
            val status = JSONObject(URL("http://127.0.0.1:58943/api/status").readText())
            assertEquals(0, status.getInt("count"))
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
