/*
 * Exposes a SpringForce as a TimeInterpolator. Each getInterpolation call advances the spring by
 * the change in input since the previous call, passed as the elapsed time. It returns value/100,
 * so a spring whose final position is 100 yields 1 at rest. Before animating, the interpolator
 * needs a spring (from the constructor or setSpring) and a call to start. start validates the
 * configuration and resets value and lastInput to 0. restart replays from 0 with the last start
 * velocity.
 */
package unnamed

import android.animation.TimeInterpolator

class SpringInterpolator @JvmOverloads constructor(finalPosition: Float? = null) : TimeInterpolator {
    private var started = false
    private var running = false
    
    var value = 0f
    private var velocity = 0f
    
    private var lastInput = 0f
    /**
     * Remembered by setStartVelocity so restart can reuse it.
     */
    private var initVelocity = 0f
    
    private var spring: SpringForce? = finalPosition?.let { SpringForce(it) }
    /**
     * Float.MAX_VALUE marks that no target change is pending.
     */
    private var pendingFinalPosition = Float.MAX_VALUE
    
    /**
     * Unbounded by default; doAnimationFrame clamps value to this range.
     */
    private var minValue = -Float.MAX_VALUE
    private var maxValue = Float.MAX_VALUE

    val valueProgress: Float
        get() = value
    
    private fun isAtEquilibrium(value: Float, velocity: Float): Boolean {
        return spring!!.isAtRest(value, velocity)
    }

    /**
     * start sets the value to 0 again, so only the velocity carries over from the previous run.
     */
    fun restart() {
        setStartValue(0F)
        setStartVelocity(initVelocity)
        start()
    }


    fun setSpring(force: SpringForce): SpringInterpolator {
        spring = force
        return this
    }

    fun setStartValue(startValue: Float): SpringInterpolator {
        value = startValue
        return this
    }

    fun setStartVelocity(startVelocity: Float): SpringInterpolator {
        velocity = startVelocity
        initVelocity = velocity
        return this
    }


    /**
     * Fails if no spring is set, if the target lies outside min/max, or if the damping ratio is
     * negative. It also resets lastInput so the next input delta is measured from 0.
     */
    fun start() {
        requireNotNull(spring) { "Incomplete SpringAnimation: Either final position or a spring force needs to be set." }
        val finalPos = spring!!.finalPosition
        require(finalPos <= maxValue) { "Final position of the spring cannot be greater than the max value." }
        require(finalPos >= minValue) { "Final position of the spring cannot be less than the min value." }
        require(spring!!.dampingRatio >= 0) { "Damping ratio must be non-negative" }
        running = true
        lastInput = 0f
        setStartValue(0F)
    }



    /**
     * For example, inputs 0.1 then 0.3 advance the spring by 0.1 and then 0.2. With the spring at
     * 50, the call returns 0.5.
     */
    override fun getInterpolation(input: Float): Float {
        doAnimationFrame(input - lastInput)
        lastInput = input
        return value / 100F
    }

    /**
     * Returns true once the spring has settled, with value snapped onto the final position.
     */
    fun doAnimationFrame(deltaT: Float): Boolean {
        if (started) {
            if (pendingFinalPosition != Float.MAX_VALUE) {
                spring!!.setFinalPosition(pendingFinalPosition)
                pendingFinalPosition = Float.MAX_VALUE
            }
            value = spring!!.finalPosition
            velocity = 0f
            started = false
            return true
        }

        var springState: SpringState
        if (pendingFinalPosition == Float.MAX_VALUE) {
            springState = spring!!.update(value, velocity, deltaT)
        } else {
            // A pending target is applied mid-frame. The first half of deltaT runs toward the old
            // target, and the second half continues from that intermediate state toward the new
            // one.
            springState = spring!!.update(value, velocity, deltaT / 2)
            spring!!.setFinalPosition(pendingFinalPosition)
            pendingFinalPosition = Float.MAX_VALUE
            springState = spring!!.update(springState.position, springState.velocity, deltaT / 2)
        }

        // Clamped before the rest check, so a value held at a bound is compared against the target
        // from there.
        value = springState.position.coerceIn(minValue, maxValue)
        velocity = springState.velocity
        if (isAtEquilibrium(value, velocity)) {
            value = spring!!.finalPosition
            velocity = 0f
            return true
        }
        return false
    }
}
