/* Stand-in for the AI unit SDK's region mask: the regions an OCR frame is limited to, as the JSON
 * the unit reads ([[left, top, right, bottom], ...]); null when there is no region. */
package mask;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class RectMaskEncoder {
    private final List<? extends RectF> rects;

    public RectMaskEncoder(List<? extends RectF> rects) {
        this.rects = rects;
    }

    public String toJson() throws JSONException {
        if (rects == null || rects.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (RectF rect : rects) {
            array.put(new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom));
        }
        return array.toString();
    }
}
