package rennozo

import com.google.gson.reflect.TypeToken

/**
 * 配置type为 List<String>的holder
 */
class StringListHolder: TypeToken<List<String>>()
