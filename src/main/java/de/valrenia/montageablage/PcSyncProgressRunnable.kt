/*
 * Captures the activity, dialog, dry-run flag, sync result, count and flag so the progress step
 * can be posted as a Runnable. run forwards every captured value unchanged to
 * MainActivity.runPcSyncWithProgressLambda705.
 */
package de.valrenia.montageablage

import androidx.appcompat.app.AlertDialog

/** Runs the PC sync progress callback on the activity. */
class PcSyncProgressRunnable(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val dryRun: Boolean,
    private val result: PcAblageSync.Result,
    private val count: Int,
    private val flag: Boolean,
) : Runnable {
    override fun run() { MainActivity.runPcSyncWithProgressLambda705(this.activity, this.dialog, this.dryRun, this.result, this.count, this.flag) }
}
