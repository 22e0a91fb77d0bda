/* Stand-in for the card SDK's result callback: the system's answer to a SeedlingIntent (0 done). */
package com.oplus.pantanal.seedling.intent;

public interface IIntentResultCallBack {
    void onIntentResultCodeCallBack(String action, int flag, int resultCode);
}
