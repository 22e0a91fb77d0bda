/* Stand-in for the AI unit SDK's input slot of the cloud_entity_extraction unit: one request (a
 * page's bitmap and text, a voice text, a stop, or the plugin version) and the messenger that the
 * unit answers through. */
package extractionslot;

import android.graphics.Bitmap;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.FrameUnit;

import ai.frame.AiContext;
import ai.frame.FrameInputSlot;
import quatebex.IAIMessenger;

public class EntityExtractionInputSlot extends FrameInputSlot {
    private IAIMessenger messenger;

    public EntityExtractionInputSlot(AiContext aiContext) {
        super(aiContext);
    }

    public void setEntityExtractInput(Bitmap bitmap, String text, String extra, Integer pluginVersion) {
        setParam("request", "entity");
        setParam("text", text);
        setParam("extra", extra == null ? "" : extra);
        setParam("plugin_version", String.valueOf(pluginVersion));
        addFrameUnit(new FrameUnit(bitmap, "input_0"));
    }

    public void setVoiceExtractInput(String text, String extra) {
        setParam("request", "voice");
        setParam("text", text);
        setParam("extra", extra == null ? "" : extra);
    }

    public void setStopExtraction() {
        setParam("request", "stop");
    }

    public void setPluginVersionRequest() {
        setParam("request", "plugin_version");
    }

    public void setMessenger(IAIMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public FramePackage process() {
        FramePackage framePackage = super.process();
        if (messenger != null) {
            framePackage.putBinder("messenger", messenger.asBinder());
        }
        return framePackage;
    }

    @Override
    protected boolean requiresFrame() {
        return false;
    }
}
