package quarotia

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One kind of view of the page in front, read through the caller's file (the observe collectors' path). */
@RunWith(RobolectricTestRunner::class)
class QuaroTiaHelperTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun webViewIsReadIntoTheFileAndTheFileIsRemoved() {
        show(WebView(app).apply { loadDataWithBaseURL(URL, "<p>Order 42 shipped</p>", "text/html", "utf-8", null) })
        val file = File(app.filesDir, "web.txt")
        val answers = mutableListOf<Pair<Int, String?>>()

        QuaroTiaHelper.extractSpecificView(Activity::class.java.name, file, {
            it.putInt("specific_type", 0)
            it.putInt("resultType", 1)
        }) { status, text -> answers.add(status to text) }

        assertEquals(listOf(-1 to org.json.JSONArray().put(URL).put("Order 42 shipped").toString()), answers)
        assertFalse(file.exists())
    }

    @Test
    fun pageWithoutTheViewAnswersResultFailed() {
        show(TextView(app).apply { text = "No web here" })
        val answers = mutableListOf<Pair<Int, String?>>()

        QuaroTiaHelper.extractSpecificView(Activity::class.java.name, null, { it.putInt("specific_type", 0) }) { status, text ->
            answers.add(status to text)
        }

        assertEquals(listOf(ExtractErrorCode.RESULT_FAILED.code to null), answers)
    }

    private fun show(view: android.view.View) {
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        const val URL = "https://shop.example/order/42"
    }
}
