package app.rule

import androidx.room.TypeConverter
import app.extension.jsonToBean
import app.extension.toJson
import app.prisavan.rule.PageRule

class RuleListConverter {
    @TypeConverter
    fun fromString(str: String): List<PageRule> {
        return jsonToBean<List<PageRule>>(str, RuleListTypeToken().type) ?: emptyList()
    }

    @TypeConverter
    fun fromList(list: List<PageRule>): String {
        return toJson(list) ?: ""
    }
}
