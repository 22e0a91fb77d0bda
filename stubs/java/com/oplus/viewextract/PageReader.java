/*
 * Stand-in part of the device's view-extraction service (com.oplus.viewextract): on a device the
 * service reads the windows of the app in front; here, under Robolectric, it reads the activities
 * that this process shows, through their real windows and views. Shared by the view-extraction
 * and page-info (favorite / direct find) stand-ins.
 */
package com.oplus.viewextract;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PageReader {
    private PageReader() {
    }

    /**
     * The activities on screen, the one in front first; with a class name only those of that class
     * (full name, or a short name starting with '.').
     */
    public static List<Activity> activities(String className) {
        List<Activity> result = new ArrayList<>();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            Activity activity = activityOf(root);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || root.getVisibility() != View.VISIBLE || result.contains(activity)) {
                continue;
            }
            if (className == null || className.isEmpty() || matches(activity, className)) {
                result.add(activity);
            }
        }
        return result;
    }

    public static Activity top(String className) {
        List<Activity> list = activities(className);
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean matches(Activity activity, String className) {
        String name = activity.getClass().getName();
        return name.equals(className) || (className.startsWith(".") && name.endsWith(className))
                || className.equals(activity.getComponentName().getShortClassName())
                || className.equals(activity.getComponentName().getClassName());
    }

    private static Activity activityOf(View root) {
        View content = root.findViewById(android.R.id.content);
        Context context = (content != null ? content : root).getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The text a view shows: a TextView's text, else what it tells accessibility. */
    public static String textOf(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null ? "" : text.toString();
        }
        if (view instanceof ViewGroup) {
            return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        }
        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        CharSequence text = info.getText() != null ? info.getText() : info.getContentDescription();
        return text == null ? "" : text.toString();
    }

    /** The non-empty texts of the visible views under {@code view}, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? textOf(view) : "";
        if (!text.trim().isEmpty()) {
            out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** The first view under {@code view} whose class or a superclass has the given name. */
    public static View find(View view, String className) {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), className);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view with this id entry name (e.g. "title" for @+id/title). */
    public static View findByIdName(View view, String idName) {
        if (view.getId() != View.NO_ID) {
            try {
                if (idName.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByIdName(group.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The url and the html that a web view shows: {url, html}, either may be null. A web view
     * renders nothing under Robolectric, so the page is what was loaded into it (Robolectric's
     * WebView records it).
     */
    public static String[] webPage(WebView webView) {
        String url = webView.getUrl();
        String html = null;
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, webView);
            Object withBase = call(shadow, "getLastLoadDataWithBaseURL");
            Object data = call(shadow, "getLastLoadData");
            if (withBase != null) {
                html = (String) withBase.getClass().getField("data").get(withBase);
                if (url == null) {
                    url = (String) withBase.getClass().getField("baseUrl").get(withBase);
                }
            } else if (data != null) {
                html = (String) data.getClass().getField("data").get(data);
            }
            if (url == null) {
                url = (String) call(shadow, "getLastLoadedUrl");
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // not under Robolectric: only the url is known
        }
        return new String[]{url, html};
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }
}
