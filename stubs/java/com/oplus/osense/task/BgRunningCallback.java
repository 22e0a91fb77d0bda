// Stand-in for the device's resource manager callback for background running requests
// (com.oplus.osense.task.BgRunningCallback): told the request id when a request is granted and when
// it is cancelled.
package com.oplus.osense.task;

public abstract class BgRunningCallback {
    public void requestRunningTaskInfo(int requestId, int resultCode) {
    }

    public void cancelRunningTaskInfo(int requestId, int resultCode) {
    }
}
