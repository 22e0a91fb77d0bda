/* Stand-in for the card SDK's card observer (com.oplus.pantanal.seedling): told which cards of a
 * client the system shows. */
package com.oplus.pantanal.seedling.observer;

import android.content.Context;

import com.oplus.pantanal.seedling.bean.SeedlingCard;

import java.util.List;

public interface ISeedlingCardObserver {
    void onCardObserve(Context context, String clientName, List<SeedlingCard> cards);
}
