/*
 * Lets Room store a list of PageRule as one JSON string column, using the shared JSON helpers and
 * RuleListTypeToken for the generic type.
 */
package app.rule

import androidx.room.TypeConverter
import app.extension.jsonToBean
import app.extension.toJson
import app.prisavan.rule.PageRule

class RuleListConverter {
    @TypeConverter
    fun fromString(str: String): List<PageRule> {
        return str.jsonToBean<List<PageRule>>(RuleListTypeToken().type) ?: emptyList()
    }

    @TypeConverter
    fun fromList(list: List<PageRule>): String {
        return list.toJson() ?: ""
    }
}
