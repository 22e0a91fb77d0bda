/* Stand-in for the device's direct-find service callback (com.oplus.direct): receives each answer of
 * a page crawl. */
package com.oplus.direct;

public abstract class OplusDirectFindCallback {
    public abstract void onDirectInfoFound(OplusDirectFindResult result);
}
