/*
 * Part of the AI unit service stand-in: the cloud_entity_extraction unit. It takes a request frame
 * (IAIMessenger under "messenger"), answers at once whether it took it, and later sends its results
 * through the messenger, one frame each with {"code": 0, "data_type": N, "data": {...}} under
 * "package::json_result", computed by EntityRules from the text (and the bitmap) it was given:
 * a page gets 1 summary, 3 OCR lines with the entities (ner_data), 4 the page kind, 5 the
 * categories, 7 food orders, 8 bills, 9 camera presets; a voice text gets 3 its schedules and 8 its
 * bills. A "stop" drops what a messenger has not been sent yet.
 */
package com.oplus.aiunit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import error.AiErrorCode;
import quatebex.IAIMessenger;

final class EntityExtractionUnit {
    static final String PLUGIN_VERSION = "2";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cloud_entity_extraction");
        thread.setDaemon(true);
        return thread;
    });
    /** Bumped by each stop, so that results of an earlier request are not sent. */
    private static final Map<IBinder, Integer> GENERATIONS = new WeakHashMap<>();

    private EntityExtractionUnit() {
    }

    static FramePackage handle(Context context, FramePackage frame) {
        FramePackage answer = new FramePackage();
        String request = String.valueOf(frame.getString("request"));
        IBinder binder = frame.getBinder("messenger");
        if (request.equals("plugin_version")) {
            answer.putString("plugin_version", PLUGIN_VERSION);
            return answer;
        }
        synchronized (GENERATIONS) {
            if (request.equals("stop")) {
                if (binder != null) {
                    GENERATIONS.merge(binder, 1, Integer::sum);
                }
                return answer;
            }
        }
        IAIMessenger messenger = IAIMessenger.Stub.asInterface(binder);
        if (messenger == null || !(request.equals("entity") || request.equals("voice"))) {
            answer.setResultCode(AiErrorCode.kErrorInvalidParam);
            return answer;
        }
        int generation = generation(binder);
        Bitmap bitmap = frame.getUnits().isEmpty() ? null : frame.getUnits().get(0).getBitmap();
        EXECUTOR.execute(() -> {
            List<JSONObject> results;
            try {
                results = request.equals("voice")
                        ? voice(String.valueOf(frame.getString("text")))
                        : page(context, frame.getString("text"), frame.getString("extra"), bitmap);
            } catch (JSONException | RuntimeException e) {
                FramePackage failure = new FramePackage();
                failure.setResult(AiErrorCode.kErrorProcessFail.getValue(), e.getMessage());
                send(messenger, failure);
                return;
            }
            for (JSONObject result : results) {
                if (generation(binder) != generation) {
                    return;
                }
                FramePackage frameOut = new FramePackage();
                frameOut.putString(FramePackage.KEY_JSON_RESULT, result.toString());
                send(messenger, frameOut);
            }
        });
        return answer;
    }

    private static int generation(IBinder binder) {
        synchronized (GENERATIONS) {
            Integer generation = GENERATIONS.get(binder);
            return generation == null ? 0 : generation;
        }
    }

    private static void send(IAIMessenger messenger, FramePackage framePackage) {
        try {
            messenger.send(framePackage);
        } catch (RemoteException e) {
            android.util.Log.w("cloud_entity_extraction", "client gone: " + e.getMessage());
        }
    }

    private static JSONObject result(int dataType, JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data_type", dataType).put("data", data);
    }

    private static JSONObject security(String text) throws JSONException {
        return new JSONObject().put("code", EntityRules.securityCode(text));
    }

    private static JSONObject listed(JSONArray items) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("success", 1).put("data", items));
    }

    static List<JSONObject> voice(String text) throws JSONException {
        List<String> lines = EntityRules.lines(text);
        Calendar now = Calendar.getInstance();
        List<JSONObject> out = new ArrayList<>();
        out.add(result(3, new JSONObject().put("dataEntityList", EntityRules.schedules(lines, now))
                .put("output_security_filtering_data", security(text))));
        out.add(result(8, listed(EntityRules.bills(lines, now))));
        return out;
    }

    /** The page's text is the request's text, else the text_info the caller put into the extra. */
    static List<JSONObject> page(Context context, String text, String extra, Bitmap bitmap) throws JSONException {
        JSONObject extraJson = extra == null || extra.isEmpty() ? new JSONObject() : new JSONObject(extra);
        JSONObject textInfo = new JSONObject(extraJson.optString("text_info", "{}"));
        String pageText = text != null && !text.isEmpty() ? text
                : !textInfo.optString("allText").isEmpty() ? textInfo.optString("allText") : textInfo.optString("text");
        List<String> lines = EntityRules.lines(pageText);
        Calendar now = Calendar.getInstance();
        JSONArray bills = EntityRules.bills(lines, now);
        JSONArray orders = EntityRules.caterOrders(lines, now);
        JSONArray schedules = EntityRules.schedules(lines, now);
        String title = lines.isEmpty() ? "" : lines.get(0);
        String imgType = bills.length() > 0 ? "order_payment" : orders.length() > 0 ? "order_common"
                : lines.size() >= 8 && pageText.length() >= 300 ? "article_info" : "common";

        List<JSONObject> out = new ArrayList<>();
        String summary = String.join("；", lines.subList(0, Math.min(3, lines.size())));
        out.add(result(1, new JSONObject()
                .put("summary_data", new JSONObject().put("title", title)
                        .put("summary", summary.length() > 120 ? summary.substring(0, 120) : summary)
                        .put("img_type", imgType))
                .put("output_security_filtering_data", security(pageText))));

        JSONArray items = new JSONArray();
        List<Rect> boxes = bitmap == null || bitmap.isRecycled() ? new ArrayList<>() : TextRegions.lines(bitmap);
        for (int i = 0; i < lines.size(); i++) {
            items.put(new JSONObject().put("text", lines.get(i))
                    .put("rect", UnitHost.corners(i < boxes.size() ? boxes.get(i) : new Rect())));
        }
        out.add(result(3, new JSONObject()
                .put("ocr_data", new JSONObject().put("items", items))
                .put("ocs_url", store(context, bitmap))
                .put("ner_data", new JSONObject().put("dataEntityList", schedules))
                .put("output_security_filtering_data", security(pageText))));

        JSONObject datas = imgType.equals("order_payment") ? bills.getJSONObject(0)
                : imgType.equals("order_common") ? orders.getJSONObject(0)
                : imgType.equals("article_info") ? new JSONObject().put("dataTitle", title) : new JSONObject();
        out.add(result(4, new JSONObject().put("pic_class_multi_model_data",
                new JSONObject().put("img_type", imgType).put("datas", datas))));

        JSONArray categories = new JSONArray().put(imgType.startsWith("order_") ? imgType.substring(6)
                : imgType.equals("article_info") ? "article" : "common");
        if (schedules.length() > 0) {
            categories.put("schedule");
        }
        out.add(result(5, new JSONObject().put("allDataCategory", categories)));
        out.add(result(7, listed(orders)));
        out.add(result(8, listed(bills)));
        out.add(result(9, new JSONObject().put("data", EntityRules.masterParams(lines))));
        return out;
    }

    /** The cloud keeps the page's image and answers its address: here a file in the cache. */
    private static String store(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return "";
        }
        File dir = new File(context.getCacheDir(), "aiunit");
        File file = new File(dir, "ocs_" + System.currentTimeMillis() + ".png");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            return "";
        }
    }
}
