// Stand-in for the device's older audio recorder (com.oppo.media.OppoRecorder). The app uses only its
// listener types, which its listeners implement beside those of com.oplus.media.OplusRecorder.
package com.oppo.media;

public class OppoRecorder {
    public interface OnErrorListener {
        void onError(OppoRecorder recorder, int what, int extra);
    }

    public interface OnInfoListener {
        void onInfo(OppoRecorder recorder, int what, int extra);
    }
}
