/*
 * Holds one tag string linked to a WorkSpec id; WorkTagDao stores one such record per tag.
 */
package work.store

class WorkTag(val tag: String,
              val workSpecId: String)
