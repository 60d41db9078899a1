/*
 * Renders the chat list screen: a header with a settings link, a search field, the conversation
 * rows and a trailing button that reveals a username lookup panel. ConversationsScreen is the
 * stateful entry that collects ConversationsViewModel state and forwards its callbacks, while
 * ConversationsContent and everything below it only read a ConversationsUiState and report events
 * upward. The single state.query string feeds both the list filter and the lookup panel's field,
 * so typing in either one changes both. The lookup panel's visibility is kept locally, not in the
 * view model.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.quavivia.chat.core.Time
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer
import dev.quavivia.chat.ui.Avatar
import dev.quavivia.chat.ui.EmptyState
import dev.quavivia.chat.ui.ErrorBanner
import dev.quavivia.chat.ui.theme.QuaviviaAccent
import dev.quavivia.chat.ui.theme.QuaviviaOnline

/**
 * Conversations list screen: chat rows, a "محادثة جديدة" button that opens
 * the username search overlay, and a settings link.
 */
@Composable
fun ConversationsScreen(
    onOpenChat: (ConversationSummary) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: ConversationsViewModel = viewModel(factory = ConversationsViewModel.Factory),
) {
    // Collection is lifecycle-aware, so no new state arrives while the screen is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // start() runs on every ON_START and stop() on every ON_STOP or when the effect leaves
    // composition, so the two calls always alternate; keying on viewModel restarts the pair if a
    // different instance is supplied.
    LifecycleStartEffect(viewModel) { viewModel.start(); onStopOrDispose { viewModel.stop() } }

    // onStartChat is adapted to the (Peer) shape the content expects by handing startChat both the
    // peer and the onOpenChat navigation callback.
    ConversationsContent(
        state = state,
        onOpenChat = onOpenChat,
        onOpenProfile = onOpenProfile,
        onOpenSettings = onOpenSettings,
        onQueryChange = viewModel::onQueryChange,
        onSearch = viewModel::search,
        onStartChat = { peer -> viewModel.startChat(peer, onOpenChat) },
    )
}

/**
 * Stateless apart from the overlay flag, so it can be driven from previews or tests with a
 * hand-built ConversationsUiState.
 */
@Composable
@Suppress("LongMethod")
fun ConversationsContent(
    state: ConversationsUiState,
    onOpenChat: (ConversationSummary) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartChat: (Peer) -> Unit,
) {
    // Plain remember rather than rememberSaveable, so the panel closes whenever the activity is
    // recreated.
    var showNewChat by remember { mutableStateOf(false) }
    // Recomputed only when the conversation list or the query changes. The query is trimmed and
    // matched case-insensitively against display name, username and last message; for example "
    // ali " becomes "ali" and keeps a row whose display name is "Alice". A blank or all-space
    // query returns the original list unchanged.
    val filtered = remember(state.conversations, state.query) {
        val q = state.query.trim().removePrefix("@")
        if (q.isBlank()) {
            state.conversations
        } else {
            state.conversations.filter {
                it.peer.displayName.contains(q, true) || it.peer.username.contains(q, true) ||
                    it.lastMessage.contains(q, true)
            }
        }
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { insets ->
        Column(modifier = Modifier.fillMaxSize().padding(insets)) {
            // Header row: title and settings link.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title and link sit in a Row, so in a right-to-left layout the title lands at the
                // right edge and the link at the left.
                Text(
                    "المحادثات",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The weighted spacer takes all free width, pushing the settings link to the far
                // end of the header.
                Spacer(Modifier.weight(1f))
                Action("إعدادات", onOpenSettings)
                Action("الملف الشخصي", onOpenProfile)
            }

            // No onDone is passed, so the keyboard's search action does nothing here and the
            // inline search button stays hidden.
            SearchPill(
                query = state.query,
                onQueryChange = onQueryChange,
                placeholder = "ابحث في المحادثات",
            )

            // The banner sits above whichever branch follows, so an error can appear together with
            // the spinner, the empty state or the list.
            state.error?.let {
                ErrorBanner(it, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
            }

            // The list's last item is the new-chat button, so it scrolls with the rows.
            when {
                // The spinner replaces the list only when nothing is cached yet; a reload with
                // existing rows keeps them on screen.
                state.loading && state.conversations.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = QuaviviaAccent) }

                // Reached either with no conversations at all or when the filter removes every
                // row; the title and body pick their wording from whether a query is present.
                filtered.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(
                        title = if (state.query.isBlank()) "لا توجد محادثات بعد" else "لا نتيجة في محادثاتك",
                        subtitle = if (state.query.isBlank()) {
                            "اضغط «محادثة جديدة» واكتب اسم المستخدم الذي تعرفه."
                        } else {
                            "جرّب اسمًا آخر، أو ابدأ محادثة جديدة."
                        },
                    )
                    // The empty state names the new-chat button, so it is offered here too.
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) {
                        NewChatButton(onClick = { showNewChat = !showNewChat })
                    }
                }

                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys keep each row's composition tied to its conversation id when the list
                    // reorders; LazyColumn throws if two items share a key, so ids must be unique.
                    items(filtered, key = { it.id }) { summary ->
                        ConversationRow(summary, onClick = { onOpenChat(summary) })
                    }
                    // Appended after the rows, so the button scrolls with them; the empty state
                    // shows its own.
                    item {
                        // The button toggles rather than only sets the flag, so a second press
                        // closes the panel.
                        Box(
                            Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) { NewChatButton(onClick = { showNewChat = !showNewChat }) }
                    }
                }
            }
        }
    }

    // The panel is emitted after the Scaffold in the same scope, so where it lands relative to the
    // list depends on the caller's layout; onDismiss simply clears the flag.
    if (showNewChat) {
        NewChatContent(
            state = state,
            onQueryChange = onQueryChange,
            onSearch = onSearch,
            onStartChat = onStartChat,
            onDismiss = { showNewChat = false },
        )
    }
}

