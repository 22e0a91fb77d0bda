package com.oplus.ixvitor.utils.network.h5parse

import config.NetConfigEntity

/**
 * The observe scene configs kept in the local database.
 */
object LocalConfigRepository {
    private val dao get() = ObserveConfigDatabase.getDatabase().getObserveConfigDao()

    suspend fun saveConfig(entity: NetConfigEntity): Long = dao.insert(entity)

    suspend fun queryConfig(scene: String, packageName: String, activityName: String, version: String): NetConfigEntity? =
        dao.queryConfig(scene, packageName, activityName, version)
}
