// Stand-in for the vendor effects renderer's channel data (com.oplus.vfxsdk.common): the tree only
// passes it through IUpdate, so it carries nothing.
package com.oplus.vfxsdk.common

class ChannelData
