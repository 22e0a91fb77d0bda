/*
 * Captures the generic List<PageRule> type so Gson can deserialize into it despite type erasure.
 */
package app.prisavan.rule

import com.google.gson.reflect.TypeToken

class PageRuleListTypeToken : TypeToken<List<PageRule>>()
