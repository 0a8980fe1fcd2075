/*
 * Binds three ListViews to rows built from in-memory lists: gallery explorer entries, home or
 * calendar jobs, and archive search hits. Each adapter reuses a recycled view when one is given,
 * so every getView resets every field it touches. The job adapter merges stored extra data, job
 * flags and a per-URI cloud sync count into a text line and a badge. The cloud maps must be
 * filled, keyed by the job URI string, before the list is redrawn for their counts to appear.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

// This file is an excerpt of MainActivity. It holds the home job list with the home and calendar cloud
// status maps, small data classes, and the list adapters for the gallery explorer, the home jobs and the
// archive search hits.
// Members of the class used here but declared elsewhere:
//   private fun showHomeJobMenu(job: JobItem)
//   fun isImage(row: ExplorerRow): Boolean
class MainActivity : AppCompatActivity() {
    private companion object

    /**
     * A null uri always shows an icon instead of a thumbnail, and isActive wins over the other
     * flags when choosing that icon.
     */
    data class ExplorerRow(
        val title: String,
        val subtitle: String,
        val uri: Uri?,
        val isDirectory: Boolean,
        val mime: String?,
        val isRecentShortcut: Boolean = false,
        val isActive: Boolean = false
    )

    data class ApptFilterOption(val id: Int, val label: String)

    private data class DueInfo(val days: Int?, val label: String, val color: Int)

    /**
     * Compared by identity in HomeJobAdapter to choose which cloud status map to read.
     */
    private val homeJobs = mutableListOf<JobItem>()

    /**
     * Keyed by Uri.toString() of a job folder; a missing key or a total of zero shows no cloud
     * text or cloud badge.
     */
    private val homeCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()
    private val calendarCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()

    private inner class ExplorerAdapter(private val data: List<ExplorerRow>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): ExplorerRow = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Views are recycled, so each branch below must set visibility, text and image
            // explicitly, or a reused cell keeps another row's state.
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_gallery_cell, parent, false)
            val row = data[position]
            val img = v.findViewById<ImageView>(R.id.imgGalleryThumb)
            val icon = v.findViewById<TextView>(R.id.txtGalleryIcon)
            v.findViewById<TextView>(R.id.txtGalleryName).text = row.title
            v.findViewById<TextView>(R.id.txtGalleryMeta).text = row.subtitle

            // Thumbnails are loaded only for real image files; directories and recent shortcuts
            // fall through to the emoji icon even if their uri points to an image.
            if (!row.isDirectory && !row.isRecentShortcut && row.uri != null && isImage(row)) {
                icon.visibility = View.GONE
                img.visibility = View.VISIBLE
                ThumbLoader.load(this@MainActivity, img, row.uri)
            } else {
                // The drawable and the tag are both cleared before hiding the view, so a reused
                // cell keeps no image state from the row it showed before.
                img.setImageDrawable(null)
                img.tag = null
                img.visibility = View.GONE
                icon.visibility = View.VISIBLE
                icon.text = when {
                    row.isActive -> "📷"
                    row.isRecentShortcut -> "🕒"
                    row.isDirectory -> "📁"
                    else -> "📄"
                }
            }
            // Inactive rows set 0 rather than leaving the colour alone, which removes a highlight
            // left by a recycled active row.
            v.setBackgroundColor(if (row.isActive) 0x332563EB else 0)
            return v
        }
    }

    private inner class HomeJobAdapter(private val data: List<JobItem>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): JobItem = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_home_job, parent, false)
            val job = data[position]
            v.findViewById<TextView>(R.id.txtJobTitle).text = job.title

            // Extra data found for the job feeds the project and connection-area lines; empty
            // results fall back to the unknown labels.
            val zd = TodayZusatzdatenStore.findForJob(this@MainActivity, job)
            val project = JobDisplayHelper.projectName(job, zd)
            val anschluss = JobDisplayHelper.anschlussgebiet(job, zd)

            val projectView = v.findViewById<TextView>(R.id.txtJobProject)
            projectView.text = if (project.isNotEmpty()) {
                JobDisplayHelper.labeledLine("Projekt:", project)
            } else {
                getString(R.string.label_project_unknown)
            }

            val anschlussView = v.findViewById<TextView>(R.id.txtJobAnschluss)
            if (anschluss.isNotEmpty()) {
                anschlussView.visibility = View.VISIBLE
                anschlussView.text = JobDisplayHelper.labeledLine("Anschlussgebiet:", anschluss)
            } else {
                // The view is made visible in both branches, so a cell whose last row had a value
                // still shows the unknown label here.
                anschlussView.visibility = View.VISIBLE
                anschlussView.text = getString(R.string.label_anschluss_unknown)
            }

            val status = if (job.needsPhotos) {
                getString(R.string.home_status_open)
            } else {
                getString(R.string.home_photos_count, job.photoCount)
            }

            val day = when {
                // Jobs without a parent day folder are labelled as archive first, before the ready
                // check runs.
                job.parentDayFolder.isNullOrBlank() -> "Archiv"
                !job.needsPhotos -> getString(R.string.home_status_ready)
                else -> null
            }

            // The home list and the calendar list keep separate cloud status maps
            val list = if (data === homeJobs) homeCloudStatusByUri else calendarCloudStatusByUri
            // Example: total 5 and synced 0 gives the open text, synced 5 gives in-cloud, synced 2
            // gives the partial text with 2 and 5.
            val cloudStatus = list[job.uri.toString()]
            val cloudText = when {
                cloudStatus == null || cloudStatus.total <= 0 -> null
                cloudStatus.synced <= 0 -> getString(R.string.cloud_status_open)
                cloudStatus.synced >= cloudStatus.total -> getString(R.string.cloud_status_in_cloud)
                else -> getString(R.string.cloud_status_partial, cloudStatus.synced, cloudStatus.total)
            }

            // Null parts are dropped, so a job that still needs photos and has no cloud status
            // shows only the open status, with no stray separator.
            v.findViewById<TextView>(R.id.txtJobMeta).text =
                listOfNotNull(status, day, cloudText).joinToString(" · ")

            val badge = v.findViewById<TextView>(R.id.txtJobBadge)
            // The cloud badge replaces the photo-count badge only when the job needs no more
            // photos and a nonzero total is known.
            if (cloudStatus != null && cloudStatus.total > 0 && !job.needsPhotos) {
                badge.text = when {
                    // With synced 3 of total 4 this shows "3/4" on the warning colour; only a full
                    // sync gets the accent colour.
                    cloudStatus.synced >= cloudStatus.total -> "☁"
                    cloudStatus.synced <= 0 -> "↑"
                    else -> "${cloudStatus.synced}/${cloudStatus.total}"
                }
                badge.setBackgroundColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        when {
                            cloudStatus.synced >= cloudStatus.total -> R.color.nd_accent
                            else -> R.color.nd_warn
                        }
                    )
                )
            } else {
                // A job with no parent day folder that needs no photos takes the accent colour,
                // while one in a day folder takes the photo colour.
                badge.text = if (job.needsPhotos) "!" else job.photoCount.toString()
                badge.setBackgroundColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        when {
                            job.needsPhotos -> R.color.nd_warn
                            !job.parentDayFolder.isNullOrBlank() -> R.color.nd_photo
                            else -> R.color.nd_accent
                        }
                    )
                )
            }

            // Written on every bind so a recycled view loses the highlight of a job that needed
            // photos.
            v.setBackgroundColor(if (job.needsPhotos) 0x22D97706 else 0x00000000)

            val thumb = v.findViewById<ImageView>(R.id.imgJobThumb)
            val thumbFallback = v.findViewById<TextView>(R.id.txtJobThumbFallback)
            // No thumbnail is loaded for jobs; the image is cleared and the text fallback is
            // always shown.
            thumb.setImageDrawable(null)
            thumbFallback.visibility = View.VISIBLE
            thumbFallback.text = if (job.needsPhotos) "!" else "📷"

            // The listener is replaced on each bind, so a recycled row opens the menu for its
            // current job, not for the one it showed before.
            v.findViewById<ImageButton>(R.id.btnJobMore).setOnClickListener {
                showHomeJobMenu(job)
            }

            return v
        }
    }

    private inner class SearchHitAdapter(private val data: List<ArchiveHit>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): ArchiveHit = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_archive_hit, parent, false)
            val hit = data[position]
            v.findViewById<TextView>(R.id.txtHitAddress).text = hit.addressLabel
            v.findViewById<TextView>(R.id.txtHitMeta).text = hit.pathLabel
            v.findViewById<TextView>(R.id.txtHitLeaf).text = hit.leafName
            // Cleared on each bind because this adapter never loads a thumbnail, so a reused view
            // would otherwise keep an older image.
            v.findViewById<ImageView>(R.id.imgHitThumb).setImageDrawable(null)
            return v
        }
    }

}
