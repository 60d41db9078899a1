/*
 * Time labels for the conversation list: a clock time for today, a relative Arabic label before.
 */
package dev.quavivia.chat.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Time {
    fun isSameDay(a: Long, b: Long): Boolean {
        val x = Calendar.getInstance().apply { timeInMillis = a }
        val y = Calendar.getInstance().apply { timeInMillis = b }
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
    }

    fun clock(millis: Long): String = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(millis))

    fun relative(millis: Long, now: Long = System.currentTimeMillis()): String {
        val days = ((now - millis) / 86_400_000L).coerceAtLeast(1)
        return when {
            days == 1L -> "أمس"
            days < 7 -> "منذ $days أيام"
            else -> SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(Date(millis))
        }
    }
}
