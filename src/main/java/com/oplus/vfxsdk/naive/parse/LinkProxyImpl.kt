/*
 * Builds an id-to-player index from the animators of every renderer layer, then answers lookups by
 * id and runs the callbacks registered under a notification key.
 */
package com.oplus.vfxsdk.naive.parse

import com.oplus.vfxsdk.common.Animator
import com.oplus.vfxsdk.common.api.ILinkProxy
import com.oplus.vfxsdk.common.api.IPlayer
import com.oplus.vfxsdk.naive.coe.engine.BaseRenderer

import java.util.concurrent.CopyOnWriteArrayList

class LinkProxyImpl(
    layers: CopyOnWriteArrayList<BaseRenderer>,
    val playMap: HashMap<Int, IPlayer>,
    val notifiers: Map<String, List<(String) -> Unit>>,
) : ILinkProxy {

    init {
        // 建立键值索引
        for (layer in layers) {
            layer.animators?.forEach {
                // A later animator with the same data id replaces an earlier one in the caller's
                // map.
                playMap[it.value.data.id] = it.value
            }
        }
    }

    override fun getById(id: Int): IPlayer? = playMap[id]

    override fun notify(key: String, custom: String?) {
        notifiers[key]?.forEach {
            // Callbacks get an empty string when custom is null, and unknown keys run nothing.
            it.invoke(custom ?: "")
        }
    }
}
