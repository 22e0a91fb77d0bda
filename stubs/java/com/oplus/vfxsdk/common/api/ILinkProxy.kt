// Stand-in for the vendor effects renderer's link proxy interface (com.oplus.vfxsdk.common.api), the
// members that the tree's LinkProxyImpl implements.
package com.oplus.vfxsdk.common.api

interface ILinkProxy {
    fun getById(id: Int): IPlayer?

    fun notify(key: String, custom: String?)
}
