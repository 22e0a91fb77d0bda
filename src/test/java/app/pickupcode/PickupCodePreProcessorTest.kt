package app.pickupcode

import android.content.ComponentName
import android.os.Bundle
import app.observe.config.UrlMapping
import app.observe.config.UrlMappingRule
import app.observe.status.ObserveStartStatus
import app.task.ObserveTaskManager
import com.oplus.ixvitor.config.PickUpCodeObserveConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PickupCodePreProcessorTest {
    @Test
    fun aMappedPageIsWatchedAtItsNewUrl() {
        val config = PickUpCodeObserveConfig(
            listOf(UrlMappingRule("Shop", "wx1", listOf(UrlMapping("pages/old", "pages/new?id=1"))))
        )
        assertEquals("pages/new?id=1", PickupCodePreProcessor.replaceTargetUrlIfNeed(config, "wx1", "link?path=pages/old/list"))
        assertEquals("link?path=pages/other", PickupCodePreProcessor.replaceTargetUrlIfNeed(config, "wx1", "link?path=pages/other"))
        assertEquals("link?path=pages/old", PickupCodePreProcessor.replaceTargetUrlIfNeed(config, "wx2", "link?path=pages/old"))
    }

    @Test
    fun anAppOtherThanTheMessengersIsRefused() {
        val results = mutableListOf<ObserveStartStatus>()
        val bundle = Bundle().apply { putParcelable("targetComponent", ComponentName("com.example.shop", "com.example.shop.Order")) }
        PickupCodePreProcessor(RuntimeEnvironment.getApplication(), "p1").doProcess(bundle, object : ObserveTaskManager.TaskCallback {
            override fun onTaskResult(result: ObserveStartStatus) {
                results += result
            }

            override fun onTaskCancelled(taskKey: String) {}
        })
        assertEquals(listOf(ObserveStartStatus(3, "p1", 8, null)), results)
    }
}
