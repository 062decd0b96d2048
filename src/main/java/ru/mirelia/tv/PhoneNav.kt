/*
 * Wires the bottom-nav tabs of the current screen to their activities and tints the icon and label
 * of the selected tab with brand_light. Every tab goes through one helper that finds the tab view
 * by id and skips it when the layout lacks it, so bind must run after setContentView.
 */
package ru.mirelia.tv

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Нижняя навигация (телефон/планшет). Активный таб подсвечен. */
object PhoneNav {
    const val TAB_HOME = 1
    const val TAB_GENRES = 2
    const val TAB_SEARCH = 3
    const val TAB_ACCOUNT = 4

    private fun Activity.tab(selected: Int, sel: Int, id: Int, iconId: Int, labelId: Int, onClick: () -> Unit) {
        val v = findViewById<View>(id) ?: return
        v.setOnClickListener { onClick() }
        // Only the selected tab is tinted, and the others keep their layout colours because
        // nothing here resets them.
        if (sel == selected) {
            val c = ContextCompat.getColor(this, R.color.brand_light)
            v.findViewById<ImageView>(iconId)?.imageTintList = ColorStateList.valueOf(c)
            v.findViewById<TextView>(labelId)?.setTextColor(c)
        }
    }

    /** Подсвечивает активный таб и вешает переходы. Вызвать из onCreate экрана. */
    fun bind(act: Activity, selected: Int = -1) {
        // With the default selected of -1 no TAB_ constant matches, so the tabs get click handlers
        // but none is tinted.
        act.tab(selected, TAB_HOME, R.id.tabHome, R.id.tabHomeIcon, R.id.tabHomeLabel) {
            // CLEAR_TOP finishes the activities above an existing home screen in the task instead
            // of stacking another one on top of them.
            act.startActivity(Intent(act, PhoneMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        act.tab(selected, TAB_GENRES, R.id.tabGenres, R.id.tabGenresIcon, R.id.tabGenresLabel) {
            // These tabs add no flags, so each tap starts a new activity on top of the current
            // one.
            act.startActivity(Intent(act, PhoneGenresActivity::class.java))
        }
        act.tab(selected, TAB_SEARCH, R.id.tabSearch, R.id.tabSearchIcon, R.id.tabSearchLabel) {
            act.startActivity(Intent(act, PhoneSearchActivity::class.java))
        }
        act.tab(selected, TAB_ACCOUNT, R.id.tabAccount, R.id.tabAccountIcon, R.id.tabAccountLabel) {
            act.startActivity(Intent(act, ProfileActivity::class.java))
        }
    }

    /** Строка поиска на экране — открывает полный поиск. */
    fun bindSearchBar(act: Activity) {
        // A screen without a searchBar view gets no listener and no error.
        act.findViewById<View?>(R.id.searchBar)?.setOnClickListener {
            act.startActivity(Intent(act, PhoneSearchActivity::class.java))
        }
    }
}
