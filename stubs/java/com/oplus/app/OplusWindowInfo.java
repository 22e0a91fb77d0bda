// Stand-in for the device's description of a window on screen (com.oplus.app.OplusWindowInfo), as
// android.view.OplusWindowManager reports it: frame, task bounds, task, type, name, windowing mode,
// package and component, surface, attributes and an extension Bundle ("userId", "isSplit").
package com.oplus.app;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceControl;
import android.view.WindowManager;

public class OplusWindowInfo {
    public Rect mFrame = new Rect();
    public Rect mBounds = new Rect();
    public int taskId = -1;
    public int type;
    public String windowName = "";
    public int windowingMode;
    public String packageName = "";
    public ComponentName componentName;
    public SurfaceControl mSurfaceControl;
    public WindowManager.LayoutParams windowAttributes = new WindowManager.LayoutParams();
    public Bundle extension = new Bundle();

    public OplusWindowInfo() {
    }

    public OplusWindowInfo(OplusWindowInfo other) {
        mFrame = new Rect(other.mFrame);
        mBounds = new Rect(other.mBounds);
        taskId = other.taskId;
        type = other.type;
        windowName = other.windowName;
        windowingMode = other.windowingMode;
        packageName = other.packageName;
        componentName = other.componentName;
        mSurfaceControl = other.mSurfaceControl;
        windowAttributes = new WindowManager.LayoutParams();
        windowAttributes.copyFrom(other.windowAttributes);
        extension = new Bundle(other.extension);
    }

    @Override
    public String toString() {
        return "OplusWindowInfo{" + windowName + " type=" + type + " task=" + taskId
                + " mode=" + windowingMode + " frame=" + mFrame + " bounds=" + mBounds
                + " package=" + packageName + " component=" + componentName + "}";
    }
}
