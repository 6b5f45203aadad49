/*
 * Builds and posts the app's notifications on seven fixed channels, and each notification opens
 * MainActivity with extras that describe a destination screen and optional advert content.
 * createChannels has to run before show, because the builder only names a channel id, and on
 * Android 8.0+ a notification on a channel that doesn't exist is not displayed. show picks an icon
 * and group key from the channel and may download an image synchronously. It then builds a tap
 * intent and an optional action-button intent, posts the notification, and posts or refreshes one
 * summary notification for that group. An unknown channel id falls back to a stock icon and the
 * activity group.
 */
package com.beldavia.fliport.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.beldavia.fliport.MainActivity
import kotlin.random.Random

object NotificationHelper {

    /**
     * Callers pass these ids to show, which hands them to the builder unchanged; each must match a
     * channel registered in createChannels.
     */
    const val CHANNEL_TASKS     = "fliport_tasks"
    const val CHANNEL_FILES     = "fliport_files"
    const val CHANNEL_ACTIVITY  = "fliport_activity_v2"
    const val CHANNEL_APPROVALS = "fliport_approvals_v2"
    const val CHANNEL_QUOTES    = "fliport_quotes_v2"
    const val CHANNEL_MESSAGES  = "fliport_messages_v2"
    const val CHANNEL_ADVERTS   = "fliport_adverts_v2"

    // Group keys — notifications in the same channel are grouped together
    private const val GROUP_TASKS     = "group_tasks"
    private const val GROUP_FILES     = "group_files"
    private const val GROUP_QUOTES    = "group_quotes"
    private const val GROUP_MESSAGES  = "group_messages"
    private const val GROUP_ADVERTS   = "group_adverts"
    private const val GROUP_APPROVALS = "group_approvals"
    private const val GROUP_ACTIVITY  = "group_activity"

    /**
     * Registers all seven channels at default importance. Re-registering an existing id updates
     * only its name and description and keeps any importance the user changed, so calling this on
     * every start does no harm.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        listOf(
            NotificationChannel(CHANNEL_TASKS,     "Tasks",          NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Task updates and new assignments" },
            NotificationChannel(CHANNEL_APPROVALS, "Approvals",      NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Tasks that need your review or approval" },
            NotificationChannel(CHANNEL_FILES,     "Files",          NotificationManager.IMPORTANCE_DEFAULT).apply { description = "File uploads and approval requests" },
            NotificationChannel(CHANNEL_QUOTES,    "Quotes",         NotificationManager.IMPORTANCE_DEFAULT).apply { description = "New quotes and invoice activity" },
            NotificationChannel(CHANNEL_ACTIVITY,  "Activity",       NotificationManager.IMPORTANCE_DEFAULT).apply { description = "General activity log" },
            NotificationChannel(CHANNEL_MESSAGES,  "Messages",       NotificationManager.IMPORTANCE_DEFAULT).apply { description = "New chat messages" },
            NotificationChannel(CHANNEL_ADVERTS,   "Promotions",     NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Studio promotions and announcements" }
        ).forEach { nm.createNotificationChannel(it) }
    }

    /**
     * The default id is random in [1, Int.MAX_VALUE), so each call adds a new notification;
     * passing the same id again replaces the earlier one. The largest default id is Int.MAX_VALUE
     * - 1, so the id + 1 used below stays in range.
     */
    fun show(
        context: Context,
        channelId: String,
        title: String,
        body: String,
        screen: String = "",
        targetId: String = "",
        imageUrl: String = "",
        btnLabel: String = "",
        btnAction: String = "",
        advertId: String = "",
        id: Int = Random.nextInt(1, Int.MAX_VALUE)
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Extras are added only when non-empty, so MainActivity sees an absent key rather than an
        // empty string. Title and body go into the advert keys on every channel.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (screen.isNotEmpty())   putExtra("notif_screen",          screen)
            if (targetId.isNotEmpty()) putExtra("notif_target_id",        targetId)
            if (title.isNotEmpty())    putExtra("notif_advert_title",     title)
            if (body.isNotEmpty())     putExtra("notif_advert_body",      body)
            if (imageUrl.isNotEmpty()) putExtra("notif_advert_image",     imageUrl)
            if (advertId.isNotEmpty()) putExtra("notif_advert_id",        advertId)
            if (btnLabel.isNotEmpty()) putExtra("notif_advert_btn_label",  btnLabel)
            if (btnAction.isNotEmpty()) putExtra("notif_advert_btn_action", btnAction)
        }
        // Intent equality ignores extras, so the request code keeps each notification's
        // PendingIntent separate. FLAG_UPDATE_CURRENT replaces the extras if the same id is
        // reused.
        val tapIntent = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Looks up app drawables by name at runtime and uses a platform icon when a drawable is
        // missing; tasks and approvals share one icon.
        val smallIcon = when (channelId) {
            CHANNEL_TASKS     -> context.safeIcon("ic_notif_task",    android.R.drawable.ic_menu_agenda)
            CHANNEL_APPROVALS -> context.safeIcon("ic_notif_task",    android.R.drawable.ic_menu_agenda)
            CHANNEL_FILES     -> context.safeIcon("ic_notif_file",    android.R.drawable.ic_menu_save)
            CHANNEL_QUOTES    -> context.safeIcon("ic_notif_quote",   android.R.drawable.ic_dialog_info)
            CHANNEL_MESSAGES  -> context.safeIcon("ic_notif_message", android.R.drawable.ic_dialog_email)
            CHANNEL_ADVERTS   -> context.safeIcon("ic_notif_advert",  android.R.drawable.ic_dialog_info)
            else              -> android.R.drawable.ic_dialog_info
        }

