/*
 * Shows a full-screen spinner while the root view model is loading, then hosts the app's
 * navigation graph. QuaviviaRoot passes only the signed-in flag down to QuaviviaNav. QuaviviaNav uses
 * that flag to choose the first screen and, when it changes later, moves between welcome and the
 * conversation list. Conversations opens the chat, profile and settings screens, and each of those
 * returns with a back-stack pop.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.quavivia.chat.ui.theme.QuaviviaAccent

/**
 * Root host. A [RootViewModel] decides whether to show the welcome screen
 * or the conversation list.
 */
@Composable
fun QuaviviaRoot(model: RootViewModel = viewModel(factory = RootViewModel.factory)) {
    val state by model.state.collectAsStateWithLifecycle()

    // The nav host is composed only after loading ends, so its start destination is picked from a
    // settled signed-in value.
    if (state.loading) {
        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = QuaviviaAccent) }
    } else {
        QuaviviaNav(signedIn = state.signedIn)
    }
}

@Composable
fun QuaviviaNav(signedIn: Boolean) {
    val nav = rememberNavController()

    // Follow the signed-in state, wherever the visitor happens to be: the start
    // destination is fixed once the host is composed, so later changes navigate.
    LaunchedEffect(signedIn) {
        // A null current destination counts as not being on welcome.
        val onWelcome = nav.currentDestination?.route == "welcome"
        if (signedIn && onWelcome) {
            nav.navigate("conversations") {
                // Welcome is popped inclusively, so Back from conversations cannot return to it.
                popUpTo("welcome") { inclusive = true }
            }
        } else if (!signedIn && !onWelcome) {
            nav.navigate("welcome") { popUpTo(0) { inclusive = true } }
        }
    }

    NavHost(
        navController = nav,
        startDestination = if (signedIn) "conversations" else "welcome",
    ) {
        composable("welcome") {
            // The effect above may have left welcome already; single-top keeps one list then.
            WelcomeScreen(onSignedIn = {
                nav.navigate("conversations") { popUpTo("welcome") { inclusive = true }; launchSingleTop = true }
            })
        }

        composable("conversations") {
            // Routes.chat receives the conversation id, peer display name and peer id, which fill
            // the three placeholders of the chat route below.
            ConversationsScreen(
                onOpenChat = { c ->
                    nav.navigate(Routes.chat(c.id, c.peer.displayName, c.peer.id))
                },
                onOpenProfile = { nav.navigate("profile") },
                onOpenSettings = { nav.navigate("settings") },
            )
        }

        composable(
            route = "chat/{cid}/{name}/{peerId}",
            arguments = listOf(
                navArgument("cid") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("peerId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            val cid = entry.arguments?.getString("cid").orEmpty()
            // Missing arguments become empty strings instead of nulls before reaching ChatScreen.
            val name = entry.arguments?.getString("name").orEmpty()
            val peerId = entry.arguments?.getString("peerId").orEmpty()
            // onBack pops the stack, returning to whichever screen pushed the chat.
            ChatScreen(displayName = name, conversationId = cid, peerId = peerId, onBack = { nav.popBackStack() })
        }

        // Profile and settings are pushed on top of conversations, so popping returns there.
        composable("profile") { ProfileScreen(onBack = { nav.popBackStack() }) }

        composable("settings") { SettingsScreen(onBack = { nav.popBackStack() }) }
    }
}
