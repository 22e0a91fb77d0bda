/*
 * Carries the List<PageRule> generic type for Gson deserialization.
 */
package app.rule

import app.prisavan.rule.PageRule
import com.google.gson.reflect.TypeToken

class RuleListTypeToken : TypeToken<List<PageRule>>()
