/*
 * Shows a three-column poster grid for one source on phones, and sends TV devices to MainActivity
 * instead. The companion's intent() puts a title and a source into extras. onCreate reads them,
 * sets up the grid adapter, and starts a coroutine that fills the adapter from Api.listSource. For
 * the "history" source it also shows a clear button and enables long-press removal. Both change
 * the adapter only after the Api call returns success.
 */
package ru.mirelia.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/**
 * Список постеров в 3 колонки для источника из интента (по умолчанию favorite).
 */
class PhoneListActivity : BaseActivity() {

    private val adapter = PosterAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TV devices leave before any layout is set, and the return stops the rest of setup from
        // running on a finishing activity.
        if (ProfileActivity.isTv(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        setContentView(R.layout.activity_phone_catalog)
        LoaderOverlay.attach(this)
        // Api.init must run before the loading coroutine below calls Api.listSource.
        Api.init(this)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        PhoneNav.bind(this)
        PhoneNav.bindSearchBar(this)

        findViewById<TextView>(R.id.title).text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // A missing source extra falls back to "favorite", so a plain launch shows favorites.
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: "favorite"

        val grid = findViewById<RecyclerView>(R.id.grid)
        grid.layoutManager = GridLayoutManager(this, 3)
        // A tap opens the details screen using the tapped item's id.
        adapter.onClick = { c -> startActivity(PhoneDetailsActivity.intent(this, c.id)) }
        grid.adapter = adapter

        // История — долгое нажатие по карточке (удалить из истории) + кнопка «Очистить»
        if (source == "history") {
            findViewById<TextView>(R.id.btnClear).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    AlertDialog.Builder(this@PhoneListActivity)
                        .setTitle("Очистить историю?")
                        .setMessage("Удалить все записи истории просмотров")
                        .setPositiveButton("Очистить") { _, _ ->
                            lifecycleScope.launch {
                                // The grid is emptied only when clearHistory returns true; on
                                // false the items stay and a toast is shown.
                                if (Api.clearHistory()) adapter.setAll(emptyList())
                                else Toast.makeText(this@PhoneListActivity, "Не удалось очистить", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("Отмена", null).show()
                }
            }
            // Долгое нажатие по карточке → удалить из истории
            adapter.onLongClick = { item, pos ->
                AlertDialog.Builder(this@PhoneListActivity)
                    .setTitle("Удалить из истории?")
                    .setMessage(item.title)
                    .setPositiveButton("Удалить") { _, _ ->
                        lifecycleScope.launch {
                            val eid = item.entryId
                            // Removal needs a non-null entryId and a true result from
                            // removeHistory; pos is the position captured when the card was
                            // long-pressed.
                            if (eid != null && Api.removeHistory(eid)) adapter.removeAt(pos)
                            else Toast.makeText(this@PhoneListActivity, "Не удалось удалить", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Отмена", null).show()
            }
            Toast.makeText(this, "Удерживайте карточку, чтобы удалить", Toast.LENGTH_LONG).show()
        }

        // If listSource throws, the adapter keeps its current contents and a network error toast
        // appears. The finally block hides both the progress bar and the overlay whether loading
        // succeeded or failed.
        lifecycleScope.launch {
            try { adapter.setAll(Api.listSource(source)) }
            catch (e: Exception) { Toast.makeText(this@PhoneListActivity, R.string.error_network, Toast.LENGTH_LONG).show() }
            finally { findViewById<ProgressBar>(R.id.progress).visibility = View.GONE; LoaderOverlay.hide(this@PhoneListActivity) }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "l_title"
        private const val EXTRA_SOURCE = "l_source"
        /**
         * Builds the launch intent for this screen; passing "history" as the source turns on the
         * deletion controls.
         */
        fun intent(ctx: Context, title: String, source: String) =
            Intent(ctx, PhoneListActivity::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_SOURCE, source)
    }

}
