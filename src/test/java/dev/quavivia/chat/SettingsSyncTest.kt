/*
 * Covers settings, the background sync service and the boot receiver. signIn registers amira and
 * marks the recovery code saved, so the activity opens on the conversation list. One test checks
 * that choosing the dark theme reaches RootViewModel state and survives sign-out. Another checks
 * that a SyncService pass posts a notification for badr's unread message without its text when
 * text is turned off. The last checks that BootReceiver starts SyncService only when a session is
 * signed in.
 */
package dev.quavivia.chat

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.service.BootReceiver
import dev.quavivia.chat.service.SyncService
import dev.quavivia.chat.ui.messenger.RootViewModel
import dev.quavivia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server: StandInServer = TestEnv.start()
    private val container get() = TestEnv.app.container

    @After fun tearDown() = server.stop()

    private fun signIn() = runBlocking {
        container.repository.register("amira", "Amira")
        container.repository.markRecoverySaved()
    }

    @Test fun themeSettingTakesEffectAndSignOutWipes() {
        signIn()
        runBlocking { container.database.chatMessages() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.showsText("إعدادات", substring = false)
        compose.onNodeWithText("إعدادات").performClick()
        compose.showsText("داكن", substring = false)
        compose.onNodeWithText("داكن").performClick()
        TestEnv.waitFor {
            var mode = ""
            // Reads RootViewModel state from the activity on its thread, polling until themeMode
            // is dark.
            scenario.onActivity { mode = ViewModelProvider(it, RootViewModel.factory)[RootViewModel::class.java].state.value.themeMode }
            mode == "dark"
        }
        compose.onNodeWithText("تسجيل الخروج").performScrollTo().performClick()
        // Sign-out returns to the start screen. The session is no longer signed in, but themeMode
        // keeps dark.
        compose.showsText("ابدأ", substring = false)
        val session = runBlocking { container.session.current() }
        assertFalse(session.signedIn)
        assertEquals("dark", session.themeMode)
    }

    @Test fun syncPassNotifiesUnreadUnmutedConversations() = runBlocking {
        signIn()
        val badr = TestEnv.Device(server).also { it.repo.register("badr", "Badr") }
        val chat = (badr.repo.openConversation("amira") as AppResult.Ok).value.id
        badr.repo.send(chat, "هل أنت هنا؟")
        // Turning off text in notifications is what the content-text check below relies on.
        container.session.setNotifyText(false)
        val manager = TestEnv.app.getSystemService(NotificationManager::class.java)
        val service = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1).get()
        // Waits for two posted notifications; the last one must carry badr's display name as its
        // title.
        TestEnv.waitFor { shadowOf(manager).allNotifications.size == 2 }
        val notice = shadowOf(manager).allNotifications.last()
        assertEquals("Badr", shadowOf(notice).contentTitle)
        assertFalse(shadowOf(notice).contentText.contains("هل أنت"))
        // After markRead and a second sync pass, one notification is left.
        container.repository.markRead(chat)
        // The first service is destroyed before a fresh one runs a second pass.
        service.onDestroy()
        Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        TestEnv.waitFor { shadowOf(manager).allNotifications.size == 1 }
    }

    @Test fun bootStartsServiceOnlyWhenSignedIn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(TestEnv.app, BootReceiver::class.java)
        TestEnv.app.sendBroadcast(boot)
        // Idling the main looper and sleeping briefly give the receiver time to act. While signed
        // out, no service starts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertNull(shadowOf(TestEnv.app).nextStartedService)
        signIn()
        TestEnv.app.sendBroadcast(boot)
        // After signIn, the same broadcast starts a service whose class name ends in SyncService.
        TestEnv.waitFor { shadowOf(TestEnv.app).peekNextStartedService() != null }
        assertTrue(shadowOf(TestEnv.app).nextStartedService.component!!.className.endsWith("SyncService"))
    }
}
