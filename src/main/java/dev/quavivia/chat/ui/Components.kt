/*
 * Shared Compose building blocks for the chat screens: a gradient letter avatar, an error banner
 * that maps each AppError to a fixed Arabic message with an optional retry action, a centered
 * empty-state panel, a section label and a horizontal spacer. Each composable is stateless, so
 * callers pass all data and callbacks. Where a Modifier parameter exists, the caller's modifier is
 * chained first and the component's own sizing and styling follow it.
 */
package dev.quavivia.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.ui.theme.QuaviviaAccent
import dev.quavivia.chat.ui.theme.AvatarRose
import dev.quavivia.chat.ui.theme.AvatarWarm

@Composable
fun Avatar(name: String, size: Int = 46, modifier: Modifier = Modifier) {
    // Takes the first character of the trimmed name, and a null or blank result falls back to a
    // fixed glyph. For example, "  Sam" gives "S", while "   " trims to empty, so firstOrNull
    // yields null, orEmpty yields "" and ifBlank substitutes the fallback.
    val letter = name.trim().firstOrNull()?.toString().orEmpty().ifBlank { "؟" }
    // Clip comes before background so the gradient is painted only inside the circle; the Int size
    // is read as dp, 46 by default.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(AvatarWarm, AvatarRose))),
        contentAlignment = Alignment.Center,
    ) {
        Text(letter, color = Color(0xFF2A1418), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun ErrorBanner(error: AppError, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // This when is used as a value and has no else branch, so every AppError case needs its own
    // message here, and adding a new case fails to compile until a branch is written for it.
    val message = when (error) {
        AppError.Offline -> "لا يوجد اتصال بالإنترنت. حاول مرة أخرى."
        AppError.Unauthorized -> "انتهت الجلسة. سجّل الدخول من جديد."
        AppError.NotFound -> "المحادثة غير موجودة."
        AppError.SlowDown -> "تمهّل قليلًا، ثم أعد المحاولة."
        AppError.RateLimited -> "أرسلت رسائل كثيرة. انتظر قليلًا."
        AppError.Server -> "الخادم غير متاح الآن."
        AppError.StorageUnavailable -> "تعذّر تشفير الرسالة، فلن تُحفظ ولن تُرسل."
        AppError.Unknown -> "حدثت مشكلة. حاول مرة أخرى."
        AppError.UsernameTaken -> "اسم المستخدم محجوز. جرّب اسمًا غيره."
        AppError.Blocked -> "لا يمكن إرسال الرسالة. أحد الطرفين حظر الآخر."
        AppError.TooLong -> "الرسالة أطول من المسموح."
        AppError.EmptyMessage -> "لا يمكن إرسال رسالة فارغة."
        AppError.Self -> "لا يمكنك مراسلة نفسك."
        AppError.WeakSecret -> "تعذّر تجهيز الجهاز. أعد تشغيل التطبيق."
        AppError.Rejected -> "الطلب غير مكتمل. راجع البيانات."
        AppError.AttachmentStorageFull -> "مساحة المرفقات على الخادم ممتلئة الآن. جرّب لاحقًا أو أرسل ملفًا أصغر."
        AppError.AttachmentTooLarge -> "الملف أكبر من الحد المسموح (٢٥ ميجابايت)."
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the message take all width left over in the row, which keeps the retry
        // label pushed to the far end and lets long messages wrap instead of squeezing it.
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The retry label is only shown when a callback is given, so the banner can also serve as
        // a plain notice.
        if (onRetry != null) {
            // Clip precedes background and clickable so both the fill and the touch area are
            // rounded; clickable precedes padding so taps on the padded area count too.
            Text(
                "إعادة",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.14f))
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/** Empty state with a centered glyph, a title and a subtitle. */
@Composable
fun EmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The column only fills width, so Arrangement.Center centers vertically only when the caller's
    // modifier gives it a height.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(QuaviviaAccent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("💬", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // The subtitle is capped at three lines and ends with an ellipsis beyond that, so long
        // text cannot push the panel's height.
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Passes the caller's modifier straight through, with fixed muted color and label typography.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = modifier,
    )
}

/**
 * Turns an Int into a dp-wide gap, for horizontal spacing inside rows.
 */
@Composable
fun HSpacer(width: Int) = Spacer(Modifier.width(width.dp))
