/*
 * Lazily builds one Room database for the offline outbox, account counters and sync metadata,
 * shared process-wide through get and exposing its queries via offlineDao.
 */
package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        OfflineOutboxEntity::class,
        OfflineAcctCounterEntity::class,
        OfflineSyncMetaEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class OfflineRoomDatabase : RoomDatabase() {

    abstract fun offlineDao(): OfflineDao

    companion object {
        /**
         * Volatile lets the unlocked fast-path read see an instance published by another thread.
         */
        @Volatile
        private var INSTANCE: OfflineRoomDatabase? = null

        fun get(context: Context): OfflineRoomDatabase {
            INSTANCE?.let { return it }
            // Rechecked under the lock so two first callers can't both build the database.
            synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        OfflineRoomDatabase::class.java,
                        "fastpos_offline.db",
                    ).build()
                    INSTANCE = instance
                }
                return instance!!
            }
        }
    }
}
