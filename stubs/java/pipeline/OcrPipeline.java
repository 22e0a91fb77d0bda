/* Stand-in for the AI unit SDK's OCR output slot (imported by the tree from two renamed packages:
 * this is the one class): the OCR unit's JSON answer read as an OCRResult. */
package pipeline;

import com.oplus.aiunit.ocr.result.OCRItem;
import com.oplus.aiunit.ocr.result.OCRResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.frame.AiContext;
import ai.frame.FrameOutputSlot;

public class OcrPipeline extends FrameOutputSlot {
    public OcrPipeline(AiContext aiContext) {
        super(aiContext);
    }

    /** Null when the unit gave no answer; items is null when it found no text box. */
    public OCRResult getOcrResult() throws JSONException {
        String json = getResult();
        if (json == null) {
            return null;
        }
        JSONObject root = new JSONObject(json);
        OCRResult result = new OCRResult();
        result.angle = root.optInt("angle");
        JSONArray items = root.optJSONArray("items");
        if (items != null && items.length() > 0) {
            result.items = new OCRItem[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray rect = item.getJSONArray("rect");
                OCRItem ocrItem = new OCRItem();
                ocrItem.text = item.optString("text");
                ocrItem.rect = new double[rect.length()];
                for (int j = 0; j < rect.length(); j++) {
                    ocrItem.rect[j] = rect.getDouble(j);
                }
                result.items[i] = ocrItem;
            }
        }
        return result;
    }
}
