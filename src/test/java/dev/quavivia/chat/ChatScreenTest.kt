/*
 * Drives MainActivity's chat screen in Robolectric against a StandInServer. The app's own
 * container repository acts as amira, and a separate TestEnv.Device acts as badr. Setup registers
 * both users and has badr send a 70,000-byte file before the activity launches, so the
 * conversation already exists when the list first composes. The single test then follows one path.
 * It opens the conversation and taps the attachment to check the bytes the viewer gets. It adds
 * and removes a reaction while watching the server's reaction map. Finally it picks a local file
 * and reads it back through badr's repository.
 */
package dev.quavivia.chat

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import dev.quavivia.chat.core.AppResult
import dev.quavivia.stubs.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * An empty rule composes nothing itself; the UI comes from ActivityScenario.launch in the test
     * body, and every compose query runs against that activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned at the start of the test body, because tearDown calls stop on it.
     */
    private lateinit var server: StandInServer

    @After fun tearDown() = server.stop()

    @Test fun filesOpenOnTheOtherSideAndReactionsToggle() {
        server = TestEnv.start()
        val badr = TestEnv.Device(server)
        // Byte i holds i mod 251, so index 300 holds 49. This gives a varied pattern over all
        // 70,000 bytes that assertArrayEquals checks end to end.
        val theirs = ByteArray(70_000) { (it % 251).toByte() }
        val chat = runBlocking {
            badr.repo.register("badr", "Badr")
            TestEnv.app.container.repository.register("amira", "Amira")
            // Marking the code as saved before launch lets the activity open straight on the
            // conversation list, which the wait for the peer's name relies on.
            TestEnv.app.container.repository.markRecoverySaved()
            val chat = (badr.repo.openConversation("@amira") as AppResult.Ok).value.id
            // The size is passed explicitly as the array length, and the trailing lambda is given
            // an empty body.
            badr.repo.sendFile(chat, "b.bin", "application/octet-stream", theirs.inputStream(), theirs.size.toLong()) {}
            chat
        }
        // Launched only after runBlocking returns, so the file message is already on the server.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("Badr")
        compose.onNodeWithText("Badr").performClick()
        compose.showsText("إرفاق")
        compose.showsText("📎 b.bin")
        compose.onNodeWithText("📎 b.bin").performClick()
        compose.waitForIdle()

        // Tapped, the file is fetched, decrypted and handed to the system viewer.
        var view: Intent? = null
        // nextStartedActivity pops one intent per call; the elvis keeps the last captured intent
        // when a poll returns null, and the wait ends once that intent is ACTION_VIEW.
        compose.waitUntil(10_000) { scenario.onActivity { view = shadowOf(it).nextStartedActivity ?: view }; view?.action == Intent.ACTION_VIEW }
        // Reading the viewer's content URI through the app's resolver and comparing every byte
        // with what badr sent covers fetch and decryption in one check.
        assertArrayEquals(theirs, TestEnv.app.contentResolver.openInputStream(view!!.data!!)!!.readBytes())

        // A reaction from the selection panel, and the same one again takes it back.
        val reactions = { server.messages.values.single().reactions }
        compose.onNodeWithText("❤️").performClick()
        TestEnv.waitFor { reactions().isNotEmpty() }
        compose.waitUntil(10_000) {
            // Each poll advances the main looper by 1.3 s so delayed main-thread work runs. The
            // wait ends when any node's text contains the heart.
            ShadowLooper.idleMainLooper(1_300, TimeUnit.MILLISECONDS)
            compose.onAllNodesWithText("❤️", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("📎 b.bin", substring = true).performClick()
        // onLast takes the last exact-text match, since more than one node may carry the heart
        // once the reaction is shown. Pressing the same reaction again takes it back.
        compose.onAllNodesWithText("❤️").onLast().performClick()
        TestEnv.waitFor { reactions().isEmpty() }

        // Picked with the document picker, a file goes the other way.
        val mine = "من أميرة".toByteArray()
        // FileProvider.getUriForFile throws IllegalArgumentException for files outside the
        // provider's configured roots, so the file is placed under filesDir/attachments.
        val picked = File(TestEnv.app.filesDir, "attachments/a.txt").apply { parentFile!!.mkdirs(); writeBytes(mine) }
        compose.onNodeWithText("إرفاق").performClick()
        scenario.onActivity {
            // Drains started-for-result intents until one opens a document. generateSequence stops
            // at null, so first throws NoSuchElementException if the picker was never started.
            val pick = generateSequence { shadowOf(it).nextStartedActivityForResult }
                .first { p -> p.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            val uri = FileProvider.getUriForFile(it, "dev.quavivia.chat.files", picked)
            // Returning RESULT_OK with the content URI stands for the user's choice and makes the
            // app upload that file.
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Two messages now: badr's file and the file amira picked.
        TestEnv.waitFor { server.messages.size == 2 }
        runBlocking {
            // badr must sync before reading its own database, since the new message exists only on
            // the server until then.
            badr.repo.syncThread(chat)
            val payload = badr.db.chatMessages().forConversation(chat)
                .map { with(badr.repo) { it.toDomain() } }.mapNotNull { it.payload }.single { it.n == "a.txt" }
            // s carries the plaintext size, so it must equal the picked byte count.
            assertEquals(mine.size.toLong(), payload.s)
            assertArrayEquals(mine, (badr.repo.fetchAttachment(chat, payload) as AppResult.Ok).value.readBytes())
        }
    }
}
