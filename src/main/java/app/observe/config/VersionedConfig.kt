package app.observe.config

/**
 * A config read whole from the scene rules or the assets (with its own version and type), as
 * opposed to an [UpdatableConfig] kept in the local database.
 */
interface VersionedConfig
