/*
 * Covers onboarding on a fresh app. It tests registration through the UI up to the recovery code
 * screen, username validation and a taken name, and recovery by code through both the repository
 * and the UI. It also tests bootstrap with a username-only session and with the server stopped.
 * Each test starts its own server and assigns the field, which tearDown stops. For recovery, a
 * first TestEnv.Device owns amira, and then the app container recovers that account and reads a
 * message badr sent earlier.
 */
package dev.quavivia.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    /**
     * A getter, so each use reads the app's current container.
     */
    private val container get() = TestEnv.app.container

    @After fun tearDown() = server.stop()

    /**
     * Launches the activity, waits for the start screen, and types into the first editable field,
     * the username.
     */
    private fun typeUsername(name: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("ابدأ")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(name)
    }

    @Test fun registerShowsCodeThenConversations() {
        server = TestEnv.start()
        typeUsername("amira")
        // The second field is the display name.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Amira")
        compose.onNodeWithText("ابدأ").performClick()
        // After registration the code-confirmation screen shows, and the code on it must equal the
        // server's code for amira.
        compose.showsText("حفظت الرمز·ي")
        val user = server.userByName("amira")!!
        compose.onNodeWithText(user.code).assertExists()
        assertEquals("Amira", user.displayName)
        // The identity is published and backed up under the code.
        assertTrue(user.identityKey != null && user.backup != null)
        // After copying and confirming, the conversation list appears.
        compose.onNodeWithText("نسخ").performScrollTo().performClick()
        compose.onNodeWithText("حفظت الرمز·ي").performScrollTo().performClick()
        compose.showsText("المحادثات")
    }

    @Test fun shortUsernameKeepsButtonOffAndTakenNameShowsBanner() {
        server = TestEnv.start()
        // Another device takes the name amira first.
        runBlocking { TestEnv.Device(server).repo.register("amira", "") }
        // Two letters leave the button disabled. Appending ira makes amira, which is already
        // taken.
        typeUsername("am")
        compose.onNodeWithText("ابدأ").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ira")
        compose.onNodeWithText("ابدأ").performClick()
        compose.showsText("اسم المستخدم محجوز")
    }

    @Test fun recoverRestoresIdentityAndReadsEarlierMessage() = runBlocking {
        server = TestEnv.start()
        val first = TestEnv.Device(server)
        // register returns the recovery code on success.
        val code = (first.repo.register("amira", "Amira") as AppResult.Ok).value
        val badr = TestEnv.Device(server)
        badr.repo.register("badr", "Badr")
        val chat = (badr.repo.openConversation("amira") as AppResult.Ok).value
        assertTrue(badr.repo.send(chat.id, "مرحبا أميرة") is AppResult.Ok)

        // A code not issued for amira yields Unauthorized.
        val wrong = container.repository.recover("amira", "AAAA-BBBB-CCCC-DDDD-EEEE")
        assertEquals(AppError.Unauthorized, (wrong as AppResult.Err).error)
        // The lowercased code is accepted. recover returns a new code that differs from the old
        // one.
        val fresh = container.repository.recover("amira", code.lowercase())
        assertTrue(fresh is AppResult.Ok && fresh.value != code)
        // The restored identity decrypts a message badr sent before this device held the account.
        assertTrue(container.repository.syncThread(chat.id) is AppResult.Ok)
        val messages = container.database.chatMessages().forConversation(chat.id)
        assertEquals("مرحبا أميرة", with(container.repository) { messages.single().toDomain() }.body)
    }

    @Test fun wrongCodeShowsBannerAndInlineMessage() {
        server = TestEnv.start()
        runBlocking { TestEnv.Device(server).repo.register("amira", "") }
        ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("استرداد حساب موجود")
        compose.onNodeWithText("استرداد حساب موجود").performScrollTo().performClick()
        compose.showsText("استعادة الحساب")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("amira")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("AAAA-BBBB-CCCC-DDDD-EEEE")
        compose.onNodeWithText("استعادة").performClick()
        compose.showsText("الاسم أو الرمز غير صحيح.")
        // A failed recovery shows both the inline message and this banner.
        compose.showsText("انتهت الجلسة")
    }

    @Test fun bootstrapBranches() = runBlocking {
        server = TestEnv.start()
        val repo = container.repository
        // Username only: signs in again with this device's secret.
        repo.register("amira", "Amira")
        val session = container.session.current()
        // The saved session keeps only user id and username. bootstrap signs in again with the
        // device secret, and the session reads as signed in.
        container.session.saveSession("", session.userId, "amira", "")
        assertEquals("amira", (repo.bootstrap() as AppResult.Ok).value?.username)
        assertTrue(container.session.current().signedIn)
        // Offline: the error comes back and the stored session stays.
        server.stop()
        // With the server stopped, bootstrap returns Offline and leaves the stored session signed
        // in.
        assertEquals(AppError.Offline, (repo.bootstrap() as AppResult.Err).error)
        assertTrue(container.session.current().signedIn)
        // A new server is assigned so tearDown has a running one to stop.
        server = StandInServer().start()
    }
}
