/*
 * Stand-in for the card SDK's tool and for the system's card surface behind it. The system keeps
 * the cards that the app's intents show, refresh and remove (getCards() lets a run see them), and
 * tells the app's card host provider (the provider of this app that extends
 * SeedlingCardWidgetProvider) through ContentResolver.call: "onCardCreate", "onShow",
 * "onUpdateData", "onHide", "onDestroy", with the card under "card".
 *
 * The system knows each card service of the app by its action: SERVICES is that registration.
 * A START of a registered action shows a card (one per service, or one per instance id with
 * supportMultiInstance; the data's "initData" is its data, else the data itself) and answers 0; an
 * END removes the service's cards (or the one of the instance id) and answers 0, or 1 when there
 * was none; an action that is not registered answers -1.
 */
package com.oplus.pantanal.seedling.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider;
import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.bean.SeedlingIntent;
import com.oplus.pantanal.seedling.bean.SeedlingIntentFlagEnum;
import com.oplus.pantanal.seedling.intent.IIntentResultCallBack;
import com.oplus.pantanal.seedling.update.SeedlingCardOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SeedlingTool {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_CARD = 1;
    public static final int RESULT_NOT_REGISTERED = -1;
    private static final String TAG = "SeedlingSystem";
    private static final String ACTION_PREFIX = "pantanal.intent.business.app.system.";
    /** The app's card services as the system has them registered: action -> service id. */
    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final List<SeedlingCard> CARDS = new ArrayList<>();
    private static Context appContext;

    static {
        SERVICES.put(ACTION_PREFIX + "BRIRETEC_COLLECT_STATE", "268452016");
        SERVICES.put(ACTION_PREFIX + "BRIRETEC_WRITE_CALENDAR", "268452017");
        SERVICES.put(ACTION_PREFIX + "BRIRETEC_COLLECT_FILE", "268452018");
        SERVICES.put(ACTION_PREFIX + "BRIRETEC_MASTER_PARAM", "268452022");
    }

    private SeedlingTool() {
    }

    public static String genServiceInstanceId() {
        return UUID.randomUUID().toString();
    }

    /** The cards shown now, in the order they were shown. */
    public static List<SeedlingCard> getCards() {
        synchronized (CARDS) {
            return new ArrayList<>(CARDS);
        }
    }

    public static void sendSeedling(Context context, SeedlingIntent intent, IIntentResultCallBack callBack) {
        appContext = context.getApplicationContext();
        String serviceId = SERVICES.get(intent.getAction());
        int flag = intent.getFlag().getValue();
        if (serviceId == null) {
            Log.w(TAG, "no card service for " + intent.getAction());
            callBack.onIntentResultCodeCallBack(intent.getAction(), flag, RESULT_NOT_REGISTERED);
            return;
        }
        String instanceId = intent.getSupportMultiInstance() ? intent.getServiceInstanceId() : null;
        if (intent.getFlag() == SeedlingIntentFlagEnum.END) {
            List<SeedlingCard> removed = new ArrayList<>();
            synchronized (CARDS) {
                for (SeedlingCard card : new ArrayList<>(CARDS)) {
                    if (card.getServiceId().equals(serviceId)
                            && (instanceId == null || instanceId.equals(card.getServiceInstanceId()))) {
                        CARDS.remove(card);
                        removed.add(card);
                    }
                }
            }
            for (SeedlingCard card : removed) {
                Log.i(TAG, "removed " + card);
                tellHost("onHide", card, null);
                tellHost("onDestroy", card, null);
            }
            callBack.onIntentResultCodeCallBack(intent.getAction(), flag, removed.isEmpty() ? RESULT_NO_CARD : RESULT_OK);
            return;
        }
        JSONObject data = intent.getData() == null ? new JSONObject() : intent.getData();
        JSONObject cardData = data.optJSONObject("initData") != null ? data.optJSONObject("initData") : data;
        String pageId = intent.getOptions() == null ? null : intent.getOptions().getPageId();
        SeedlingCard card = find(serviceId, instanceId);
        if (card != null) {
            update(card, cardData, pageId);
        } else {
            synchronized (CARDS) {
                int index = 0;
                for (SeedlingCard shown : CARDS) {
                    index += shown.getServiceId().equals(serviceId) ? 1 : 0;
                }
                card = new SeedlingCard(serviceId, instanceId != null ? instanceId : genServiceInstanceId(),
                        index, pageId, cardData);
                CARDS.add(card);
            }
            Log.i(TAG, "shown " + card);
            tellHost("onCardCreate", card, null);
        }
        tellHost("onShow", card, null);
        callBack.onIntentResultCodeCallBack(intent.getAction(), flag, RESULT_OK);
    }

    /** Refreshes a shown card with new data and options; a card that is gone is left alone. */
    public static void updateData(SeedlingCard card, JSONObject data, SeedlingCardOptions options) {
        SeedlingCard shown = find(card.getServiceId(), card.getServiceInstanceId());
        if (shown == null) {
            Log.w(TAG, "update of a card that is not shown: " + card);
            return;
        }
        update(shown, data != null ? data : shown.getExtraData(), options == null ? null : options.getPageId());
    }

    private static void update(SeedlingCard card, JSONObject data, String pageId) {
        card.setExtraData(data);
        if (pageId != null) {
            card.setPageId(pageId);
        }
        Log.i(TAG, "updated " + card);
        Bundle extras = new Bundle();
        extras.putString("data", card.getExtraData().toString());
        tellHost("onUpdateData", card, extras);
    }

    private static SeedlingCard find(String serviceId, String instanceId) {
        synchronized (CARDS) {
            for (SeedlingCard card : CARDS) {
                if (card.getServiceId().equals(serviceId)
                        && (instanceId == null || instanceId.equals(card.getServiceInstanceId()))) {
                    return card;
                }
            }
        }
        return null;
    }

    private static void tellHost(String method, SeedlingCard card, Bundle extras) {
        String authority = hostAuthority();
        if (authority == null) {
            Log.w(TAG, "the app has no card host provider");
            return;
        }
        Bundle bundle = extras == null ? new Bundle() : extras;
        bundle.putBundle("card", card.toBundle());
        appContext.getContentResolver().call(Uri.parse("content://" + authority), method, null, bundle);
    }

    private static String hostAuthority() {
        try {
            PackageInfo info = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                try {
                    if (SeedlingCardWidgetProvider.class.isAssignableFrom(Class.forName(provider.name))) {
                        return provider.authority;
                    }
                } catch (ClassNotFoundException ignored) {
                    // a provider of another part
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no package info: no host
        }
        return null;
    }
}
