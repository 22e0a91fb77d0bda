// Stand-in for the vendor's animation view (com.oplus.anim), which no registry serves: lottie's
// LottieAnimationView, which plays the same JSON animations from assets (setImageAssetsFolder,
// setAnimation(String), playAnimation, cancelAnimation).
package com.oplus.anim

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

open class EffectiveAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LottieAnimationView(context, attrs, defStyleAttr)