        val groupKey = when (channelId) {
            CHANNEL_TASKS     -> GROUP_TASKS
            CHANNEL_APPROVALS -> GROUP_APPROVALS
            CHANNEL_FILES     -> GROUP_FILES
            CHANNEL_QUOTES    -> GROUP_QUOTES
            CHANNEL_MESSAGES  -> GROUP_MESSAGES
            CHANNEL_ADVERTS   -> GROUP_ADVERTS
            else              -> GROUP_ACTIVITY
        }

        // Priority only matters below Android 8.0; from 8.0 on, the channel's importance decides.
        val priority = NotificationCompat.PRIORITY_DEFAULT

        // Download the optional image synchronously on the calling thread;
        // any failure falls back to a notification without an image.
        val imageBitmap: android.graphics.Bitmap? = if (imageUrl.isBlank()) null else {
            var connection: java.net.HttpURLConnection? = null
            try {
                // The caller's thread can be blocked for about 13 seconds (5 s connect plus 8 s
                // read) before the image step gives up.
                connection = java.net.URL(imageUrl).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.connect()
                // decodeStream returns null for data it can't decode, which leads to the text-only
                // style below.
                android.graphics.BitmapFactory.decodeStream(connection.inputStream)
            } catch (e: Throwable) {
                // Catching Throwable turns every failure here, including a malformed URL or
                // running out of memory, into "no image".
                null
            } finally {
                // Runs after decoding has finished, so the stream is fully read before the
                // connection closes.
                connection?.disconnect()
            }
        }

        // When collapsed, the image appears as the large icon; passing null to bigLargeIcon hides
        // it when expanded, so the picture isn't shown twice.
        val notifStyle = if (imageBitmap != null) {
            NotificationCompat.BigPictureStyle()
                .bigPicture(imageBitmap)
                .bigLargeIcon(null as android.graphics.Bitmap?)
                .setBigContentTitle(title)
                .setSummaryText(body)
        } else {
            // Without an image, BigTextStyle lets a long body expand past one line.
            NotificationCompat.BigTextStyle().bigText(body)
        }

        // Action button — built if btnLabel is non-blank
        var actionPendingIntent: PendingIntent? = null
        if (btnLabel.isNotBlank()) {
            // The button's destination is btnAction, then screen, then "home". For example,
            // btnAction "" and screen "quotes" give "quotes", and both blank give "home".
            val destScreen = btnAction.ifBlank { screen.ifBlank { "home" } }
            val actionIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("notif_screen", destScreen)
                if (title.isNotEmpty()) putExtra("notif_advert_title", title)
                if (body.isNotEmpty())  putExtra("notif_advert_body", body)
                if (imageUrl.isNotEmpty()) putExtra("notif_advert_image", imageUrl)
                if (advertId.isNotEmpty()) putExtra("notif_advert_id", advertId)
                if (btnLabel.isNotEmpty()) putExtra("notif_advert_btn_label", btnLabel)
                // destScreen is never empty, so the button intent always carries the button-action
                // extra, even when the caller passed no btnAction.
                if (destScreen.isNotEmpty()) putExtra("notif_advert_btn_action", destScreen)
            }
            // id + 1 gives the button its own PendingIntent, separate from the tap intent that
            // uses id.
            actionPendingIntent = PendingIntent.getActivity(context, id + 1, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(notifStyle)
            .apply { if (imageBitmap != null) setLargeIcon(imageBitmap) }
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .setPriority(priority)
            .setGroup(groupKey)

        // Attach action button if present
        actionPendingIntent?.let { pi ->
            builder.addAction(android.R.drawable.ic_menu_send, btnLabel, pi)
        }

        // Posts the notification before its summary, so the group already has a child when the
        // summary appears.
        nm.notify(id, builder.build())

        // Post/update a summary notification for the group
        showGroupSummary(context, nm, channelId, groupKey, tapIntent, smallIcon, priority)
    }

    private fun showGroupSummary(
        context: Context,
        nm: NotificationManager,
        channelId: String,
        groupKey: String,
        tapIntent: PendingIntent,
        smallIcon: Int,
        priority: Int
    ) {
        // hashCode gives one stable id per group key, so each call updates a single summary per
        // group rather than adding another one. The summary reuses the latest child's tapIntent,
        // so tapping it opens that notification's destination.
        val summaryId = groupKey.hashCode()
        val summary = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle("Fliport")
            .setStyle(NotificationCompat.InboxStyle().setSummaryText("Fliport"))
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .setPriority(priority)
            .setGroup(groupKey)
            .setGroupSummary(true)
            .build()
        nm.notify(summaryId, summary)
    }

    private fun Context.safeIcon(name: String, fallback: Int): Int {
        // getIdentifier returns 0 when no drawable has this name, which selects the fallback.
        val id = resources.getIdentifier(name, "drawable", packageName)
        return if (id != 0) id else fallback
    }
}
