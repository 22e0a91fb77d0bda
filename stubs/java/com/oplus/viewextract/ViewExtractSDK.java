/*
 * Stand-in for the device's view-extraction SDK (com.oplus.viewextract.ViewExtractSDK). On a device
 * it asks the system to read the view tree of an activity of the app in front and answers through
 * the callbacks; here it does that reading itself, on the activities that this process shows under
 * Robolectric (PageReader), and answers on the calling thread.
 *
 * requestQuaroTiaTree: an AssistStructure of the activity's windows and real views; each node's
 * extras carry "extraClassName" (the view's class), the root's "rootHashCode" (the page's id), and
 * each node its view's AutofillId. requestSpecificQuaroTia reads one kind of view, by the bundle's
 * "specific_type": 0 a web view ("specific_class" picks its class; "resultType" 0 [url, html],
 * 5 the mini-program fields, other [url, text]), 1 a list (RecyclerView / AbsListView) as a JSON
 * tree of its texts, 5 the mini-program of "mini_app_type" ({app_id, page_uri}), 6 the images on
 * the page; the answer goes to onHandleAssistData as {"result": {"result", "text", "error"}} and,
 * when the bundle holds a "parcel_file_descriptor", into that file too.
 */
package com.oplus.viewextract;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.view.autofill.AutofillId;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ViewExtractSDK {
    /** onError codes: no activity of that class on screen; no such view. */
    public static final int ERROR_NO_ACTIVITY = 3;
    public static final int ERROR_NO_VIEW = 4;

    private ViewExtractSDK() {
    }

    public interface OnExtractViewTreeCallback {
        void onViewAssistStructureCallBack(AssistStructure assistStructure);

        default void onError(int errorCode) {
        }

        default void onHandleAssistData(Bundle data) {
        }

        default void onExtractBitmap(int id, boolean result, Bundle bundle) {
        }

        default void onExtractBitmaps(ArrayMap<Integer, Boolean> viewIdResultMap, Bundle bundle) {
        }
    }

    public interface OnExtractBitmapCallback {
        void onExtractBitmap(int id, boolean result, Bundle bundle);

        default void onError(int errorCode) {
        }
    }

    /** The tree of the activity {@code className} (null: the one in front); with the bundle's
     * "findAllMatchActivities", one structure for each activity of that class. */
    public static void requestQuaroTiaTree(OnExtractViewTreeCallback callback, Bundle args, String className) {
        List<Activity> activities = PageReader.activities(className);
        if (activities.isEmpty()) {
            callback.onError(ERROR_NO_ACTIVITY);
            return;
        }
        boolean all = args != null && args.getBoolean("findAllMatchActivities");
        for (Activity activity : all ? activities : activities.subList(0, 1)) {
            callback.onViewAssistStructureCallBack(structureOf(activity));
        }
    }

    public static void requestSpecificQuaroTia(OnExtractViewTreeCallback callback, Bundle args, String className) {
        Activity activity = PageReader.top(className);
        if (activity == null) {
            callback.onError(ERROR_NO_ACTIVITY);
            return;
        }
        View root = activity.getWindow().getDecorView();
        String content = null;
        String error = "";
        try {
            switch (args.getInt("specific_type", 0)) {
                case 0:
                    content = webContent(root, args.getString("specific_class"), args.getInt("resultType", 0));
                    break;
                case 1:
                    content = listContent(root);
                    break;
                case 5:
                    content = miniAppContent(root, args.getString("mini_app_type"));
                    break;
                case 6:
                    content = images(root).toString();
                    break;
                default:
                    error = "unsupported specific_type " + args.getInt("specific_type");
            }
            if (content == null && error.isEmpty()) {
                error = "no such view on " + activity.getComponentName().flattenToShortString();
            }
            ParcelFileDescriptor pfd = args.getParcelable("parcel_file_descriptor");
            if (content != null && pfd != null) {
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (JSONException | IOException e) {
            content = null;
            error = String.valueOf(e.getMessage());
        }
        Bundle result = new Bundle();
        result.putBoolean("result", content != null);
        result.putString("text", content);
        result.putString("error", error);
        Bundle data = new Bundle();
        data.putBundle("result", result);
        callback.onHandleAssistData(data);
    }

    /** Draws the view of this unique id into {@code pfd} as PNG; the bundle's "text" is what it shows. */
    public static void getBitmapBytViewUniqueId(OnExtractBitmapCallback callback, String className, Bundle args,
                                                int id, ParcelFileDescriptor pfd) {
        View view = null;
        for (Activity activity : PageReader.activities(className)) {
            view = activity.getWindow().getDecorView().findViewByAutofillIdTraversal(id);
            if (view != null) {
                break;
            }
        }
        if (view == null) {
            callback.onError(ERROR_NO_VIEW);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        boolean written;
        try {
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            written = false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("text", PageReader.textOf(view));
        callback.onExtractBitmap(id, written, bundle);
    }

    public static int getViewUniqueId(AutofillId autofillId) {
        return autofillId == null ? View.NO_ID : autofillId.getViewId();
    }

    private static AssistStructure structureOf(Activity activity) {
        AssistStructure structure = new AssistStructure(activity, false, 0);
        structure.setActivityComponent(activity.getComponentName());
        List<View> roots = new ArrayList<>();
        for (ViewRootImpl root : WindowManagerGlobal.getInstance().getRootViews(activity.getActivityToken())) {
            if (root.getView() != null) {
                roots.add(root.getView());
            }
        }
        for (int i = 0; i < structure.getWindowNodeCount() && i < roots.size(); i++) {
            mark(structure.getWindowNodeAt(i).getRootViewNode(), roots.get(i), true);
        }
        return structure;
    }

    /** Adds what the device's extractor adds to each node: its view's class, AutofillId and page id. */
    private static void mark(AssistStructure.ViewNode node, View view, boolean root) {
        Bundle extras = node.getExtras();
        if (extras == null) {
            extras = new Bundle();
            setField(node, "mExtras", extras);
        }
        extras.putString("extraClassName", view.getClass().getName());
        if (root) {
            extras.putInt("rootHashCode", System.identityHashCode(view));
        }
        setField(node, "mAutofillId", view.getAutofillId());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == node.getChildCount()) {
            for (int i = 0; i < node.getChildCount(); i++) {
                mark(node.getChildAt(i), ((ViewGroup) view).getChildAt(i), false);
            }
        }
    }

    private static void setField(AssistStructure.ViewNode node, String name, Object value) {
        try {
            Field field = AssistStructure.ViewNode.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(node, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String webContent(View root, String specificClass, int resultType) throws JSONException {
        View view = PageReader.find(root, specificClass != null ? specificClass : WebView.class.getName());
        if (!(view instanceof WebView)) {
            return null;
        }
        String[] page = PageReader.webPage((WebView) view);
        String url = page[0] == null ? "" : page[0];
        String html = page[1] == null ? "" : page[1];
        if (resultType == 0) {
            return new JSONArray().put(url).put(html).toString();
        }
        String text = Jsoup.parse(html).text();
        if (resultType != 5) {
            return new JSONArray().put(url).put(text).toString();
        }
        // A WeChat mini program page: https://servicewechat.com/APPID/VERSION/ROUTE?QUERY
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        boolean miniProgram = uri.getHost() != null && uri.getHost().endsWith("servicewechat.com") && !segments.isEmpty();
        String route = miniProgram && segments.size() > 2
                ? String.join("/", segments.subList(2, segments.size())).replaceAll("\\.html$", "") : "";
        return new JSONObject()
                .put("wechat_appId", miniProgram ? segments.get(0) : "")
                .put("wechat_route", route)
                .put("wechat_query", uri.getQuery() == null ? "" : uri.getQuery())
                .put("innerText", text)
                .put("href", url)
                .toString();
    }

    private static String miniAppContent(View root, String miniAppType) throws JSONException {
        View view = PageReader.find(root, WebView.class.getName());
        if (!"ali_mini_app".equals(miniAppType) || !(view instanceof WebView)) {
            return null;
        }
        // An Alipay mini program page: https://APPID.hybrid.alipay-eco.com/APPID/VERSION/index.html#PAGE?QUERY
        String url = PageReader.webPage((WebView) view)[0];
        String host = url == null ? null : Uri.parse(url).getHost();
        String appId = host != null && host.matches("\\d+\\..*") ? host.substring(0, host.indexOf('.')) : "";
        return new JSONObject().put("app_id", appId).put("page_uri", url == null ? "" : url).toString();
    }

    private static String listContent(View root) throws JSONException {
        View list = PageReader.find(root, "androidx.recyclerview.widget.RecyclerView");
        if (list == null) {
            list = PageReader.find(root, "android.widget.AbsListView");
        }
        return list == null ? null : tree(list).toString();
    }

    private static JSONObject tree(View view) throws JSONException {
        JSONObject node = new JSONObject().put("class", view.getClass().getSimpleName());
        if (view instanceof TextView) {
            node.put("text", PageReader.textOf(view));
        }
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    children.put(tree(group.getChildAt(i)));
                }
            }
            node.put("children", children);
        }
        return node;
    }

    private static JSONArray images(View view) throws JSONException {
        JSONArray out = new JSONArray();
        collectImages(view, out);
        return out;
    }

    private static void collectImages(View view, JSONArray out) throws JSONException {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageView && view.getWidth() > 0 && view.getHeight() > 0) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            out.put(new JSONObject()
                    .put("id", getViewUniqueId(view.getAutofillId()))
                    .put("left", location[0]).put("top", location[1])
                    .put("width", view.getWidth()).put("height", view.getHeight())
                    .put("description", view.getContentDescription() == null ? "" : view.getContentDescription()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectImages(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
