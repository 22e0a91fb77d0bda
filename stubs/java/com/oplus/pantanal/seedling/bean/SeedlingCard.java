/* Stand-in for the card SDK's card: one card that the system shows for a card service of the app
 * (its service id and instance id), the page it shows, its index among the service's cards and its
 * data. Two cards are the same card when service and instance are. */
package com.oplus.pantanal.seedling.bean;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class SeedlingCard {
    private final String serviceId;
    private final String serviceInstanceId;
    private int cardIndex;
    private String pageId;
    private JSONObject data;

    public SeedlingCard(String serviceId, String serviceInstanceId, int cardIndex, String pageId, JSONObject data) {
        this.serviceId = serviceId;
        this.serviceInstanceId = serviceInstanceId;
        this.cardIndex = cardIndex;
        this.pageId = pageId;
        this.data = data == null ? new JSONObject() : data;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public JSONObject getExtraData() {
        return data;
    }

    public void setExtraData(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("serviceId", serviceId);
        bundle.putString("serviceInstanceId", serviceInstanceId);
        bundle.putInt("cardIndex", cardIndex);
        bundle.putString("pageId", pageId);
        bundle.putString("data", data.toString());
        return bundle;
    }

    public static SeedlingCard fromBundle(Bundle bundle) {
        JSONObject data;
        try {
            data = new JSONObject(bundle.getString("data", "{}"));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        return new SeedlingCard(bundle.getString("serviceId"), bundle.getString("serviceInstanceId"),
                bundle.getInt("cardIndex"), bundle.getString("pageId"), data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeedlingCard && Objects.equals(serviceId, ((SeedlingCard) other).serviceId)
                && Objects.equals(serviceInstanceId, ((SeedlingCard) other).serviceInstanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceId, serviceInstanceId);
    }

    @Override
    public String toString() {
        return "SeedlingCard(" + serviceId + "/" + serviceInstanceId + ", page " + pageId + ", " + data + ")";
    }
}
