/*
 * Compose UI tests on MainActivity after amira (the app) and badr (a TestEnv.Device) are
 * registered. Amira's recovery code is marked saved, so launch lands on the empty conversation
 * list. The tests start a chat by searching a username and filter the list. They also handle an
 * unknown name and open the profile screen to read and save display name, bio and presence. Text
 * fields are picked by index among nodes with a set-text action, so what an index means depends on
 * the screen showing. Results are checked on screen and in the StandInServer's user records.
 */
package dev.quavivia.chat

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import dev.quavivia.chat.core.AppResult
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    /**
     * Sets no content; setUp launches the activity that every query runs against.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private lateinit var badr: TestEnv.Device

    @Before fun setUp() {
        server = TestEnv.start()
        badr = TestEnv.Device(server)
        runBlocking {
            badr.repo.register("badr", "Badr")
            TestEnv.app.container.repository.register("amira", "Amira")
            TestEnv.app.container.repository.markRecoverySaved()
        }
        // Launched only after registration finishes, so the first screen sees a signed-in session.
        ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the empty-list text gives each test the same starting screen.
        compose.showsText("لا توجد محادثات بعد")
    }

    @After fun tearDown() = server.stop()

    @Test fun newChatThenListShowsLastMessageAndFilters() {
        compose.onNodeWithText("محادثة جديدة").performClick()
        // On the new-chat screen the search field is the second editable node; index 0 stays the
        // list's own filter field, used again later.
        val search = compose.onAllNodes(hasSetTextAction())[1]
        // The debounced lookup finds the user as it is typed.
        search.performTextInput("@badr")
        compose.showsText("ابدأ محادثة")
        // Advancing the compose clock by one second lets the debounce delay pass so the lookup
        // runs. The result is then checked again, including as an exact match.
        compose.mainClock.advanceTimeBy(1_000)
        compose.showsText("ابدأ محادثة")
        compose.showsText("ابدأ محادثة", substring = false)
        // Exact matching can still hit more than one node, so onLast picks the last one as the
        // button to press.
        compose.onAllNodesWithText("ابدأ محادثة").onLast().performClick()
        compose.showsText("إرفاق")
        // On the chat screen the first editable node is the message field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("أهلا بدر")
        compose.onNodeWithText("إرسال").performClick()
        // Waits on the server because the upload runs apart from the click.
        TestEnv.waitFor { server.messages.isNotEmpty() }
        compose.onNodeWithText("رجوع").performClick()
        // Back on the list, the conversation's preview shows the last message sent and the peer's
        // display name.
        compose.showsText("أهلا بدر")
        compose.onNodeWithText("Badr").assertExists()

        // From the peer's side: the conversation, its sealed last message and one unread.
        val theirs = (runBlocking { badr.repo.conversations() } as AppResult.Ok).value.single()
        assertEquals(1, theirs.unread)
        assertEquals("Amira", theirs.peer.displayName)

        // A filter matching nothing shows the no-result text. After clearing, typing ba brings the
        // conversation back.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("zz")
        compose.showsText("لا نتيجة في محادثاتك")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ba")
        compose.showsText("أهلا بدر")
    }

    @Test fun unknownNameShowsNoSuchUser() {
        compose.onNodeWithText("محادثة جديدة").performClick()
        val search = compose.onAllNodes(hasSetTextAction())[1]
        search.performTextInput("@nobody")
        // The IME action submits the search at once instead of waiting for the debounce. An
        // unknown name shows the no-such-user message, and the close button removes it.
        search.performImeAction()
        compose.showsText("لا يوجد مستخدم بهذا الاسم.")
        compose.onNodeWithText("إغلاق").performClick()
        compose.onNodeWithText("لا يوجد مستخدم بهذا الاسم.").assertDoesNotExist()
    }

    @Test fun profileShowsHiddenPresenceOff() {
        // The server record is changed before the profile screen loads, so the switch must reflect
        // server state.
        server.userByName("amira")!!.showPresence = false
        compose.onNodeWithText("الملف الشخصي").performClick()
        // Waits until more than one node shows the display name, which the test treats as the
        // profile having loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Amira").fetchSemanticsNodes().size > 1 }
        // The profile's only toggleable node is checked after scrolling it into view.
        compose.onNode(isToggleable()).performScrollTo().assertIsOff()
    }

    @Test fun profileOpensFromListAndSaves() {
        compose.onNodeWithText("الملف الشخصي").performClick()
        compose.showsText("@amira")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Amira").fetchSemanticsNodes().size > 1 }
        // Field 0 holds the display name and is cleared before typing; field 1 is the bio. The
        // presence switch is clicked from on to off.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("أميرة")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("مهندسة")
        compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOff()
        compose.onNodeWithText("حفظ").performScrollTo().performClick()
        compose.showsText("تم الحفظ")
        // The saved values must reach the server's record, not just the screen.
        val user = server.userByName("amira")!!
        assertEquals("أميرة", user.displayName)
        assertEquals("مهندسة", user.bio)
        assertFalse(user.showPresence)
    }
}
