/* Stand-in for the AI unit SDK's error codes (imported by the tree from several renamed packages:
 * this is the one class). kErrorNone is 0. */
package error;

public enum AiErrorCode {
    kErrorNone(0),
    kErrorRouterFail(100001),
    kErrorNoInternet(100002),
    kErrorNoDownload(100003),
    kErrorSwitchClose(100004),
    kErrorNoApply(100005),
    kErrorApplying(100006),
    kErrorApplyFail(100007),
    kErrorNoAccount(100008),
    kErrorOffline(100009),
    kErrorRouteDisabled(100010),
    kErrorAuthorizeFail(100011),
    kErrorProcessFail(100012),
    kErrorInvalidParam(100013),
    kErrorUnitNotSupported(100014),
    kErrorAIUnitVersionNotSupported(100015),
    kErrorLowMemory(100900),
    kErrorLowBattery(100901),
    kErrorLowPowerSaveModel(100902),
    kErrorOverload(100903),
    kErrorHighTemperature(100904),
    kErrorUserForceLocal(100905),
    kErrorPrivacyReject(100906),
    kErrorUrlEmpty(100907),
    UNKNOWN(-1);

    private final int value;

    AiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
