package app.prisavan.rule

import android.app.Activity
import android.app.assist.AssistStructure
import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import app.extension.jsonToBean
import com.oplus.viewextract.ViewExtractSDK
import extractrule.ConditionRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A page rule's parts (precondition, children, neighbor, foreach, defaults, regexes, classes) on a page's tree. */
@RunWith(RobolectricTestRunner::class)
class Rule2Test {
    private val rule = """{"dataList": [
        {"key": "title", "attributeType": "1", "dataType": "string", "defaultValue": ""},
        {"key": "items", "attributeType": "1", "dataType": "array", "defaultValue": "", "replaceRegex": " [0-9.]+$"},
        {"key": "state", "attributeType": "1", "dataType": "string", "defaultValue": "", "illegalFieldRegex": "Unpaid"},
        {"key": "note", "attributeType": "1", "dataType": "string", "defaultValue": "none"}],
      "window": [{"windowIndex": 0}],
      "precondition": [{"regularPattern": "Order.*"}],
      "viewHierarchy": [
        {"resourceId": "text1", "dataField": "title", "neighbor": [{"refOffset": 2, "dataField": "state"}]},
        {"resourceId": "list", "foreach": [{"regularPattern": ".*[0-9]", "dataField": "items"}]},
        {"resourceId": "nothing", "dataField": "note"}],
      "classificationRules": [{"field": "items", "name": "dairy", "regex": "milk.*", "category": "groceries"}]}"""
        .jsonToBean<Rule2>(Rule2::class.java)!!

    private val shown = mutableListOf<ActivityController<Activity>>()

    @After
    fun closePages() = shown.forEach { it.pause().stop().destroy() }

    private fun page(state: String): List<AssistStructure> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().also { shown += it }.get()
        activity.setContentView(LinearLayout(activity).apply {
            addView(TextView(activity).apply { id = android.R.id.text1; text = "Order: iced coffee" })
            addView(LinearLayout(activity).apply {
                id = android.R.id.list
                listOf("Milk 1.20", "Sugar 0.30", "Thank you").forEach { line -> addView(TextView(activity).apply { text = line }) }
            })
            addView(TextView(activity).apply { id = android.R.id.text2; text = state })
        })
        shadowOf(Looper.getMainLooper()).idle()
        val trees = mutableListOf<AssistStructure>()
        ViewExtractSDK.requestQuaroTiaTree({ trees.add(it) }, Bundle(), null)
        return trees
    }

    @Test
    fun fieldsFollowTheirRulesAndTheCategoryItsClassification() {
        val result = rule.match(page("Paid"))
        assertEquals(
            mapOf("title" to listOf("Order: iced coffee"), "items" to listOf("Milk", "Sugar"), "state" to listOf("Paid"),
                "note" to listOf("none"), "category" to listOf("groceries")),
            result - "pageId"
        )
        // an illegal text is left out; a page without the precondition gives nothing
        assertEquals(emptyList<String>(), rule.match(page("Unpaid"))["state"])
        assertEquals(emptyMap<String, List<String>>(), rule.copy(preconditions = listOf(ConditionRule("Refund.*"))).match(page("Paid")))
    }
}
