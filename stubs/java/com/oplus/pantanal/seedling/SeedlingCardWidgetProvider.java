/*
 * Stand-in for the card SDK's card host provider: the base of the app's provider that the system's
 * card surface calls (SeedlingTool here). call() turns the system's methods into the callbacks,
 * with the card from the extras' "card": onCardCreate, onShow, onHide, onDestroy, onSubscribed,
 * onUnSubscribed, onUpdateData (extras "data"), onSizeChanged (extras "oldSize", "newSize") and
 * onCardObserve (extras "clientName", "cards"). The content methods answer nothing.
 */
package com.oplus.pantanal.seedling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.observer.ISeedlingCardObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class SeedlingCardWidgetProvider extends ContentProvider implements ISeedlingCardObserver {

    public void onCardCreate(Context context, SeedlingCard card) {
    }

    public void onSubscribed(Context context, SeedlingCard card) {
    }

    public void onUnSubscribed(Context context, SeedlingCard card) {
    }

    public void onShow(Context context, SeedlingCard card) {
    }

    public void onHide(Context context, SeedlingCard card) {
    }

    public void onDestroy(Context context, SeedlingCard card) {
    }

    public void onSizeChanged(Context context, SeedlingCard card, int oldSize, int newSize) {
    }

    public void onUpdateData(Context context, SeedlingCard card, Bundle data) {
    }

    @Override
    public void onCardObserve(Context context, String clientName, List<SeedlingCard> cards) {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (extras == null) {
            return null;
        }
        Context context = getContext();
        Bundle cardBundle = extras.getBundle("card");
        SeedlingCard card = cardBundle == null ? null : SeedlingCard.fromBundle(cardBundle);
        if ("onCardObserve".equals(method)) {
            List<SeedlingCard> cards = new ArrayList<>();
            ArrayList<Bundle> bundles = extras.getParcelableArrayList("cards");
            for (Bundle bundle : bundles == null ? new ArrayList<Bundle>() : bundles) {
                cards.add(SeedlingCard.fromBundle(bundle));
            }
            onCardObserve(context, extras.getString("clientName", ""), cards);
            return null;
        }
        if (card == null) {
            return null;
        }
        switch (method) {
            case "onCardCreate":
                onCardCreate(context, card);
                break;
            case "onSubscribed":
                onSubscribed(context, card);
                break;
            case "onUnSubscribed":
                onUnSubscribed(context, card);
                break;
            case "onShow":
                onShow(context, card);
                break;
            case "onHide":
                onHide(context, card);
                break;
            case "onDestroy":
                onDestroy(context, card);
                break;
            case "onSizeChanged":
                onSizeChanged(context, card, extras.getInt("oldSize"), extras.getInt("newSize"));
                break;
            case "onUpdateData":
                onUpdateData(context, card, extras);
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
