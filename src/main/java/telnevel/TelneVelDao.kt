package telnevel

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity

/** 场景规则表数据访问接口 */
@Dao
interface TelneVelDao {

    /**
     * 保存当前所有规则数据
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveRules(telneVelInfoEntity: List<TelneVelBeanEntity?>?)

    /**
     * 获取表中指定场景的规则信息
     */
    @Query("SELECT * FROM " + TelneVelBeanEntity.DB_TABLE_NAME + " Where sceneName = :sceneName")
    fun getRulesByScene(sceneName: String): List<TelneVelBeanEntity>?

    /**
     * 清除所有的规则缓存信息
     */
    @Query("DELETE FROM " + TelneVelBeanEntity.DB_TABLE_NAME)
    fun clearAll()
}
