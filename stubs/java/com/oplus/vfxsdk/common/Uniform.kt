// Stand-in for the vendor effects renderer's shader uniform (com.oplus.vfxsdk.common): the tree only
// holds it in SystemUniform, so it carries nothing.
package com.oplus.vfxsdk.common

class Uniform
