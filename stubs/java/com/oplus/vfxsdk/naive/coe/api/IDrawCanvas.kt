// Stand-in for the vendor effects renderer's canvas-drawing callback (com.oplus.vfxsdk.naive.coe.api):
// the tree only holds it in COESurfaceTextureInfo, so it declares nothing.
package com.oplus.vfxsdk.naive.coe.api

interface IDrawCanvas
