package unnamed

/**
 * One step of a SpringForce: where the spring is, how fast it moves, and whether it has come to
 * rest.
 */
class SpringState {
    var position = 0f
    var velocity = 0f
    var atEquilibrium = false
}
