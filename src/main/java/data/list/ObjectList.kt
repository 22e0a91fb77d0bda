package data.list

import data.holder.DataHolder

/**
 * 保存List<Any>的数据
 *
 */
class ObjectList : DataHolder<MutableList<Any>>()
