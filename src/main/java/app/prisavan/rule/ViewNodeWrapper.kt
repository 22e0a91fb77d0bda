/*
 * Wraps an assist-structure view node together with links to its parent and children, so that a
 * tree of nodes can be walked in either direction.
 */
package app.prisavan.rule

import android.app.assist.AssistStructure

class ViewNodeWrapper(val proxy: AssistStructure.ViewNode,
                      val parent: ViewNodeWrapper? = null,
                      val children: MutableList<ViewNodeWrapper> = mutableListOf())
