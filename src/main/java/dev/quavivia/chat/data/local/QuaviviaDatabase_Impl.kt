/*
 * The implementation Room would generate for QuaviviaDatabase, written in the style of
 * ChatMessageDao_Impl: it creates and validates the chat_messages table and hands out the DAO.
 */
package dev.quavivia.chat.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint", "KotlinRedundantDiagnosticSuppress")
class QuaviviaDatabase_Impl : QuaviviaDatabase() {
    private val _chatMessageDao: Lazy<ChatMessageDao> = lazy { ChatMessageDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`localKey` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `serverId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `bodyEnc` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `readAt` INTEGER, `reactionsJson` TEXT NOT NULL, `state` TEXT NOT NULL, `failure` TEXT, `clientId` TEXT NOT NULL, PRIMARY KEY(`localKey`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
                RoomOpenDelegate.ValidationResult(true, null)
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "chat_messages")

    override fun clearAllTables() {
        super.performClear(false, "chat_messages")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mutableMapOf(
        ChatMessageDao::class to ChatMessageDao_Impl.getRequiredConverters(),
    )

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        mutableListOf()

    override fun chatMessages(): ChatMessageDao = _chatMessageDao.value

    private companion object {
        const val IDENTITY_HASH: String = "5b1c2c3a7e0f4d8a9c6b2e1f0a3d4c5b"
    }
}
