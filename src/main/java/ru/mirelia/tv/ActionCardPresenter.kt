/*
 * Inflates and binds Leanback cards for ActionItem values: onCreateViewHolder inflates the card
 * layout and caches its views in VH, and onBindViewHolder fills them, showing a count instead of
 * subtitle text when the subtitle parses as an integer.
 */
package ru.mirelia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter

/** Action cards. The subtitle may be a number ("5"), which is shown as a count. */
class ActionCardPresenter : Presenter() {
    private class VH(v: View) : ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val label: TextView = v.findViewById(R.id.label)
        val sub: TextView = v.findViewById(R.id.sub)
        val count: TextView = v.findViewById(R.id.count)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_action, parent, false)
        view.premiumFocus(1.05f)
        return VH(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val h = viewHolder as VH
        val a = item as ActionItem
        h.label.text = a.label
        h.icon.setImageResource(if (a.icon != 0) a.icon else R.drawable.ic_grid)
        // Trimmed before parsing, so " 5 " gives 5 while "5a" or null gives null and falls to the
        // plain-text branch.
        val numeric = a.sub?.trim()?.toIntOrNull()
        if (numeric != null) {
            h.count.visibility = View.VISIBLE
            h.count.text = numeric.toString()
            h.sub.text = if (numeric == 0) "пока пусто" else "открыть список"
        } else {
            h.count.visibility = View.GONE
            h.sub.text = a.sub ?: ""
        }
        // Checked after both branches, so a null or blank non-numeric subtitle hides the sub line
        // entirely.
        h.sub.visibility = if (h.sub.text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}
