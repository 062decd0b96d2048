/*
 * Provides a leanback TV search screen that turns typed or spoken queries into a single row of
 * result cards. Text edits are debounced on a main-thread Handler through the shared `pending`
 * runnable, while submit runs the search at once. runSearch serves repeated queries from a small
 * cache; otherwise it calls Api.search in the view's lifecycle scope and uses the `seq` counter to
 * drop stale replies. Empty answers are retried on a timer, with the count kept per query in
 * emptyRetries. Voice input first checks the microphone permission, then runs a SpeechRecognizer
 * whose recognized phrase is submitted as the query.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.lifecycleScope
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/** TV search: type query → live results. */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * show clears this adapter before adding, so it holds at most one ListRow at a time.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false).apply {
        shadowEnabled = false
        selectEffectEnabled = false
    })
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    /**
     * Bumped for each network search; a coroutine whose captured value no longer matches discards
     * its answer.
     */
    private var seq = 0
    // число повторов поиска для запросов с пустым результатом
    private val emptyRetries = HashMap<String, Int>()
    private val resultCache = LinkedHashMap<String, List<CardItem>>(16, 0.75f, true)
    private var recognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewClickedListener { _, item, _, _ ->
            (item as? CardItem)?.let { startActivity(DetailsActivity.intent(requireContext(), it.id)) }
        }
        setSpeechRecognitionCallback {
            // If a grant is needed, the result comes back in onRequestPermissionsResult, which
            // starts listening only on a grant for REQ_AUDIO.
            val ctx = context ?: return@setSpeechRecognitionCallback
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) startListening()
            else requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, an empty grant array or any other request code shows the microphone toast.
        if (requestCode == REQ_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startListening()
        else Toast.makeText(requireContext(), "Нужен доступ к микрофону", Toast.LENGTH_SHORT).show()
    }

    /** Показать/скрыть оверлей загрузки поиска с текстом. */
    private fun loading(show: Boolean, text: String? = null) {
        // The overlay lives in the host activity's layout; without it nothing changes. A null text
        // resets the label to the default loading string.
        val l = activity?.findViewById<View>(R.id.searchLoading) ?: return
        activity?.findViewById<TextView>(R.id.searchLoadingText)?.text = text ?: getString(R.string.loading)
        l.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun startListening() {
        val ctx = context ?: return
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            Toast.makeText(ctx, "Голосовой поиск недоступен на устройстве", Toast.LENGTH_SHORT).show()
            return
        }
        // Destroys any earlier recognizer so that only one listens at a time; onDestroyView
        // releases the last one.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) { loading(true, "Говорите…") }
                override fun onResults(results: Bundle?) {
                    loading(false)
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    if (!text.isNullOrBlank()) setSearchQuery(text, true)
                    else Toast.makeText(context, "Не расслышал, попробуйте ещё", Toast.LENGTH_SHORT).show()
                }
                override fun onError(error: Int) {
                    loading(false)
                    // ERROR_CLIENT is hidden from the user; every other error code shows the retry
                    // toast.
                    if (error != SpeechRecognizer.ERROR_CLIENT)
                        Toast.makeText(context, "Не расслышал, попробуйте ещё", Toast.LENGTH_SHORT).show()
                }
                override fun onEndOfSpeech() { loading(true, "Распознаю…") }
                override fun onPartialResults(p: Bundle?) {}
                override fun onEvent(t: Int, p: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
            })
            // Asks for one free-form Russian result; onResults takes the first string and passes
            // it to setSearchQuery with submit set to true.
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            })
        }
    }

    override fun onDestroyView() {
        pending?.let { handler.removeCallbacks(it) }
        // Also drops the empty-result retry runnables, which are posted to this same handler.
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy(); recognizer = null
        loading(false)
        super.onDestroyView()
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    override fun onQueryTextChange(newQuery: String): Boolean {
        pending?.let { handler.removeCallbacks(it) }
        // A blank query still schedules a run; runSearch then returns early because the trimmed
        // length is below 2.
        if (newQuery.isBlank()) loading(false)
        // поиск запускается через 800мс после последнего изменения запроса
        pending = Runnable { runSearch(newQuery) }
        // For example, typing "ab" and then "abc" within 800 ms cancels the first runnable, so
        // only "abc" is searched.
        handler.postDelayed(pending!!, 800)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        pending?.let { handler.removeCallbacks(it) }
        runSearch(query)
        return true
    }

    private fun show(q: String, items: List<CardItem>, hint: String? = null) {
        if (!isAdded) return
        rowsAdapter.clear()
        val row = ArrayObjectAdapter(CardPresenter()).apply { addAll(0, items) }
        rowsAdapter.add(ListRow(HeaderItem(hint ?: "Результаты: «$q» · ${items.size}"), row))
        // Prefetches posters for the first 12 cards only, so they load before the presenter asks
        // for them.
        items.take(12).forEach { it.poster?.let { url ->
            val ctx = requireContext()
            ImageLoader(ctx).enqueue(ImageRequest.Builder(ctx).data(url).build())
        } }
    }

    private fun runSearch(query: String) {
        if (!isAdded || view == null) return
        val q = query.trim()
        // A query shorter than two characters after trimming is never searched or cached.
        if (q.length < 2) { loading(false); return }
        pending?.let { handler.removeCallbacks(it) }
        resultCache[q]?.let {         // мгновенно из кэша, без сети
            show(q, it); loading(false); return
        }
        seq++
        val mySeq = seq
        loading(true, "Ищу «$q»…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val items = Api.search(q)
                if (mySeq != seq) return@launch
                if (items.isNotEmpty()) {
                    resultCache[q] = items
                    // With a cap of 16, storing a 17th distinct query evicts the one read least
                    // recently.
                    if (resultCache.size > 16) resultCache.remove(resultCache.keys.first())
                    emptyRetries.remove(q)
                    loading(false); show(q, items); return@launch
                }
                // 0 результатов: повторить поиск до 3 раз с паузой 3 с
                val tries = emptyRetries.getOrDefault(q, 0)
                // The first three empty answers for q each post a retry 3 s later, and the fourth
                // shows "not found". The count is cleared only by a non-empty result, so a later
                // empty search for the same q goes straight to "not found".
                if (tries < 3) {
                    emptyRetries[q] = tries + 1
                    loading(true, "Ищу «$q» на источнике…")
                    show(q, emptyList(), "Ищу «$q» на источнике…")
                    // The retry is posted as pending, so the next edit, submit or search removes
                    // it; onDestroyView clears it too.
                    pending = Runnable { runSearch(q) }.also { handler.postDelayed(it, 3000) }
                    return@launch
                }
                loading(false); show(q, emptyList(), "Ничего не найдено: «$q»")
            } catch (_: Exception) {
                // An error is shown only if no newer search has started since this one.
                if (mySeq == seq) { loading(false); show(q, emptyList(), getString(R.string.error_network)) }
            }
        }
    }

    companion object { private const val REQ_AUDIO = 41 }
}
