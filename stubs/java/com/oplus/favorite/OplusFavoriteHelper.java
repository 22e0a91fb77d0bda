/*
 * Stand-in for the device's page-crawl service (com.oplus.favorite.OplusFavoriteHelper). On a device
 * the system crawls the window in front of another app by the caller's rule; here the crawl reads
 * the activity in front under Robolectric (com.oplus.viewextract.PageReader) and answers on the
 * calling thread, as the service does: first {"package_name"} (analysis started), then
 * {"package_name", "result_data": [one bundle]} or {"package_name", "result_error"}.
 *
 * The request is the JSON that the caller formats: "cmd_type" (OplusDirectFindCmds), optional
 * "package_name" (the page must belong to it) and "window_title" (the activity class), "stamp",
 * "rule_param", "webview_class_name". FIND_VIEW_INFO reads the page's web view: "data_url",
 * "data_title", "data_content" and "h5_html" in "data_extra". FIND_FAVORITE and FIND_REFLECTION_INFO
 * read the views that the first rule of "rule_param" names: its "title", "url" and "content" are
 * view id names (a string or a list; a web view gives its url) or {"text": regex} (the page's texts
 * that match it), its "extra" maps data_extra keys (e.g. "deep_link") to the same; a field that the
 * rule leaves out is the page's first text (title), all its texts (content) or its web view's url.
 */
package com.oplus.favorite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.oplus.direct.OplusDirectFindCallback;
import com.oplus.direct.OplusDirectFindCmds;
import com.oplus.direct.OplusDirectFindResult;
import com.oplus.viewextract.PageReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OplusFavoriteHelper {
    private OplusFavoriteHelper() {
    }

    public static void startCrawl(OplusDirectFindCallback callback, String json) throws JSONException {
        JSONObject request = new JSONObject(json);
        String packageName = request.optString("package_name");
        Activity activity = null;
        for (Activity shown : PageReader.activities(request.optString("window_title"))) {
            if (packageName.isEmpty() || packageName.equals(shown.getComponentName().getPackageName())) {
                activity = shown;
                break;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("package_name", activity != null && packageName.isEmpty() ? activity.getComponentName().getPackageName() : packageName);
        callback.onDirectInfoFound(new OplusDirectFindResult(new Bundle(bundle)));
        if (activity == null) {
            bundle.putString("result_error", "no window of " + (packageName.isEmpty() ? "the focus" : packageName));
            callback.onDirectInfoFound(new OplusDirectFindResult(bundle));
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bundle data = OplusDirectFindCmds.FIND_VIEW_INFO.toString().equals(request.optString("cmd_type"))
                ? webInfo(root, request.optJSONArray("webview_class_name"))
                : ruleInfo(root, firstRule(request.opt("rule_param")));
        if (data == null) {
            bundle.putString("result_error", "no web view on " + activity.getComponentName().flattenToShortString());
        } else {
            JSONObject extra = new JSONObject(data.getString("data_extra", "{}"));
            extra.put("stamp", request.optString("stamp"));
            data.putString("data_extra", extra.toString());
            ArrayList<Bundle> list = new ArrayList<>();
            list.add(data);
            bundle.putParcelableArrayList("result_data", list);
        }
        callback.onDirectInfoFound(new OplusDirectFindResult(bundle));
    }

    private static Bundle webInfo(View root, JSONArray classNames) throws JSONException {
        View web = PageReader.find(root, WebView.class.getName());
        for (int i = 0; web == null && classNames != null && i < classNames.length(); i++) {
            web = PageReader.find(root, classNames.getString(i));
        }
        if (!(web instanceof WebView)) {
            return null;
        }
        String[] page = PageReader.webPage((WebView) web);
        String html = page[1] == null ? "" : page[1];
        Document document = Jsoup.parse(html);
        Bundle data = new Bundle();
        data.putString("data_url", page[0] == null ? "" : page[0]);
        data.putString("data_title", document.title());
        data.putString("data_content", document.text());
        data.putString("data_extra", new JSONObject().put("h5_html", html).toString());
        return data;
    }

    private static Bundle ruleInfo(View root, JSONObject rule) throws JSONException {
        List<String> texts = PageReader.texts(root);
        View web = PageReader.find(root, WebView.class.getName());
        String webUrl = web instanceof WebView ? PageReader.webPage((WebView) web)[0] : null;
        Bundle data = new Bundle();
        data.putString("data_title", field(root, rule.opt("title"), texts.isEmpty() ? "" : texts.get(0)));
        data.putString("data_url", field(root, rule.opt("url"), webUrl == null ? "" : webUrl));
        data.putString("data_content", field(root, rule.opt("content"), String.join("\n", texts)));
        JSONObject extra = new JSONObject();
        JSONObject extraRule = rule.optJSONObject("extra");
        if (extraRule != null) {
            for (Iterator<String> keys = extraRule.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, field(root, extraRule.get(key), ""));
            }
        }
        data.putString("data_extra", extra.toString());
        return data;
    }

    /**
     * The text (a web view: the url) of the views that {@code idNames} names, or the page's texts that
     * match {"text": regex}, else {@code fallback}.
     */
    private static String field(View root, Object idNames, String fallback) throws JSONException {
        if (idNames == null) {
            return fallback;
        }
        List<String> values = new ArrayList<>();
        if (idNames instanceof JSONObject) {
            String regex = ((JSONObject) idNames).getString("text");
            for (String text : PageReader.texts(root)) {
                if (text.matches(regex)) {
                    values.add(text);
                }
            }
            return String.join("\n", values);
        }
        JSONArray names = idNames instanceof JSONArray ? (JSONArray) idNames : new JSONArray().put(idNames.toString());
        for (int i = 0; i < names.length(); i++) {
            View view = PageReader.findByIdName(root, names.getString(i));
            if (view instanceof WebView) {
                String url = PageReader.webPage((WebView) view)[0];
                if (url != null) {
                    values.add(url);
                }
            } else if (view != null && !PageReader.textOf(view).isEmpty()) {
                values.add(PageReader.textOf(view));
            }
        }
        return String.join("\n", values);
    }

    /** rule_param is a list of rules, one rule, or either of them as a JSON string. */
    private static JSONObject firstRule(Object ruleParam) throws JSONException {
        if (ruleParam instanceof String && !((String) ruleParam).isEmpty()) {
            ruleParam = new JSONTokener((String) ruleParam).nextValue();
        }
        if (ruleParam instanceof JSONArray && ((JSONArray) ruleParam).length() > 0) {
            ruleParam = ((JSONArray) ruleParam).get(0);
        }
        return ruleParam instanceof JSONObject ? (JSONObject) ruleParam : new JSONObject();
    }
}
