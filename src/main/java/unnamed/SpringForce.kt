/*
 * Simulates a damped spring in closed form rather than step by step. From a displacement, a
 * velocity and an elapsed time in milliseconds, it computes the new position and velocity. The
 * overdamped, critically damped or underdamped formula is chosen from dampingRatio. Roots and
 * damped frequency are cached until setBounciness or setPeriod clears the configured flag. Every
 * update writes into and returns the same SpringState instance.
 */
package unnamed

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SpringForce(initialPosition: Float) {
    /**
     * Set by computeRoots and cleared by setters that change the damping ratio or angular
     * frequency, so the roots are recomputed lazily on the next update.
     */
    private var configured = false
    private var posRoot: Float? = null
    private var negRoot: Float? = null
    private var dampedFrequency: Float? = null
    private var period: Float? = null

    var finalPosition: Float = initialPosition
        private set

    private val highBouncyDamping = 10f
    private val stiffness = 1500f
    private val lowStiffness = 200f
    private val veryLowStiffness = 50f
    private val highBouncyDampingRatio = 0.2f
    private val mediumBouncyDampingRatio = 0.5f
    private val lowBouncyDampingRatio = 0.75f
    private val noBouncyDampingRatio = 1f
    private val velocityThresholdScale: Float = 62.5F
    private val lowBouncyScale = 0.75f
    private val unsetValue = Float.MAX_VALUE

    var dampingRatio = mediumBouncyDampingRatio
        private set
    /**
     * Stiffness with unit mass, so the default is sqrt(1500), about 38.73 rad/s.
     */
    private var angularFrequency: Float = sqrt(stiffness)
    private var displacementThreshold: Float = 0.2f
    /**
     * 0.2 × 62.5 = 12.5 units per second.
     */
    private var velocityThreshold: Float = displacementThreshold * velocityThresholdScale
    
    /**
     * Shared across calls: a caller keeping the returned state sees it overwritten by the next
     * update.
     */
    private val state = SpringState()

    /**
     * Overdamped roots are -ζω ± ω√(ζ²−1); for example, ζ=2 and ω=10 give about -2.68 and -37.32.
     * Underdamped frequency is ω√(1−ζ²); for example, ζ=0.5 and ω=10 give 8.66. When ζ is exactly
     * 1, nothing is computed, because the critically damped formula needs none of these values.
     */
    private fun computeRoots() {
        if (configured) {
            return
        }

        if (finalPosition == unsetValue) {
            throw Error("Error: Final position of the spring must be set before the animation starts")
        } else if (dampingRatio > 1) {
            posRoot = -dampingRatio * angularFrequency + angularFrequency * sqrt(dampingRatio * dampingRatio - 1)
            negRoot = -dampingRatio * angularFrequency - angularFrequency * sqrt(dampingRatio * dampingRatio - 1)
        } else if (dampingRatio >= 0 && (dampingRatio < 1)) {
            dampedFrequency = angularFrequency * sqrt(1 - dampingRatio * dampingRatio)
        }
        configured = true
    }

    /**
     * Both conditions must hold. For example, a velocity of 10 (below 12.5) and a distance of 0.1
     * (below 0.2) count as at rest.
     */
    fun isAtRest(value: Float, velocity: Float): Boolean {
        return abs(velocity) < velocityThreshold &&
            (abs(value - finalPosition) < displacementThreshold)
    }

    /**
     * Damping ratio is 1 minus bounce. So bounce 0 gives critical damping, 0.5 gives ζ 0.5, and a
     * negative bounce makes the spring overdamped.
     */
    fun setBounciness(bounce: Float): SpringForce {
        dampingRatio = 1 - bounce
        configured = false
        return this
    }

    fun setFinalPosition(finalPosition: Float): SpringForce {
        this.finalPosition = finalPosition
        return this
    }

    fun setPeriod(response: Float): SpringForce {
        // The square root of a square is the absolute value, so ω = |2π/response|. Since update
        // works in seconds, a response of 0.5 gives about 12.57 rad/s.
        angularFrequency = sqrt((2 * PI / response).pow(2.0)).toFloat()
        period = response
        configured = false
        return this
    }

    /**
     * Update the appropriate SpringState
     */
    @JvmOverloads
    fun update(lastDisplacement: Float, lastVelocity: Float, timeElapsed: Float): SpringState {
        computeRoots()
        // Milliseconds to seconds: for example, 16 becomes 0.016.
        val time = timeElapsed / 1000.toDouble() // express in second.
        // The solution is computed relative to the target, and finalPosition is added back when
        // the state is written.
        val deltaX = lastDisplacement - finalPosition
        
        val velocity: Double
        val currentPos: Double
        // The coefficients satisfy negCoeff + posCoeff = deltaX and negCoeff·negRoot +
        // posCoeff·posRoot = lastVelocity. This makes the curve start at the given displacement
        // and velocity. The velocity is the time derivative of the two exponentials.
        if (dampingRatio > 1) {
            val negTerm = deltaX * negRoot!! - lastVelocity
            val negCoeff = deltaX - negTerm / (negRoot!! - posRoot!!)
            val posTerm = deltaX * negRoot!! - lastVelocity
            val posCoeff = posTerm / (negRoot!! - posRoot!!)
            currentPos = negCoeff * exp(negRoot!! * time) + posCoeff * exp(posRoot!! * time)
            val currentVelo = negCoeff * negRoot!! * exp(negRoot!! * time) + posCoeff * posRoot!! * exp(posRoot!! * time)
            velocity = currentVelo
        } else if (dampingRatio == 1f) {
            val constCoeff = deltaX
            val linearCoeff = (lastVelocity + angularFrequency * deltaX).toDouble()
            val powerVal = exp(-angularFrequency * time)
            val currentPos1 = (constCoeff + linearCoeff * time) * powerVal
            val velocityVal = exp(-angularFrequency * time)
            val currentVelo1 = (constCoeff + linearCoeff * time) * exp(-angularFrequency * time) * -angularFrequency
            val currentVelo2 = linearCoeff * velocityVal
            val currentVelo = currentVelo1 + currentVelo2
            currentPos = currentPos1
            velocity = currentVelo
        } else {
            // The position is e^(−ζωt)(Δcos ωd·t + ((ζωΔ + v0)/ωd)·sin ωd·t). The velocity
            // multiplies the decay factor by the derivative of the bracket plus the decay term.
            val cosCoeff = deltaX
            val sinCoeff = (1 / dampedFrequency!!) * (dampingRatio * angularFrequency * deltaX + lastVelocity)
            val powerVal = exp(-dampingRatio * angularFrequency * time)
            val currentPos1 = powerVal * (cosCoeff * cos(dampedFrequency!! * time) + sinCoeff * sin(dampedFrequency!! * time))
            val currentVelo1 = exp(-dampingRatio * angularFrequency * time)
            val currentVelo2 = -dampingRatio * angularFrequency * cosCoeff * cos(dampedFrequency!! * time) -
                dampingRatio * angularFrequency * sinCoeff * sin(dampedFrequency!! * time)
            val currentVelo3 = currentVelo2 + dampedFrequency!! * sinCoeff * cos(dampedFrequency!! * time) -
                dampedFrequency!! * cosCoeff * sin(dampedFrequency!! * time)
            val currentVelo = currentVelo1 * currentVelo3
            currentPos = currentPos1
            velocity = currentVelo
        }
        state.position = (finalPosition + currentPos).toFloat()
        state.velocity = velocity.toFloat()
        state.atEquilibrium = isAtRest(currentPos.toFloat() + finalPosition, velocity.toFloat())
        // Once within both thresholds, the state is snapped exactly onto the target and stopped,
        // so later frames stay fixed there.
        if (state.atEquilibrium) {
            state.position = finalPosition
            state.velocity = 0f
        }
        return state
    }
}
