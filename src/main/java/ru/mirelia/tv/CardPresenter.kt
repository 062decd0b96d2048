/*
 * Leanback presenter that turns CardItem objects into poster cards. onCreateViewHolder inflates
 * item_tv_card, fixes the card size in portrait, attaches the focus animation and caches the child
 * views in VH. onBindViewHolder fills the title, meta line, rating, quality badge and progress
 * bar, then loads the poster with Coil. onUnbindViewHolder clears the poster so a recycled card
 * starts empty.
 */
package ru.mirelia.tv

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.Presenter
import coil.load
import coil.transform.RoundedCornersTransformation

/**
 * Общий presenter для всех карточек — один и тот же постер/фокус/прогресс-полоса.
 * Прогресс-полоса видна только когда item.progress > 0.01.
 */
class CardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_card, parent, false)
        // В портретной ориентации карточка получает фиксированный размер 144×216dp (постер 2:3).
        if (parent.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Density converts dp to pixels, so at density 2.0 the card becomes 288×432 px.
            val s = parent.resources.displayMetrics.density
            val lp = v.layoutParams ?: ViewGroup.LayoutParams(
                (144 * s).toInt(), (216 * s).toInt())
            lp.width = (144 * s).toInt(); lp.height = (216 * s).toInt()
            v.layoutParams = lp
        }
        v.premiumFocus()
        return VH(v)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val h = viewHolder as VH
        val t = item as CardItem
        // A 12dp corner radius in pixels, for example 18 px at density 1.5.
        val radiusPx = 12f * h.view.resources.displayMetrics.density

        h.title.text = t.title
        // When typeLabel is null it falls back to "Сериал" for type "tv" and "Фильм" otherwise,
        // and a null year or season is dropped; typeLabel null, type "movie", year 2020, season
        // null gives "Фильм · 2020".
        h.meta.text = listOfNotNull(t.typeLabel ?: if (t.type == "tv") "Сериал" else "Фильм", t.year?.toString(), t.season)
            .joinToString(" · ")
        // A null, zero or negative rating hides the badge.
        h.rating.visibility = if (t.rating != null && t.rating > 0) View.VISIBLE else View.GONE
        h.rating.text = t.rating?.let { "★ %.1f".format(it) } ?: ""
        h.quality.visibility = if (!t.quality.isNullOrBlank()) View.VISIBLE else View.GONE
        h.quality.text = t.quality ?: ""
        // Progress is a fraction, multiplied by 100 and truncated, so 0.455 becomes 45; values up
        // to 0.01 hide the bar.
        if (t.progress > 0.01f) {
            h.progress.visibility = View.VISIBLE
            h.progress.progress = (t.progress * 100).toInt()
        } else {
            h.progress.visibility = View.GONE
        }
        // The card background stands in while the poster loads and when loading fails.
        h.poster.load(t.poster) {
            crossfade(180)
            placeholder(R.drawable.tv_card_bg)
            error(R.drawable.tv_card_bg)
            transformations(RoundedCornersTransformation(radiusPx))
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder as VH).poster.setImageDrawable(null)
    }

    /**
     * Child views are looked up once per inflated card rather than on every bind.
     */
    private class VH(v: View) : Presenter.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val title: TextView = v.findViewById(R.id.title)
        val meta: TextView = v.findViewById(R.id.meta)
        val rating: TextView = v.findViewById(R.id.rating)
        val quality: TextView = v.findViewById(R.id.quality)
        val progress: ProgressBar = v.findViewById(R.id.progress)
    }
}

/** Анимация фокуса: увеличение и подъём по Z при получении фокуса, возврат при потере. */
fun View.premiumFocus(scale: Float = 1.08f) {
    // Cancelling first makes a quick focus change animate from the current scale; a focused view
    // grows to scale (1.08 by default) and rises to translationZ 18.
    setOnFocusChangeListener { v, f ->
        v.animate().cancel()
        v.animate().scaleX(if (f) scale else 1f).scaleY(if (f) scale else 1f).translationZ(if (f) 18f else 0f)
            .setDuration(170L).setInterpolator(DecelerateInterpolator()).start()
    }
}
