/*
 * Stores and reads tags attached to WorkSpec ids; addTags inserts one WorkTag per set element, so
 * an empty set inserts nothing.
 */
package work.store

interface WorkTagDao {

    fun insert(workTag: WorkTag)

    fun getTagsForWorkSpec(id: String): MutableList<String?>?

    fun addTags(id: String,tags: Set<String>){
        tags.forEach {
            insert(WorkTag(it, id))
        }
    }

}
