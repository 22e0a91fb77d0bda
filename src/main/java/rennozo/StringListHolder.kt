package rennozo

import q7.a_2

/**
 * 配置type为 List<String>的holder
 */
class StringListHolder: a_2<List<String>>()
