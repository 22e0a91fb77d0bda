package app.observe.status

/**
 * How a pre-processor's task is stopped: by default, or as soon as the pre-processing stops.
 */
enum class ObserveStatus {
    DEFAULT,
    STOP_PRE,
}
