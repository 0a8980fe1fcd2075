/*
 * Shows call-history entries in a RecyclerView, one row per entry with call direction, formatted
 * time, a headline and a sub line. submit replaces the whole list and redraws every row, and
 * onBindViewHolder builds each row's text from the entry at that position. Tapping a row passes
 * its entry to onOpenFolder only when the entry has a non-blank folderUri.
 */
package de.valrenia.montageablage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CallHistoryAdapter(
    private val onOpenFolder: (CallHistoryStore.Entry) -> Unit
) : RecyclerView.Adapter<CallHistoryAdapter.VH>() {

    private val items = mutableListOf<CallHistoryStore.Entry>()

    /**
     * The zone is fixed to the system default when the adapter is created, so epoch instants can
     * be formatted directly.
     */
    private val whenFmt: DateTimeFormatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())

    /**
     * Elements are copied into items, and every row is redrawn without any diffing.
     */
    fun submit(list: List<CallHistoryStore.Entry>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_call_history, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = items[position]
        val ctx = holder.itemView.context

        holder.txtDir.text = when (e.direction) {
            CallHistoryStore.Direction.INCOMING -> ctx.getString(R.string.call_log_dir_incoming)
            CallHistoryStore.Direction.OUTGOING -> ctx.getString(R.string.call_log_dir_outgoing)
            CallHistoryStore.Direction.MISSED -> ctx.getString(R.string.call_log_dir_missed)
            CallHistoryStore.Direction.REJECTED -> ctx.getString(R.string.call_log_dir_rejected)
            CallHistoryStore.Direction.UNKNOWN -> ctx.getString(R.string.call_log_dir_unknown)
        }
        // Both branches set a colour because a recycled holder would otherwise keep the previous
        // row's colour.
        if (e.direction == CallHistoryStore.Direction.MISSED || e.direction == CallHistoryStore.Direction.REJECTED) {
            holder.txtDir.setTextColor(ctx.getColor(R.color.nd_danger))
        } else {
            holder.txtDir.setTextColor(ctx.getColor(R.color.nd_accent))
        }

        holder.txtWhen.text = whenFmt.format(Instant.ofEpochMilli(e.ts))

        // Headline: project + anschluss + address or fallback to contact name / number
        val parts = listOf(e.project, e.anschluss, e.address).filter { it.isNotBlank() }
        val headline = parts.joinToString("\n")
        // Example: project "A", blank anschluss and address "B" give "A\nB"; if all three are
        // blank, the contact name, then the number, then the unknown-number string is used.
        holder.txtPrimary.text = if (headline.isNotBlank()) headline else when {
            e.contactName.isNotBlank() -> e.contactName
            e.number.isNotBlank()      -> e.number
            else -> ctx.getString(R.string.call_log_unknown_number)
        }

        // Sub line: contact + number + duration when present
        val sub = mutableListOf<String>()
        // Without a headline, the primary line already shows the name or number, so the number is
        // added only when the name took the primary line.
        if (headline.isNotBlank()) {
            if (e.contactName.isNotBlank()) sub += e.contactName
            if (e.number.isNotBlank())      sub += e.number
        } else if (e.contactName.isNotBlank() && e.number.isNotBlank()) {
            sub += e.number
        }
        // Gives e.g. "42s"; zero durations and missed or rejected calls show none.
        if (e.durationSec > 0 && e.direction != CallHistoryStore.Direction.MISSED
            && e.direction != CallHistoryStore.Direction.REJECTED) {
            sub += "${e.durationSec}s"
        }
        holder.txtSecondary.text = sub.joinToString(" · ")
        holder.txtSecondary.visibility = if (sub.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE

        // Rebinding replaces the recycled listener; both the check and isClickable follow
        // folderUri.
        holder.itemView.setOnClickListener {
            if (e.folderUri.isNotBlank()) onOpenFolder(e)
        }
        holder.itemView.isClickable = e.folderUri.isNotBlank()
    }

    class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
        val txtDir: TextView = v.findViewById(R.id.txtCallDir)
        val txtWhen: TextView = v.findViewById(R.id.txtCallWhen)
        val txtPrimary: TextView = v.findViewById(R.id.txtCallPrimary)
        val txtSecondary: TextView = v.findViewById(R.id.txtCallSecondary)
    }
}
