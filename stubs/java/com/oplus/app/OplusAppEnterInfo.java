// Stand-in for the device's app switch event of an activity or package coming on screen
// (com.oplus.app.OplusAppEnterInfo): targetName is the activity class or the package.
package com.oplus.app;

public class OplusAppEnterInfo {
    public String targetName;

    public OplusAppEnterInfo(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String toString() {
        return "OplusAppEnterInfo{" + targetName + "}";
    }
}
