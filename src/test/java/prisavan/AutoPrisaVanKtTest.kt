package prisavan

import app.prisavan.FlashAutoConfig
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoPrisaVanKtTest {

    @Test
    fun rowSummariesComeFromTheConfigurationThenKnownAppsThenTheAppName() {
        assertEquals("Bills of Pay", AutoPrisaVan(appName = "Pay", packageName = "com.example.pay", settingsSubTitleText = "Bills of Pay").buildEltaRioBean().summary)
        assertEquals("Records a bill from each payment success page", AutoPrisaVan(packageName = "com.tencent.mm").buildEltaRioBean().summary)
        val pay = AutoPrisaVan(appName = "Pay", packageName = "com.example.pay").buildEltaRioBean()
        assertEquals("Records the bills of payments in Pay", pay.summary)
        assertEquals("Pay", pay.title)
        assertEquals("flash_auto_billcom.example.pay", pay.key)
        assertFalse(pay.isInstall)

        FlashAutoConfig.setAutoCollectPref("com.example.shop", 0)
        val shop = AutoPrisaVan(appName = "Shop", packageName = "com.example.shop", appSubTitleResName = "auto_payment_tips").buildAutoCollectBean()
        assertEquals("Records a bill when a payment succeeds", shop.summary)
        assertFalse(shop.check)
        assertEquals("Starred and saved content goes into your memory", AutoPrisaVan(packageName = "com.example.shop").buildAutoCollectBean().summary)
    }
}
