/*
 * Quarter-turn rotations, each carrying an integer code from 0 to 3.
 */
package com.oplus.vfxsdk.naive.coe.model

enum class RotateMode(val value:Int) {
    ROTATION_0(0), //未旋转
    ROTATION_90(1),
    ROTATION_180(2),
    ROTATION_270(3)

}
