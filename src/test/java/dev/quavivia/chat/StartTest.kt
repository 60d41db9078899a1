package dev.quavivia.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @After fun tearDown() = server.stop()

    @Test fun newInstallShowsRegistration() {
        server = TestEnv.start()
        ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("اسم المستخدم", substring = false)
        compose.onNodeWithText("ابدأ").assertExists()
    }

    @Test fun acceptedTokenShowsConversations() {
        server = StandInServer().start()
        val device = TestEnv.Device(server)
        // Registering through the second device creates the account on the server and fills
        // device.session with an issued token, which signedInAs then copies into the app.
        runBlocking { device.repo.register("amira", "Amira") }
        TestEnv.start(server, TestEnv.signedInAs(device))
        ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("المحادثات", substring = false)
    }

    @Test fun refusedTokenShowsWelcome() {
        server = StandInServer().start()
        val device = TestEnv.Device(server)
        runBlocking { device.repo.register("amira", "Amira") }
        // The server never issued this token, so its authenticated routes answer 401.
        TestEnv.start(server, TestEnv.signedInAs(device, token = "revoked"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("ابدأ", substring = false)
        // Besides showing the welcome screen, the refused token must leave the stored session
        // signed out.
        TestEnv.waitFor { runBlocking { !TestEnv.app.container.session.current().signedIn } }
    }
}
