/*
 * Keeps chat messages in the `chat_messages` SQLite table of a RoomDatabase, turning each row into
 * a ChatMessageEntity and back across eleven columns. Inserts and updates of whole entities go
 * through one upsert adapter built in the constructor. Reads, deletes and state changes each
 * prepare their own SQL statement, bind parameters by position, run it and close it in a finally
 * block. Every statement runs inside a block from performSuspending or createFlow, which supplies
 * the connection. Only readAt and failure are treated as nullable, with explicit null checks on
 * both write and read.
 */
package dev.quavivia.chat.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "KotlinRedundantDiagnosticSuppress")
class ChatMessageDao_Impl(
    __db: RoomDatabase,
) : ChatMessageDao {
    /**
     * Database handle that every method passes to performSuspending or createFlow; it is assigned
     * once in init and never replaced.
     */
    private val __db: RoomDatabase

    /**
     * Pairs an INSERT adapter with an UPDATE-by-localKey adapter. upsert tries the INSERT for each
     * entity and, when that hits a uniqueness conflict, runs the UPDATE for the same entity, so
     * re-saving a known localKey rewrites that row instead of failing.
     */
    private val __upsertAdapterOfChatMessageEntity: EntityUpsertAdapter<ChatMessageEntity>

    /**
     * Both fields are set here, before any DAO method can run, so the adapter is built exactly
     * once per instance and shared by all upsert calls.
     */
    init {
        this.__db = __db
        this.__upsertAdapterOfChatMessageEntity = EntityUpsertAdapter<ChatMessageEntity>(
            object : EntityInsertAdapter<ChatMessageEntity>() {
                // The column list sets the placeholder positions that bind fills: position 1 is
                // localKey and position 11 is clientId. Reordering columns here without changing
                // bind would store values in the wrong columns.
                protected override fun createQuery(): String =
                    "INSERT INTO `chat_messages` (`localKey`,`conversationId`,`serverId`,`senderId`,`bodyEnc`,`createdAt`,`readAt`,`reactionsJson`,`state`,`failure`,`clientId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

                // Copies one entity into the eleven INSERT placeholders, using text or integer
                // binds to match each field's Kotlin type.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: ChatMessageEntity,
                ) {
                    statement.bindText(1, entity.localKey)
                    statement.bindText(2, entity.conversationId)
                    statement.bindText(3, entity.serverId)
                    statement.bindText(4, entity.senderId)
                    statement.bindText(5, entity.bodyEnc)
                    statement.bindLong(6, entity.createdAt)
                    // readAt is nullable, so a null value is bound as SQL NULL rather than a
                    // number; the read paths test isNull on this column to turn it back into null.
                    val _tmpReadAt: Long? = entity.readAt
                    if (_tmpReadAt == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindLong(7, _tmpReadAt)
                    }
                    statement.bindText(8, entity.reactionsJson)
                    statement.bindText(9, entity.state)
                    // failure follows the same null rule as readAt. Every other column is bound as
                    // non-null text or long.
                    val _tmpFailure: String? = entity.failure
                    if (_tmpFailure == null) {
                        statement.bindNull(10)
                    } else {
                        statement.bindText(10, _tmpFailure)
                    }
                    statement.bindText(11, entity.clientId)
                }
            },
            object : EntityDeleteOrUpdateAdapter<ChatMessageEntity>() {
                // Rewrites every column of the row whose localKey matches, including localKey
                // itself, so the row ends up exactly equal to the entity. The WHERE placeholder is
                // number 12, after the eleven SET values.
                protected override fun createQuery(): String =
                    "UPDATE `chat_messages` SET `localKey` = ?,`conversationId` = ?,`serverId` = ?,`senderId` = ?,`bodyEnc` = ?,`createdAt` = ?,`readAt` = ?,`reactionsJson` = ?,`state` = ?,`failure` = ?,`clientId` = ? WHERE `localKey` = ?"

                // Binds the same eleven values as the insert side, in the same order, and then
                // adds the key for the WHERE clause.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: ChatMessageEntity,
                ) {
                    statement.bindText(1, entity.localKey)
                    statement.bindText(2, entity.conversationId)
                    statement.bindText(3, entity.serverId)
                    statement.bindText(4, entity.senderId)
                    statement.bindText(5, entity.bodyEnc)
                    statement.bindLong(6, entity.createdAt)
                    val _tmpReadAt: Long? = entity.readAt
                    if (_tmpReadAt == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindLong(7, _tmpReadAt)
                    }
                    statement.bindText(8, entity.reactionsJson)
                    statement.bindText(9, entity.state)
                    val _tmpFailure: String? = entity.failure
                    if (_tmpFailure == null) {
                        statement.bindNull(10)
                    } else {
                        statement.bindText(10, _tmpFailure)
                    }
                    statement.bindText(11, entity.clientId)
                    // The WHERE key is the entity's own localKey, the same value written at
                    // position 1. An entity with localKey "a" therefore updates only the row keyed
                    // "a", and that key never changes through this path.
                    statement.bindText(12, entity.localKey)
                }
            },
        )
    }

    /**
     * Runs as a read-write transaction, so a list of three entities is saved all together or not
     * at all. If any insert or update throws, none of the list is kept. An empty list writes no
     * rows.
     */
    override suspend fun upsert(messages: List<ChatMessageEntity>) {
        performSuspending(this.__db, false, true) { _connection ->
            __upsertAdapterOfChatMessageEntity.upsert(_connection, messages)
        }
    }

    /**
     * Returns a Flow that runs this query and runs it again whenever Room marks `chat_messages` as
     * changed. A write through upsert, delete, setState or either clear method therefore makes
     * collectors receive a fresh full list. The query does not run inside a transaction.
     */
    override fun observe(conversationId: String): Flow<List<ChatMessageEntity>> {
        // Rows come out oldest first by createdAt. Rows with equal createdAt have no set order
        // relative to each other.
        val _sql: String = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY createdAt ASC"
        return createFlow(this.__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The try/finally makes sure the statement is closed even if reading a column throws
            // partway through a row.
            try {
                _stmt.bindText(1, conversationId)
                // Column positions are looked up by name instead of assumed from SELECT *, so the
                // column order of the table does not matter. A missing column throws before any
                // row is read.
                val _columnIndexOfLocalKey: Int = getColumnIndexOrThrow(_stmt, "localKey")
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfBodyEnc: Int = getColumnIndexOrThrow(_stmt, "bodyEnc")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: MutableList<ChatMessageEntity> = mutableListOf<ChatMessageEntity>()
                // Each step moves to the next matching row and returns false after the last one.
                // One entity is built per row.
                while (_stmt.step()) {
                    val _item: ChatMessageEntity
                    val _tmpLocalKey: String
                    _tmpLocalKey = _stmt.getText(_columnIndexOfLocalKey)
                    val _tmpConversationId: String
                    _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
                    val _tmpServerId: String
                    _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpBodyEnc: String
                    _tmpBodyEnc = _stmt.getText(_columnIndexOfBodyEnc)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    val _tmpReactionsJson: String
                    _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    // Arguments are passed by position, so their order must match
                    // ChatMessageEntity's constructor. Swapping two String fields here would
                    // compile but mix up the data.
                    _item =
                        ChatMessageEntity(
                            _tmpLocalKey,
                            _tmpConversationId,
                            _tmpServerId,
                            _tmpSenderId,
                            _tmpBodyEnc,
                            _tmpCreatedAt,
                            _tmpReadAt,
                            _tmpReactionsJson,
                            _tmpState,
                            _tmpFailure,
                            _tmpClientId,
                        )
                    _result.add(_item)
                }
                // A conversation with no rows yields an empty list, not null.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot version of observe: same SQL and same row mapping, but it runs once as a read-only
     * call outside a transaction and returns the list directly.
     */
    override suspend fun forConversation(conversationId: String): List<ChatMessageEntity> {
        val _sql: String = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY createdAt ASC"
        return performSuspending(this.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, conversationId)
                val _columnIndexOfLocalKey: Int = getColumnIndexOrThrow(_stmt, "localKey")
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfBodyEnc: Int = getColumnIndexOrThrow(_stmt, "bodyEnc")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: MutableList<ChatMessageEntity> = mutableListOf<ChatMessageEntity>()
                while (_stmt.step()) {
                    val _item: ChatMessageEntity
                    val _tmpLocalKey: String
                    _tmpLocalKey = _stmt.getText(_columnIndexOfLocalKey)
                    val _tmpConversationId: String
                    _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
                    val _tmpServerId: String
                    _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpBodyEnc: String
                    _tmpBodyEnc = _stmt.getText(_columnIndexOfBodyEnc)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    val _tmpReactionsJson: String
                    _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _item =
                        ChatMessageEntity(
                            _tmpLocalKey,
                            _tmpConversationId,
                            _tmpServerId,
                            _tmpSenderId,
                            _tmpBodyEnc,
                            _tmpCreatedAt,
                            _tmpReadAt,
                            _tmpReactionsJson,
                            _tmpState,
                            _tmpFailure,
                            _tmpClientId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up a single message by serverId. LIMIT 1 stops after the first match. If several rows
     * share a serverId, the query does not fix which one comes back.
     */
    override suspend fun byServerId(serverId: String): ChatMessageEntity? {
        val _sql: String = "SELECT * FROM chat_messages WHERE serverId = ? LIMIT 1"
        return performSuspending(this.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, serverId)
                val _columnIndexOfLocalKey: Int = getColumnIndexOrThrow(_stmt, "localKey")
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfBodyEnc: Int = getColumnIndexOrThrow(_stmt, "bodyEnc")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: ChatMessageEntity?
                if (_stmt.step()) {
                    val _tmpLocalKey: String
                    _tmpLocalKey = _stmt.getText(_columnIndexOfLocalKey)
                    val _tmpConversationId: String
                    _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
                    val _tmpServerId: String
                    _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpBodyEnc: String
                    _tmpBodyEnc = _stmt.getText(_columnIndexOfBodyEnc)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    val _tmpReactionsJson: String
                    _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _result =
                        ChatMessageEntity(
                            _tmpLocalKey,
                            _tmpConversationId,
                            _tmpServerId,
                            _tmpSenderId,
                            _tmpBodyEnc,
                            _tmpCreatedAt,
                            _tmpReadAt,
                            _tmpReactionsJson,
                            _tmpState,
                            _tmpFailure,
                            _tmpClientId,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Takes the messages whose state is exactly 'Queued' or 'Sending', oldest first, capped at 50.
     * For example, with 120 such rows only the 50 oldest come back, and the rest appear only after
     * earlier ones leave those two states. The comparison is case-sensitive text, so 'queued'
     * would not match.
     */
    override suspend fun outbox(): List<ChatMessageEntity> {
        val _sql: String = "SELECT * FROM chat_messages WHERE state IN ('Queued', 'Sending') ORDER BY createdAt ASC LIMIT 50"
        return performSuspending(this.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // No parameters are bound because the state values are written into the SQL
                // itself.
                val _columnIndexOfLocalKey: Int = getColumnIndexOrThrow(_stmt, "localKey")
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfBodyEnc: Int = getColumnIndexOrThrow(_stmt, "bodyEnc")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: MutableList<ChatMessageEntity> = mutableListOf<ChatMessageEntity>()
                while (_stmt.step()) {
                    val _item: ChatMessageEntity
                    val _tmpLocalKey: String
                    _tmpLocalKey = _stmt.getText(_columnIndexOfLocalKey)
                    val _tmpConversationId: String
                    _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
                    val _tmpServerId: String
                    _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpBodyEnc: String
                    _tmpBodyEnc = _stmt.getText(_columnIndexOfBodyEnc)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    val _tmpReactionsJson: String
                    _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _item =
                        ChatMessageEntity(
                            _tmpLocalKey,
                            _tmpConversationId,
                            _tmpServerId,
                            _tmpSenderId,
                            _tmpBodyEnc,
                            _tmpCreatedAt,
                            _tmpReadAt,
                            _tmpReactionsJson,
                            _tmpState,
                            _tmpFailure,
                            _tmpClientId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the row with this localKey inside a write transaction. An unknown key deletes
     * nothing and raises no error.
     */
    override suspend fun delete(localKey: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE localKey = ?"
        return performSuspending(this.__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, localKey)
                // A single step runs the DELETE. Its result is not checked because DELETE returns
                // no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes only state and failure on the matching row and leaves every other column as it was.
     * A missing localKey updates nothing, silently.
     */
    override suspend fun setState(localKey: String, state: String, failure: String?) {
        val _sql: String = "UPDATE chat_messages SET state = ?, failure = ? WHERE localKey = ?"
        return performSuspending(this.__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, state)
                // Passing null for failure writes SQL NULL, which clears any earlier failure text.
                // For example, setState(key, "Sent", null) erases a previous error.
                if (failure == null) {
                    _stmt.bindNull(2)
                } else {
                    _stmt.bindText(2, failure)
                }
                _stmt.bindText(3, localKey)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every message of one conversation in a single statement. Collectors of observe for
     * that conversation then receive an empty list.
     */
    override suspend fun clearConversation(conversationId: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE conversationId = ?"
        return performSuspending(this.__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, conversationId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties the whole table with no WHERE clause, so every conversation's messages are removed
     * in one write transaction.
     */
    override suspend fun clearAll() {
        val _sql: String = "DELETE FROM chat_messages"
        return performSuspending(this.__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column is read and written directly as text or
         * integer, with no type converter involved.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
