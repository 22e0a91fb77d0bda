package app.observe.config

/**
 * The timing of one observe scene: how long its task runs and how often it looks.
 */
abstract class ObserveSettingBase {
    abstract val executionDuration: Long
    abstract val intervalMillis: Long
}
