/* Stand-in for the AI unit SDK's AiContext: what a frame slot belongs to (a detector or a client):
 * the Android context and the unit's name. */
package ai.frame;

import android.content.Context;

public interface AiContext {
    Context getContext();

    String getName();
}
