/*
 * Tests the local storage layer directly. It covers the chat message DAO's queries and
 * KeystoreBodyCipher's round trip and refusal of foreign input. It also checks that bodies are
 * sealed at rest and that device identity survives a new AppContainer. The last test shows
 * E2eeSession keeping conversation keys across a failed load of its key store. The server is
 * started in a field initializer, so each test instance gets its own and tearDown stops it.
 */
package dev.quavivia.chat

import dev.quavivia.chat.crypto.IdentityVault
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import dev.quavivia.chat.data.repo.E2eeSession
import dev.quavivia.chat.di.AppContainer
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val server: StandInServer = TestEnv.start()
    /**
     * A getter, so the DAO is fetched from the current container at each use.
     */
    private val dao get() = TestEnv.app.container.database.chatMessages()

    @After fun tearDown() = server.stop()

    /**
     * Positional fields: localKey is key, the conversation is conv, the server id is s followed by
     * key, at is the timestamp, and state is given; the rest are fixed.
     */
    private fun row(key: String, conv: String, state: String, at: Long) =
        ChatMessageEntity(key, conv, "s$key", "u", "b", at, null, "[]", state, null, "c$key")

    @Test fun daoQueries() = runBlocking {
        dao.upsert(listOf(row("1", "a", "Queued", 2), row("2", "a", "Sent", 1), row("3", "b", "Sending", 3)))
        // The outbox returns Queued and Sending rows and skips Sent ones, so rows 1 and 3 appear.
        assertEquals(listOf("1", "3"), dao.outbox().map { it.localKey })
        assertEquals("2", dao.byServerId("s2")?.localKey)
        // observe orders by timestamp: row 2 at time 1 comes before row 1 at time 2.
        assertEquals(listOf("2", "1"), dao.observe("a").first().map { it.localKey })
        dao.setState("1", "Failed", "Offline")
        // setState writes both state and failure, and the failure reads back through byServerId.
        assertEquals("Offline", dao.byServerId("s1")?.failure)
        // Clears only conversation a; row 3 in conversation b stays in the outbox.
        dao.clearConversation("a")
        assertEquals(listOf("3"), dao.outbox().map { it.localKey })
        dao.clearAll()
        assertNull(dao.byServerId("s3"))
    }

    @Test fun cipherRoundTripAndRefusal() {
        val sealed = KeystoreBodyCipher.encrypt("سر")!!
        assertNotEquals("سر", sealed)
        assertEquals("سر", KeystoreBodyCipher.decrypt(sealed))
        // decrypt throws on a string that encrypt did not produce.
        assertTrue(runCatching { KeystoreBodyCipher.decrypt("bm90IHNlYWxlZA==") }.isFailure)
    }

    @Test fun bodiesAtRestAreSealedAndIdentitySurvivesNewContainer() = runBlocking {
        val repo = TestEnv.app.container.repository
        repo.register("amira", "Amira")
        // The second device registers with an empty display name; its username is still badr.
        val badr = TestEnv.Device(server).also { it.repo.register("badr", "") }
        val chat = (repo.openConversation("badr") as dev.quavivia.chat.core.AppResult.Ok).value.id
        repo.send(chat, "نص خاص")
        val stored = dao.forConversation(chat).single()
        assertNotEquals("نص خاص", stored.bodyEnc)
        val secret = TestEnv.app.container.session.deviceSecret()
        val identity = TestEnv.app.container.e2ee.publicKeyBase64()
        // A new container over the same app reads the same device secret and identity public key,
        // so both are persisted rather than held in one container's memory.
        val again = AppContainer(TestEnv.app)
        assertEquals(secret, again.session.deviceSecret())
        assertEquals(identity, again.e2ee.publicKeyBase64())
        assertEquals(badr.session.username, "badr")
    }

    @Test fun conversationKeysSurviveAFailedLoad() = runBlocking {
        var keys = ""
        var failLoad = false
        // The load lambda throws once when failLoad is set and then clears it, so only the next
        // load fails. The save lambda writes straight into keys.
        fun device() = E2eeSession(IdentityVault(KeystoreBodyCipher), { "" }, {}, {
            if (failLoad) { failLoad = false; error("store busy") }
            keys
        }, { keys = it })
        // Creating c1's key saves it into keys through the save lambda.
        device().keyFor("c1")
        failLoad = true
        val again = device()
        // After a failed load, keyFor fails rather than starting from an empty store. The retry
        // loads again and keys then names both c1 and c2, so c1 was not overwritten.
        assertTrue(runCatching { again.keyFor("c2") }.isFailure)
        again.keyFor("c2")
        assertTrue("\"c1\"" in keys && "\"c2\"" in keys)
    }
}
