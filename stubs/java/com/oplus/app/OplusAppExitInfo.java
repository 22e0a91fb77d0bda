// Stand-in for the device's app switch event of an activity or package leaving the screen
// (com.oplus.app.OplusAppExitInfo): targetName is the activity class or the package.
package com.oplus.app;

public class OplusAppExitInfo {
    public String targetName;

    public OplusAppExitInfo(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String toString() {
        return "OplusAppExitInfo{" + targetName + "}";
    }
}
