/* Stand-in for the device's direct-find service commands (com.oplus.direct): the kinds of page crawl
 * that OplusFavoriteHelper.startCrawl runs (see there). */
package com.oplus.direct;

public enum OplusDirectFindCmds {
    FIND_FAVORITE,
    FIND_VIEW_INFO,
    FIND_REFLECTION_INFO
}
