// Stand-in for the device's description of an app in front (com.oplus.app.OplusAppInfo), as
// android.app.OplusActivityTaskManager.getAllTopAppInfos() reports it: the task, its top activity,
// bounds and windowing mode, and an extension Bundle ("isInsensibleTask", "userId").
package com.oplus.app;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;

public class OplusAppInfo {
    public int taskId = -1;
    public ComponentName topActivity;
    public Rect appBounds = new Rect();
    public int windowingMode;
    public Bundle extension = new Bundle();

    @Override
    public String toString() {
        return "OplusAppInfo{task=" + taskId + " top=" + topActivity + " bounds=" + appBounds
                + " mode=" + windowingMode + " extension=" + extension + "}";
    }
}
