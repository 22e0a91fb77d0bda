package prisavan.version

import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan.ExtractionRule.TargetViewAndVersions
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionMatchUtilsTest {

    private fun target(vararg versions: String) = TargetViewAndVersions(
        versions.toMutableList(), null, null, null, null, null, null,
        targetActivityName = null, viewHierarchy = null, complexTag = null
    )

    @Test
    fun comparesByNumericPartsIgnoringSuffixesAndMissingZeros() {
        assertEquals(0, VersionMatchUtils.compareVersions("16.0.1.710-alpha", "16.0.1.710"))
        assertEquals(0, VersionMatchUtils.compareVersions("14.1", "14.1.0"))
        assertEquals(1, VersionMatchUtils.compareVersions("14.2", "14.1.9"))
        assertEquals(-1, VersionMatchUtils.compareVersions("9.9", "10.0"))
    }

    @Test
    fun targetViewIsTheLastOneWithAVersionAtOrBelowTheApp() {
        val old = target("1.0", "2.0")
        val new = target("3.0")
        val targets = listOf(old, new)
        assertSame(old, VersionMatchUtils.selectTargetView("2.0", targets))
        assertSame(old, VersionMatchUtils.selectTargetView("2.5", targets))
        assertSame(new, VersionMatchUtils.selectTargetView("3.1", targets))
        assertNull(VersionMatchUtils.selectTargetView("0.9", targets))
        assertNull(VersionMatchUtils.selectTargetView("", targets))
    }

    @Test
    fun screenshotRuleFollowsTheSameChoice() {
        val old = ScreenshotRule(mutableListOf("8.0"), viewId = "old")
        val new = ScreenshotRule(mutableListOf("9.0"), viewId = "new")
        assertSame(old, VersionMatchUtils.selectScreenshotRule("8.5", listOf(old, new)))
        assertSame(new, VersionMatchUtils.selectScreenshotRule("9.0.1", listOf(old, new)))
    }
}
