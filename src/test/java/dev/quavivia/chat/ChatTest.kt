/*
 * Exercises MessengerRepository between two devices on one StandInServer. amira is the app
 * container's repository, and badr is a TestEnv.Device with its own database and session. setUp
 * registers both users and opens amira's conversation with @badr, keeping its id in chat for every
 * test. The tests cover text sealed in both directions, offline queuing and outbox flush,
 * reactions, delete rights, and mute, block, report and hide. One test has AttachmentCipher
 * decrypt from a stream that yields one byte per read. Stored messages are read back through
 * bodies, which maps local rows with the repository that decrypts them.
 */
package dev.quavivia.chat

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.crypto.AttachmentCipher
import dev.quavivia.chat.data.repo.MessengerRepository
import dev.quavivia.chat.domain.SendState
import dev.quavivia.stubs.StandInServer
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var server: StandInServer
    private lateinit var badr: TestEnv.Device
    /**
     * Getters, so each access reads TestEnv.app.container again rather than keeping one captured
     * at construction.
     */
    private val container get() = TestEnv.app.container
    private val amira get() = container.repository
    private lateinit var chat: String

    /**
     * badr is registered before amira opens the conversation, because openConversation looks the
     * peer up by username.
     */
    @Before fun setUp() = runBlocking {
        server = TestEnv.start()
        badr = TestEnv.Device(server)
        badr.repo.register("badr", "Badr")
        amira.register("amira", "Amira")
        chat = (amira.openConversation("@badr") as AppResult.Ok).value.id
    }

    @After fun tearDown() = server.stop()

    private suspend fun bodies(repo: MessengerRepository, device: TestEnv.Device?) =
        (device?.db ?: container.database).chatMessages().forConversation(chat).map { with(repo) { it.toDomain() } }

    @Test fun textGoesBothWaysSealedOnTheServer() = runBlocking {
        // The body is sent with two spaces on each side, and badr later reads it without them, so
        // send trims the text.
        assertTrue(amira.send(chat, "  سلام  ") is AppResult.Ok)
        val stored = server.messages.values.single()
        // enc equal to 1 and a body that differs from the plaintext show the server holds only the
        // sealed form.
        assertEquals(1, stored.enc)
        assertNotEquals("سلام", stored.body)
        badr.repo.syncThread(chat)
        assertEquals("سلام", bodies(badr.repo, badr).single().body)
        badr.repo.send(chat, "وعليكم")
        amira.syncThread(chat)
        assertEquals(listOf("سلام", "وعليكم"), bodies(amira, null).map { it.body })
        // A whitespace-only body trims to empty and is refused with EmptyMessage.
        assertEquals(AppError.EmptyMessage, (amira.send(chat, "   ") as AppResult.Err).error)
    }

    @Test fun sendWhileServerDownQueuesThenGoesOut() = runBlocking {
        val url = container.api.baseUrl
        // With the API unreachable, send returns Offline but keeps the message locally as Queued
        // rather than dropping it.
        container.api.baseUrl = "http://127.0.0.1:9"
        assertEquals(AppError.Offline, (amira.send(chat, "لاحقا") as AppResult.Err).error)
        assertEquals(SendState.Queued, bodies(amira, null).single().state)
        container.api.baseUrl = url
        // flushOutbox returns how many messages went out, here 1. The row then reads Sent, and the
        // server holds exactly one copy.
        assertEquals(1, amira.flushOutbox())
        assertEquals(SendState.Sent, bodies(amira, null).single().state)
        assertEquals(1, server.messages.size)
    }

    @Test fun reactionShowsOnBothSidesAndTogglesOff() = runBlocking {
        amira.send(chat, "صورة جميلة")
        badr.repo.syncThread(chat)
        val id = bodies(badr.repo, badr).single().id
        assertTrue(badr.repo.react(id, "❤️") is AppResult.Ok)
        // Each entry in the server's reactions map is a pair, and its second element is 1 for this
        // single reaction.
        assertEquals(1, server.messages.getValue(id).reactions.values.single().second)
        amira.syncThread(chat)
        assertEquals("❤️", bodies(amira, null).single().reactions.single().emoji)
        // Passing null as the emoji removes badr's reaction; amira's next sync then shows none.
        badr.repo.react(id, null)
        amira.syncThread(chat)
        assertTrue(bodies(amira, null).single().reactions.isEmpty())
    }

    @Test fun deleteRemovesOwnMessageOnly() = runBlocking {
        amira.send(chat, "خطأ")
        val id = bodies(amira, null).single().id
        badr.repo.syncThread(chat)
        // badr can read amira's message but not delete it. Only the sender's delete succeeds, and
        // it removes the message both on the server and in amira's local rows.
        assertEquals(AppError.Rejected, (badr.repo.deleteMessage(id) as AppResult.Err).error)
        assertTrue(amira.deleteMessage(id) is AppResult.Ok)
        assertTrue(server.messages.isEmpty())
        assertTrue(bodies(amira, null).isEmpty())
    }

    @Test fun conversationActions() = runBlocking {
        amira.send(chat, "أول")
        amira.setMuted(chat, true)
        assertTrue((amira.conversations() as AppResult.Ok).value.single().muted)
        // block takes the peer's user id. While blocked, badr's send returns Blocked, and after
        // unblock it goes through.
        amira.block(badr.session.userId)
        assertEquals(AppError.Blocked, (badr.repo.send(chat, "مرحبا") as AppResult.Err).error)
        amira.unblock(badr.session.userId)
        assertTrue(badr.repo.send(chat, "مرحبا") is AppResult.Ok)
        amira.report(badr.session.userId, "abuse")
        // Each stored report is a pair whose second element is the reported user id.
        assertEquals(badr.session.userId, server.reports.single().second)
        // Syncing first fills local rows. hideConversation then drops the conversation from the
        // list and deletes its local messages too.
        amira.syncThread(chat)
        assertTrue(amira.hideConversation(chat) is AppResult.Ok)
        assertTrue((amira.conversations() as AppResult.Ok).value.isEmpty())
        assertTrue(bodies(amira, null).isEmpty())
    }

    @Test fun attachmentOpensFromAStreamThatDeliversOneByteAtATime() = runBlocking {
        // Uses the key amira's E2eeSession holds for this conversation, the same one the
        // repository seals with.
        val key = container.e2ee.keyFor(chat)
        val plain = ByteArray(3_000) { it.toByte() }
        val blob = ByteArrayOutputStream().also { AttachmentCipher.encryptFile(key, chat, plain.inputStream(), it) }
        val slow = object : FilterInputStream(blob.toByteArray().inputStream()) {
            // Each read is capped at one byte, so decryptFile has to loop over short reads instead
            // of expecting full buffers.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
        }
        val out = ByteArrayOutputStream()
        AttachmentCipher.decryptFile(key, chat, slow, out)
        assertArrayEquals(plain, out.toByteArray())
    }
}
