/*
 * Maps an integer routing state to an AiErrorCode; several states collapse into one code, and any
 * unlisted value yields UNKNOWN.
 */
package routing.error

import error.AiErrorCode

object ErrorMapper {

    /**
     * JvmStatic lets Java callers call ErrorMapper.fromState without going through INSTANCE.
     */
    @JvmStatic
    fun fromState(state: Int): AiErrorCode = when (state) {
        // States 1 to 4 all mean no error, while state 0 maps to kErrorRouterFail.
        1,
        2,
        3,
        4 -> AiErrorCode.kErrorNone

        5 -> AiErrorCode.kErrorNoInternet
        6 -> AiErrorCode.kErrorNoDownload
        // Both 7 and 14 map to kErrorSwitchClose.
        7,
        14 -> AiErrorCode.kErrorSwitchClose

        8 -> AiErrorCode.kErrorNoApply
        9 -> AiErrorCode.kErrorApplying
        10 -> AiErrorCode.kErrorApplyFail
        11 -> AiErrorCode.kErrorNoAccount
        12 -> AiErrorCode.kErrorOffline
        13 -> AiErrorCode.kErrorRouteDisabled
        0 -> AiErrorCode.kErrorRouterFail

        // 端侧错误码 900~
        900 -> AiErrorCode.kErrorLowMemory
        901 -> AiErrorCode.kErrorLowBattery
        902 -> AiErrorCode.kErrorLowPowerSaveModel
        903 -> AiErrorCode.kErrorOverload
        904 -> AiErrorCode.kErrorHighTemperature
        905 -> AiErrorCode.kErrorUserForceLocal
        906 -> AiErrorCode.kErrorPrivacyReject
        907 -> AiErrorCode.kErrorUrlEmpty

        else -> AiErrorCode.UNKNOWN
    }
}
