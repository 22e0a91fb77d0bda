/*
 * Pulls a security check code out of a response whose field "output_security_filtering_data" holds
 * JSON text, which is parsed a second time to read "code".
 */
package data.security

import com.coloros.commons.LogUtil
import org.json.JSONObject

object DataSecurityFilter {

    private const val TAG = "DataSecurityFilter"

    /**
     * 数据安全检测
     *
     * @param data 预检测的数据
     * @param dataType 数据类型
     * @return 安全检测返回码，解析失败时为2
     */
    fun filterData(data: String, dataType: Int): Int {
        // Stays 2 if either parse throws; a missing outer field yields an empty string that fails
        // to parse, while a missing "code" gives 0.
        var code = 2
        runCatching {
            val filterData = JSONObject(data).optString("output_security_filtering_data")
            code = JSONObject(filterData).optInt("code")
            LogUtil.logDebug(TAG, "data_type $dataType, securityFilter code $code")
        }.onFailure {
            LogUtil.logDebug(TAG, "cloud securityFilter code onFailure")
        }
        return code
    }

}
