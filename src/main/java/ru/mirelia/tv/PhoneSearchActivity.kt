/*
 * Runs a phone-only title search whose results fill a three-column poster grid, where tapping a
 * poster opens its details screen. Text edits and the keyboard search action both end in
 * runSearch, which calls Api.search in the lifecycle scope. The counter seq and the main-thread
 * handler are shared so that only the newest search fills the grid and an empty result gets one
 * delayed repeat.
 */
package ru.mirelia.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Поиск для телефона. */
class PhoneSearchActivity : BaseActivity() {

    private val adapter = PosterAdapter()
    /**
     * Main-looper handler that runs both the typing debounce and the empty-result retry.
     */
    private val h = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    /**
     * Incremented by every search that passes the length check; responses carrying an older number
     * are dropped.
     */
    private var seq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Devices for which ProfileActivity.isTv is true are sent to MainActivity, and this screen
        // closes before any layout is set.
        if (ProfileActivity.isTv(this)) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_phone_search)
        Api.init(this)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        PhoneNav.bind(this, PhoneNav.TAB_SEARCH)

        val grid = findViewById<RecyclerView>(R.id.grid)
        grid.layoutManager = GridLayoutManager(this, 3)
        adapter.onClick = { startActivity(PhoneDetailsActivity.intent(this, it.id)) }
        grid.adapter = adapter

        val q = findViewById<EditText>(R.id.query)
        q.requestFocus()
        // Debounce 500 мс
        q.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                pending?.let { h.removeCallbacks(it) }
                // Each edit cancels the previous runnable, so the search runs only 500 ms after
                // the last edit.
                val r = Runnable { runSearch(s?.toString() ?: "") }
                pending = r
                h.postDelayed(r, 500)
            }
            override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
        })
        // Pressing search skips the wait; the listener returns true for every editor action.
        q.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                pending?.let { h.removeCallbacks(it) }
                runSearch(q.text.toString())
            }
            true
        }
    }

    private var retriedFor: String? = null

    private fun runSearch(query: String) {
        val q = query.trim()
        // Queries shorter than two characters after trimming, such as " a ", start nothing.
        if (q.length < 2) return
        pending?.let { h.removeCallbacks(it) }
        val mySeq = ++seq
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val res = Api.search(q)
                // If "ab" got seq 1 and "abc" got seq 2, the late "ab" response is discarded here.
                if (mySeq != seq) return@launch        // устарел
                adapter.setAll(res)
                // Пустой результат — один тихий повтор через 3,5 с.
                val willRetry = res.isEmpty() && retriedFor != q
                // retriedFor holds only the last retried query, so a second empty answer for it
                // shows the final message; the retry is posted as pending, so the next edit, submit
                // or search removes it.
                if (willRetry) {
                    retriedFor = q
                    pending = Runnable { runSearch(q) }.also { h.postDelayed(it, 3500) }
                }
                findViewById<TextView>(R.id.empty).apply {
                    visibility = if (res.isNotEmpty()) View.GONE else View.VISIBLE
                    text = if (willRetry) "Ищу «$q» на источнике…" else "Ничего не найдено: «$q»"
                }
            } catch (_: Exception) {
                // Ошибка новейшего поиска: сетку очищаем и пишем о ней.
                if (mySeq == seq) {
                    adapter.setAll(emptyList())
                    findViewById<TextView>(R.id.empty).apply { visibility = View.VISIBLE; setText(R.string.error_network) }
                }
            } finally {
                // Only the newest search hides the progress; a stale one leaves it to that search.
                if (mySeq == seq) findViewById<View>(R.id.progress).visibility = View.GONE
            }
        }
    }
}
