/*
 * Drives the home-screen widget, which shows the active photo target and offers a camera button.
 * updateWidget builds the whole RemoteViews for one instance: tapping the widget opens the app,
 * and the camera button starts CaptureActivity for the stored folder, or opens the app when no
 * folder is set. onUpdate and refreshAll both run it for every id, and refreshAll lets other code
 * push a changed target to all placed widgets.
 */
package de.valrenia.montageablage

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Widget auf dem Startbildschirm: Ziel-Ordner + direkt zur Kamera.
 */
class CameraWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The system may pass several instances, and each one gets identical content.
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        fun updateWidget(
            context: Context,
            manager: AppWidgetManager,
            widgetId: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_camera)
            // A blank name shows the no-target text, and the same label is handed to capture.
            val label = FolderPrefs.getActivePhotoName(context).ifBlank {
                context.getString(R.string.widget_no_target)
            }
            views.setTextViewText(R.id.txtWidgetTarget, label)

            // Request codes 0 and 1 keep the app and capture PendingIntents separate. NEW_TASK is
            // needed because a widget tap starts outside any activity.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widgetRoot, openApp)

            val folderUri = FolderPrefs.getActivePhotoUri(context)
            // Without a target uri, the camera button falls back to opening the app.
            if (folderUri != null) {
                val capturePi = PendingIntent.getActivity(
                    context,
                    1,
                    CaptureActivity.intent(
                        context,
                        folderUri,
                        label
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.btnWidgetCamera, capturePi)
            } else {
                views.setOnClickPendingIntent(R.id.btnWidgetCamera, openApp)
            }

            // updateAppWidget replaces the instance's full view set, so every click target must be
            // set above.
            manager.updateAppWidget(widgetId, views)
        }

        fun refreshAll(context: Context) {
            // When no widget is placed, the id array is empty and nothing happens.
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, CameraWidgetProvider::class.java)
            )
            for (id in ids) {
                updateWidget(context, mgr, id)
            }
        }
    }
}
