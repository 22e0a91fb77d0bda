/* Stand-in for the AI unit SDK's connection callback: the service connected, failed or went away;
 * onError and onComplete report a detection's end. */
package quatebex;

public interface DetectLifecycle {
    void onConnected();

    void onConnectFailed(int errorCode);

    void onDisconnected();

    default void onError(int err) {
    }

    default void onComplete() {
    }
}