/**
 * Shared by the list filter and the username panel; onDone, when given, drives both the keyboard
 * search action and a trailing text button.
 */
@Composable
@Suppress("LongMethod")
private fun SearchPill(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    // Modifier order matters: the first padding is an outer margin, then the 48dp height, clip and
    // surface colour, and the 18dp padding insets the content. The 27dp corner exceeds half the
    // 48dp height, so the ends are fully rounded.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(27.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drawn by hand on a Canvas rather than loaded from an icon resource.
        MagnifierIcon(MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        // The placeholder and the text field are stacked in one Box, so the placeholder shows
        // through beneath the empty field.
        Box(Modifier.weight(1f)) {
            // Uses isBlank, so a query of only spaces still shows the placeholder behind the typed
            // spaces.
            if (query.isBlank()) {
                Text(
                    placeholder,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Right,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Right-aligned to match the right-to-left labels; the cursor uses the accent colour.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Right,
                ),
                cursorBrush = SolidColor(QuaviviaAccent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onDone?.invoke() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The trailing button needs both a handler and some non-blank text.
        if (onDone != null && query.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(
                "بحث",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = QuaviviaAccent,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDone)
                    .padding(4.dp),
            )
        }
    }
}

@Composable
private fun MagnifierIcon(tint: Color) {
    // The 18dp outer box gives the 12dp glyph the same footprint as a standard small icon.
    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        // The circular clip on the 12dp box also trims the handle: its end point at the box corner
        // lies beyond the 6dp clip radius.
        Box(Modifier.size(12.dp).clip(CircleShape)) {
            Canvas(Modifier.fillMaxSize()) {
                // For a 12dp box the ring radius is 6 − 1.8 = 4.2dp; the stroke is centred on that
                // radius, so its outer edge sits at 5.1dp, inside the 6dp edge.
                val stroke = 1.8f.dp.toPx()
                drawCircle(
                    tint,
                    radius = size.minDimension / 2f - stroke,
                    style = Stroke(width = stroke),
                )
                // The handle runs from 72% of each side (8.64dp on a 12dp box) towards the
                // bottom-right corner.
                drawLine(
                    tint,
                    start = Offset(size.width * 0.72f, size.height * 0.72f),
                    end = Offset(size.width, size.height),
                    strokeWidth = stroke,
                )
            }
        }
    }
}

@Composable
private fun NewChatButton(onClick: () -> Unit) {
    // clip precedes background and clickable so both the fill and the ripple follow the 24dp
    // rounded shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(QuaviviaAccent)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Label and plus sign are separate Text nodes so the sign can use a larger size.
        Text("محادثة جديدة", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onPrimary)
        Spacer(Modifier.width(8.dp))
        Text("+", fontSize = 18.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onPrimary)
    }
}

