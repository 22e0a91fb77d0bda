/*
 * Stand-in for the older favorite service (favorite.FavoriteHelper): on a device it reads the url,
 * title and text of the browser page in front. Here it reads the web view of the activity in front
 * under Robolectric (com.oplus.viewextract.PageReader): one entry with "data_url", "data_title"
 * (the page's <title>, else the activity's first text) and "data_content" (the page's text), or an
 * empty list when the page has no web view.
 */
package favorite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.oplus.viewextract.PageReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.ArrayList;
import java.util.List;

import favoriteinfo.FavoriteInfoCallback;
import favoriteinfo.FavoriteInfoResult;

public final class FavoriteHelper {
    public static final String KEY_DATA_LIST = "result_data";

    private FavoriteHelper() {
    }

    public static void getBrowserInfo(FavoriteInfoCallback callback) {
        ArrayList<Bundle> list = new ArrayList<>();
        Activity activity = PageReader.top(null);
        View root = activity == null ? null : activity.getWindow().getDecorView();
        View web = root == null ? null : PageReader.find(root, WebView.class.getName());
        if (web instanceof WebView) {
            String[] page = PageReader.webPage((WebView) web);
            Document document = Jsoup.parse(page[1] == null ? "" : page[1]);
            List<String> texts = PageReader.texts(root);
            Bundle data = new Bundle();
            data.putString("data_url", page[0] == null ? "" : page[0]);
            data.putString("data_title", !document.title().isEmpty() ? document.title()
                    : texts.isEmpty() ? "" : texts.get(0));
            data.putString("data_content", document.text());
            list.add(data);
        }
        Bundle bundle = new Bundle();
        bundle.putString("package_name", activity == null ? "" : activity.getPackageName());
        bundle.putParcelableArrayList(KEY_DATA_LIST, list);
        callback.onDirectInfoFound(new FavoriteInfoResult(bundle));
    }
}
