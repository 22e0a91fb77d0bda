/* Stand-in for the AI unit SDK's output slot of the cloud_entity_extraction unit: the unit's answer
 * to a request, with the plugin version it reports (0 when it reported none). */
package extractionslot;

import ai.frame.AiContext;
import ai.frame.FrameOutputSlot;

public class EntityExtractionOutputSlot extends FrameOutputSlot {
    public EntityExtractionOutputSlot(AiContext aiContext) {
        super(aiContext);
    }

    public int getPluginVersion() {
        String version = getFramePackage() == null ? null : getFramePackage().getString("plugin_version");
        try {
            return version == null ? 0 : Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
