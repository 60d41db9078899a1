/*
 * Calls the app's API client directly against the StandInServer. After a ping, amira sends one
 * message to badr. badr's event feed read from cursor 0 holds exactly one message event for that
 * conversation, and reading again from the returned cursor yields nothing. The message is then
 * fetched by id, and an unknown id returns null.
 */
package dev.quavivia.chat

import dev.quavivia.chat.core.AppResult
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    private val server = TestEnv.start()
    private val api = TestEnv.app.container.api

    @After fun tearDown() = server.stop()

    @Test fun pingEventsAndOneMessage() = runBlocking {
        assertTrue(api.ping())
        val amira = TestEnv.Device(server).also { it.repo.register("amira", "") }
        val badr = TestEnv.Device(server).also { it.repo.register("badr", "") }
        val chat = (amira.repo.openConversation("badr") as AppResult.Ok).value.id
        amira.repo.send(chat, "حدث")
        val feed = api.events(badr.session.token, 0, 0)
        assertEquals(listOf("message"), feed.events.map { it.type })
        assertEquals(chat, feed.events.single().conversationId)
        // Passing back the cursor from the first read means already-delivered events are not
        // repeated.
        assertTrue(api.events(badr.session.token, feed.cursor, 0).events.isEmpty())
        val message = api.message(badr.session.token, feed.events.single().messageId)!!
        assertEquals(amira.session.userId, message.senderId)
        assertNull(api.message(badr.session.token, "missing"))
    }
}
