/*
 * Asks a settings content provider, through ContentResolver.call, whether the brand switch is on
 * for a package and subdomain. isSwitchEnabled passes the raw Bundle from
 * queryBrandAndSubdomainSwitch into parseSwitchResult, which reads the JSON string stored under
 * "result".
 */
package app.launch

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

object UmsSwitchQuery {
  private const val TAG = "UMSSwitchQuery"

  data class SwitchStatus(
    val brandSwitch: Int,
    val subdomainSwitch: Int,
  )

  // Parse UMS response
  fun parseSwitchResult(resultBundle: Bundle?): SwitchStatus? {
    if (resultBundle == null) return null

    val json =
      resultBundle.getString("result")
        ?: return null

    return try {
      val obj = JSONObject(json)
      // getInt throws if either key is missing or not numeric, so such a reply becomes null.
      SwitchStatus(obj.getInt("brandSwitch"), obj.getInt("subdomainSwitch"))
    } catch (e: Throwable) {
      ObserveLog.errorWithThrowable(TAG, "parseSwitchResult failed: ${e.message}", e)
      null
    }
  }

  // Query UMS
  fun queryBrandAndSubdomainSwitch(
    contentResolver: ContentResolver,
    packageName: String,
    subdomain: String,
  ): Bundle? {
    val bundle =
      Bundle().apply {
        putString("packageName", packageName)
        putString("subdomain", subdomain)
      }
    return try {
      contentResolver.call(
        Uri.parse("content://com.oplus.pantanal.ums.settings"),
        "query_brand_subdomain_switch",
        null,
        bundle,
      )
    } catch (e: Throwable) {
      ObserveLog.errorWithThrowable(TAG, "queryBrandAndSubdomainSwitch failed: ${e.message}", e)
      null
    }
  }

  // Query and print log
  fun isSwitchEnabled(packageName: String, subdomain: String): Boolean {
    val resolver = ObserveUtils.getAppContext().contentResolver
    val result = queryBrandAndSubdomainSwitch(resolver, packageName, subdomain)
    val status = parseSwitchResult(result)

    if (status == null) {
      ObserveLog.warn(TAG, "queryAndLog failed: pkg=$packageName, subdomain=$subdomain")
      // A failed query or parse is treated as enabled.
      return true
    } else {
      ObserveLog.info(
        TAG,
        "switch status: pkg=$packageName, subdomain=$subdomain, brand=${status.brandSwitch}",
      )
    }

    // Only a brandSwitch of 1 counts as on; 0 or any other value gives false, and subdomainSwitch
    // is never consulted.
    return status.brandSwitch == 1
  }
}