/** One chat row — avatar + online dot, name, last message, time + unread badge. */
@Composable
internal fun ConversationRow(summary: ConversationSummary, onClick: () -> Unit) {
    // The whole row is clickable, with the padding inside the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // Avatar receives only the display name and a size in dp as a plain number.
            Avatar(summary.peer.displayName, size = 44)
            // The dot is 12dp with a 2dp ring in the screen background colour around an 8dp
            // online-colour centre, so it looks cut out of the avatar. BottomStart puts it at the
            // bottom right in a right-to-left layout.
            if (summary.peer.online) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.background)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(QuaviviaOnline),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // The weighted column takes the width left after the avatar and the time column, so long
        // names and messages are ellipsized rather than pushing the time off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                summary.peer.displayName,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // A blank last message shows a fixed prompt instead of an empty line.
            Text(
                summary.lastMessage.ifBlank { "ابدأ المحادثة" },
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(horizontalAlignment = Alignment.End) {
            // now is read once per composition, so the time label only changes when the row
            // recomposes.
            val now = System.currentTimeMillis()
            // Same-day messages show Time.clock and older ones show Time.relative, both computed
            // from lastAt.
            Text(
                text = if (Time.isSameDay(summary.lastAt, now)) Time.clock(summary.lastAt) else Time.relative(summary.lastAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The badge appears only for positive counts, in a fixed 20dp circle.
            if (summary.unread > 0) {
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier.size(20.dp).clip(CircleShape).background(QuaviviaAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${summary.unread}",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
    }
}

/**
 * Username-only "New chat" overlay that covers the conversation list.
 */
@Composable
fun NewChatContent(
    state: ConversationsUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartChat: (Peer) -> Unit,
    onDismiss: () -> Unit,
    @Suppress("UNUSED_PARAMETER") scrim: Boolean = true,
) {
    // The column fills the available space with the background colour and aligns its children to
    // the end edge.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .clickable(enabled = false, onClick = {})
            .padding(horizontal = 22.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Spacer(Modifier.height(14.dp))
        // The heading stays in a full-width Row so it keeps the Row's own start alignment; the
        // close link at its far end calls onDismiss.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "محادثة جديدة",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.weight(1f))
            Action("إغلاق", onDismiss)
        }

        Spacer(Modifier.height(18.dp))
        // Binds the same state.query as the list filter, so a username typed here also narrows the
        // list underneath.
        SearchPill(
            query = state.query,
            onQueryChange = onQueryChange,
            placeholder = "@اسم_المستخدم",
            onDone = onSearch,
        )
        Spacer(Modifier.height(20.dp))
        // Branch order sets priority: an in-flight search hides any earlier result or miss, and
        // when none of the three flags applies nothing is drawn between the field and the
        // footnote.
        when {
            state.searching -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = QuaviviaAccent,
            )

            state.searchResult != null -> {
                // The branch condition above makes this non-null; capturing peer means the start
                // button acts on the peer shown in this composition.
                val peer = state.searchResult
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(peer.displayName, size = 56)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            peer.displayName,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                        Text(
                            "@${peer.username}",
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The only action in the panel; it reports the found peer through onStartChat.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(QuaviviaAccent)
                            .clickable { onStartChat(peer) }
                            .padding(horizontal = 26.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "ابدأ محادثة",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
            }

            // Shown only when no search is running and no result is held.
            state.searchMissed -> Text(
                "لا يوجد مستخدم بهذا الاسم.",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(18.dp))
        // This explanatory note appears under every branch, including the empty one.
        Text(
            "لا يظهر هنا إلا من تعرفه باسم المستخدم. لا يمكن البحث برقم الهاتف أو البريد.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
