package app.rule

import app.prisavan.rule.RuleConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page's rule config by app version: the one that lists it, else the one before it by number. */
@RunWith(RobolectricTestRunner::class)
class RuleVersionTest {
    private fun config(versions: String, activity: String = "Order") =
        RuleConfig(0, "Shop", "shop", versions, activity, emptyList(), "", "")

    @Test
    fun versionsCompareByNumberAndABetweenVersionTakesTheOneBefore() {
        val old = config("1.0.0,9.0.0")
        val new = config("10.0.0")
        val configs = listOf(config("20.0.0", "Cart"), old, new)
        assertEquals(new, configs.findExactRule("shop", "Order", "10.0.0"))
        assertEquals(old, configs.selectRule("shop", "Order", "9.5"))
        assertEquals(new, configs.selectRule("shop", "Order", "10.2.1"))
        assertNull(configs.selectRule("shop", "Order", "0.9"))
        assertNull(configs.selectRule("shop", "Cart", "19.0"))
        // A listed version is its own; a version inside another one's text is not.
        assertEquals(new, configs.selectRule("shop", "Order", "10.0.0"))
        val eleven = config("11.0.0")
        assertNull(listOf(eleven).findExactRule("shop", "Order", "1.0.0"))
        assertEquals(old, listOf(eleven, old).selectRule("shop", "Order", "1.5"))
    }
}
