/*
 * Stand-in for the AI unit service (the device's on-device and cloud model host). It runs in this
 * process here and does each unit's part on the frame it is given: "cloud_entity_extraction"
 * (EntityExtractionUnit: a page or voice text structured by plain rules, answered later through the
 * request's messenger), the OCR unit (id 153: the text boxes of the bitmap) and the layout unit
 * ("layout_detection": the blocks of the bitmap), both by TextRegions.
 */
package com.oplus.aiunit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import error.AiErrorCode;

public final class UnitHost {
    public static final String ENTITY_EXTRACTION = "cloud_entity_extraction";
    public static final String OCR = "ocr_detection";
    public static final int OCR_UNIT_ID = 153;
    public static final String LAYOUT = "layout_detection";
    /** Capabilities of this service: 400003 takes RGB frames. */
    private static final List<Integer> CAPABILITIES = Arrays.asList(400003);

    private UnitHost() {
    }

    public static boolean isRunning() {
        return true;
    }

    public static boolean supports(String unitName) {
        return ENTITY_EXTRACTION.equals(unitName) || OCR.equals(unitName) || LAYOUT.equals(unitName);
    }

    public static boolean hasCapability(int capability) {
        return CAPABILITIES.contains(capability);
    }

    /** Runs a frame on a unit (by name, or by id) and gives its answer. */
    public static FramePackage run(Context context, String unitName, int unitId, FramePackage frame, Bundle extras) {
        FramePackage answer = new FramePackage();
        try {
            if (ENTITY_EXTRACTION.equals(unitName)) {
                return EntityExtractionUnit.handle(context, frame);
            } else if (unitId == OCR_UNIT_ID || OCR.equals(unitName)) {
                answer.putString(FramePackage.KEY_JSON_RESULT, ocr(bitmapOf(frame), frame.getString("roi_rect_mask")));
            } else if (LAYOUT.equals(unitName)) {
                answer.putString(FramePackage.KEY_JSON_RESULT,
                        layout(bitmapOf(frame), Boolean.parseBoolean(frame.getString("exportIf"))));
            } else {
                answer.setResultCode(AiErrorCode.kErrorUnitNotSupported);
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer.setResult(AiErrorCode.kErrorProcessFail.getValue(), e.getMessage());
        }
        return answer;
    }

    private static Bitmap bitmapOf(FramePackage frame) {
        if (frame.getUnits().isEmpty() || frame.getUnits().get(0).getBitmap() == null) {
            throw new IllegalArgumentException("no bitmap in the frame");
        }
        return frame.getUnits().get(0).getBitmap();
    }

    /** {"angle": 0, "items": [{"text", "rect": [8 corners]}]}: one item a text line, in the regions
     * of the mask when there is one. The lines are found, not read: their text is empty. */
    static String ocr(Bitmap bitmap, String roiJson) throws JSONException {
        List<RectF> roi = new ArrayList<>();
        if (roiJson != null) {
            JSONArray rects = new JSONArray(roiJson);
            for (int i = 0; i < rects.length(); i++) {
                JSONArray r = rects.getJSONArray(i);
                roi.add(new RectF((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3)));
            }
        }
        JSONArray items = new JSONArray();
        for (Rect line : TextRegions.lines(bitmap)) {
            if (!roi.isEmpty() && !intersects(roi, line)) {
                continue;
            }
            items.put(new JSONObject().put("text", "").put("rect", corners(line)));
        }
        return new JSONObject().put("angle", 0).put("items", items).toString();
    }

    private static boolean intersects(List<RectF> roi, Rect line) {
        for (RectF r : roi) {
            if (RectF.intersects(r, new RectF(line))) {
                return true;
            }
        }
        return false;
    }

    static JSONArray corners(Rect r) throws JSONException {
        return new JSONArray().put(r.left).put(r.top).put(r.right).put(r.top)
                .put(r.right).put(r.bottom).put(r.left).put(r.bottom);
    }

    /** {"result": [{labelId, rect, area, filterIf, subBoxIds, score, height, width}]}: one box a block
     * of lines; labelId 0 text, 1 a picture (one region much taller than the page's lines); score is the share
     * of the box that is not background; filterIf marks blocks under 0.2% of the image (with exportIf). */
    static String layout(Bitmap bitmap, boolean exportIf) throws JSONException {
        JSONArray result = new JSONArray();
        double imageArea = (double) bitmap.getWidth() * bitmap.getHeight();
        List<TextRegions.Block> blocks = TextRegions.blocks(bitmap);
        int[] heights = new int[blocks.size()];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = blocks.get(i).lineHeight;
        }
        Arrays.sort(heights);
        int typicalLine = heights.length == 0 ? 0 : heights[heights.length / 2];
        for (TextRegions.Block block : blocks) {
            Rect r = block.rect;
            double area = (double) r.width() * r.height();
            result.put(new JSONObject()
                    .put("labelId", block.lines == 1 && r.height() > 3 * typicalLine ? 1 : 0)
                    .put("rect", new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom))
                    .put("area", area)
                    .put("filterIf", exportIf && area < imageArea * 0.002)
                    .put("subBoxIds", new JSONArray())
                    .put("score", block.density)
                    .put("height", r.height())
                    .put("width", r.width()));
        }
        return new JSONObject().put("result", result).toString();
    }
}
