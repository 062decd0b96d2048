/*
 * Plays a title's stream in a VideoView and lets the viewer switch episode, voice-over and
 * quality. onCreate wires the views and listeners, then either takes a stream handed over through
 * setPendingInfo or fetches one with Api.stream. start records the season, episode and voice and
 * installs the selector buttons, and play points the VideoView at a ResolvedStream and refreshes
 * the UI. A one-second tick on the main looper moves the clock and seek bar and, on every tenth
 * played second, sends progress; pause, finish and completion send it too. lastPos holds the last
 * known position in milliseconds.
 */
package ru.mirelia.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Нативный плеер (VideoView): поток из Api.stream, смена серии/озвучки/качества,
 * сохранение прогресса каждые 10с, на паузе и при закрытии.
 */
class NativePlayerActivity : BaseActivity() {

    /**
     * Intent extras plus a single hand-off slot that is shared by all instances. setPendingInfo
     * must be called before the activity starts. onCreate empties the slot once, whether or not
     * the title id matches.
     */
    companion object {
        private const val EXTRA_ID = "title_id"
        private const val EXTRA_TITLE = "title"
        // Поток, уже полученный PlayerActivity, чтобы не запрашивать его второй раз
        private var pending: Pair<Int, StreamInfo>? = null
        fun setPendingInfo(info: Pair<Int, StreamInfo>) { pending = info }
        /**
         * The title may be null, and then the top title stays empty until the stream supplies one.
         */
        fun intent(ctx: Context, id: Int, title: String?) =
            Intent(ctx, NativePlayerActivity::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_TITLE, title)
    }

    /**
     * Stays 0 when the extra is missing, because getIntExtra falls back to 0.
     */
    private var titleId = 0
    private lateinit var info: StreamInfo
    /**
     * Stream currently playing, set only by play. Code that can run before the first play checks
     * isInitialized.
     */
    private lateinit var cur: ResolvedStream
    /**
     * Season and episode of the current stream. Either may be null, and then epIndex finds no
     * match.
     */
    private var s: Int? = null
    private var e: Int? = null
    /**
     * Index of the chosen voice-over within the list voices() returns. openEpisode passes it to
     * streamResolve.
     */
    private var v = 0
    /**
     * Absolute URL given to the VideoView. The quality dialog compares variants against it to mark
     * the checked item.
     */
    private var url = ""
    private var lastPos = 0          // мс
    /**
     * The play state the user asked for. It can differ from video.isPlaying, for example after
     * onPause.
     */
    private var playing = false
    /**
     * Counts only seconds of actual playback, so progress is saved after every ten played seconds
     * rather than every ten seconds of wall-clock time.
     */
    private var ticks = 0
    /**
     * True while the thumb is being dragged, so the tick does not pull it back to lastPos.
     */
    private var seeking = false
    /**
     * Flat list of (season number, episode) in tree order. It is lazy because info is set only in
     * start, and it is never recomputed after the first read. For example, season 1 with episodes
     * 1 and 2 plus season 2 with episode 1 gives [(1,e1),(1,e2),(2,e1)].
     */
    private val eps by lazy { info.tree.seasons.flatMap { sn -> sn.episodes.map { sn.n to it } } }

    private lateinit var video: VideoView
    private lateinit var buffering: View
    private lateinit var seek: SeekBar
    private lateinit var timeCur: TextView
    private lateinit var timeDur: TextView
    private lateinit var btnPlay: TextView
    private val handler = Handler(Looper.getMainLooper())

    // Раз в секунду — время и ползунок; каждые 10с воспроизведения — прогресс на сервер.
    private val tick = object : Runnable {
        // Reschedules itself every second. onResume posts it and onPause removes it, so it runs
        // only while the screen is resumed.
        override fun run() {
            if (video.isPlaying) {
                lastPos = video.currentPosition
                // The pre-increment puts the first save at the tenth played second. Paused seconds
                // are not counted.
                if (++ticks % 10 == 0) saveProgress()
            }
            if (!seeking) seek.progress = lastPos
            timeCur.text = fmt(lastPos)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_native_player)
        // Initialises Api with this context before the stream request further down.
        Api.init(this)
        titleId = intent.getIntExtra(EXTRA_ID, 0)
        video = findViewById(R.id.playerView)
        buffering = findViewById(R.id.buffering)
        seek = findViewById(R.id.seekBar)
        timeCur = findViewById(R.id.timeCur)
        timeDur = findViewById(R.id.timeDur)
        btnPlay = findViewById(R.id.btnPlay)
        findViewById<TextView>(R.id.topTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: ""

        // Once the video is prepared, the real duration replaces the metadata duration set in
        // play. A duration of zero or less keeps the metadata value.
        video.setOnPreparedListener {
            buffering.visibility = View.GONE
            if (video.duration > 0) { seek.max = video.duration; timeDur.text = fmt(video.duration) }
        }
        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own.
        video.setOnErrorListener { _, _, _ ->
            buffering.visibility = View.GONE
            toast("Ошибка воспроизведения")
            true
        }
        // goEp returns false on the last episode, or when the current one is not in the tree.
        // Playback then stops and the position is saved.
        video.setOnCompletionListener {
            // Серия кончилась — следующая; иначе просто сохраняем позицию
            if (!goEp(1)) { playing = false; updatePlay(); saveProgress() }
        }
        // Only user drags seek the video. Progress set from code, by tick and play, arrives with
        // fromUser false and is ignored.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                if (fromUser) { video.seekTo(p); lastPos = p; timeCur.text = fmt(p) }
            }
            override fun onStartTrackingTouch(sb: SeekBar) { seeking = true }
            override fun onStopTrackingTouch(sb: SeekBar) { seeking = false }
        })
        btnPlay.setOnClickListener { toggle() }
        findViewById<View>(R.id.btnBack10).setOnClickListener { seekBy(-10) }
        findViewById<View>(R.id.btnFwd10).setOnClickListener { seekBy(10) }
        video.requestFocus()

        // The slot is cleared before the check, so a stream meant for another title is dropped
        // rather than reused later.
        val p = pending
        pending = null
        if (p != null && p.first == titleId) start(p.second)
        else lifecycleScope.launch {
            val si = Api.stream(titleId)
            if (si == null || si.stream.file.isBlank()) {
                toast("Поток недоступен")
                finish()
            } else start(si)
        }
    }

    /**
     * Must run before any selector or eps access, because it sets info. The saved position curS,
     * curE and curV takes priority over the season and episode in the stream itself. Playback
     * resumes at resumePosition seconds.
     */
    private fun start(si: StreamInfo) {
        info = si
        s = si.curS ?: si.stream.season
        e = si.curE ?: si.stream.episode
        v = si.curV
        if (si.title != null) findViewById<TextView>(R.id.topTitle).text = si.title
        // Marks the variant whose absolute URL equals url. If none matches, indexOfFirst gives -1
        // and no item is checked. Picking a variant replays the same stream from the current
        // second, using that variant's URL.
        findViewById<View>(R.id.btnQuality).setOnClickListener {
            choose("Качество", cur.variants.map { "${it.first}p" },
                cur.variants.indexOfFirst { (Api.abs(it.second) ?: it.second) == url }) { i ->
                play(cur, posMs() / 1000, cur.variants[i].second)
            }
        }
        findViewById<View>(R.id.btnVoice).setOnClickListener {
            choose("Озвучка", voices(), v) { i ->
                lifecycleScope.launch {
                    // The position is taken before the network call, so the new voice resumes
                    // where the old one was when it was picked.
                    val pos = posMs() / 1000
                    // v changes only after a successful resolve, so a failure leaves the old voice
                    // and its playback running.
                    val rs = Api.streamResolve(titleId, s, e, i) ?: return@launch toast("Не удалось сменить озвучку")
                    v = i
                    play(rs, pos)
                }
            }
        }
        findViewById<View>(R.id.btnEpisodes).setOnClickListener {
            choose("Серии", eps.map { (sn, ep) ->
                "Сезон $sn, серия ${ep.n}" + if (ep.title.isNotBlank()) ": ${ep.title}" else ""
            }, epIndex()) { i -> openEpisode(eps[i].first, eps[i].second.n) }
        }
        // The buttons and the completion listener share goEp. At either end of the list a press
        // does nothing.
        findViewById<View>(R.id.btnPrev).setOnClickListener { goEp(-1) }
        findViewById<View>(R.id.btnNext).setOnClickListener { goEp(1) }
        play(si.stream, si.resumePosition)
    }

    /**
     * Every stream change goes through here; cur, url and lastPos are replaced together. fromSec
     * is in seconds, so 95 becomes lastPos 95000. The seek bar and the total time use the metadata
     * duration until onPrepared reports the real one, and the seek is issued only for a non-zero
     * start.
     */
    private fun play(rs: ResolvedStream, fromSec: Int, u: String = rs.file) {
        cur = rs
        // Relative paths are made absolute. When Api.abs returns null, the path is used as given.
        url = Api.abs(u) ?: u
        lastPos = fromSec * 1000
        buffering.visibility = View.VISIBLE
        seek.max = rs.duration * 1000
        seek.progress = lastPos
        timeDur.text = fmt(rs.duration * 1000)
        video.setVideoURI(Uri.parse(url))
        if (lastPos > 0) video.seekTo(lastPos)
        video.start()
        playing = true
        updateUi()
    }

    /**
     * Resolves with the current voice index. The server's season and episode take priority,
     * falling back to the requested ones, and the new episode always starts at zero. On failure a
     * toast appears and the current stream keeps playing.
     */
    private fun openEpisode(sn: Int, en: Int) {
        lifecycleScope.launch {
            val rs = Api.streamResolve(titleId, sn, en, v) ?: return@launch toast("Не удалось открыть серию")
            s = rs.season ?: sn
            e = rs.episode ?: en
            play(rs, 0)
        }
    }

    // Соседняя серия в порядке дерева; false, если её нет
    private fun goEp(d: Int): Boolean {
        val i = epIndex()
        if (i < 0 || i + d !in eps.indices) return false
        openEpisode(eps[i + d].first, eps[i + d].second.n)
        return true
    }

    // Озвучки текущей серии у сериала, иначе общий список дерева
    private fun voices(): List<String> {
        // Finds the current season and episode by number. A missing match or an empty list falls
        // back to the tree-wide voices.
        val ep = info.tree.seasons.firstOrNull { it.n == s }?.episodes?.firstOrNull { it.n == e }
        return ep?.voices?.takeIf { it.isNotEmpty() } ?: info.tree.voices
    }

    /**
     * Gives -1 when s or e is null or not found in the tree.
     */
    private fun epIndex() = eps.indexOfFirst { it.first == s && it.second.n == e }

    /**
     * The subtitle joins only the parts that are present, for example Сезон 1 · Серия 3 · voice.
     * Selectors appear only with two or more choices. Previous is enabled from index 1, next only
     * when a following index exists, and both stay disabled at -1.
     */
    private fun updateUi() {
        findViewById<TextView>(R.id.topSub).text = listOfNotNull(s?.let { "Сезон $it" },
            e?.let { "Серия $it" }, cur.voice.takeIf { it.isNotBlank() }).joinToString(" · ")
        show(R.id.btnQuality, cur.variants.size >= 2)
        show(R.id.btnVoice, voices().size >= 2)
        for (id in listOf(R.id.btnEpisodes, R.id.btnPrev, R.id.btnNext)) show(id, eps.isNotEmpty())
        val i = epIndex()
        findViewById<View>(R.id.btnPrev).isEnabled = i > 0
        findViewById<View>(R.id.btnNext).isEnabled = i >= 0 && i + 1 in eps.indices
        updatePlay()
    }

    private fun show(id: Int, on: Boolean) {
        findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun updatePlay() { btnPlay.text = if (playing) "❚❚" else "▶" }

    /**
     * The dialog is dismissed before pick runs. A checked value of -1 leaves no item selected.
     */
    private fun choose(title: String, items: List<String>, checked: Int, pick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), checked) { d, i -> d.dismiss(); pick(i) }
            .show()
    }

    /**
     * Pausing stores the position and saves progress, while resuming only restarts the VideoView.
     * playing flips in both cases.
     */
    private fun toggle() {
        if (playing) { lastPos = posMs(); video.pause(); saveProgress() } else video.start()
        playing = !playing
        updatePlay()
    }

    /**
     * Clamps to zero and, once max is known, to the seek bar max. For example, at 5 s seekBy(-10)
     * goes to 0.
     */
    private fun seekBy(sec: Int) {
        var t = maxOf(0, posMs() + sec * 1000)
        if (seek.max > 0) t = minOf(t, seek.max)
        video.seekTo(t)
        lastPos = t
        seek.progress = t
        timeCur.text = fmt(t)
    }

    // Вне состояния воспроизведения VideoView отдаёт 0 — тогда последняя известная позиция
    private fun posMs() = video.currentPosition.takeIf { it > 0 } ?: lastPos

    /**
     * Sends position and duration in seconds, and does nothing before the first play. The duration
     * comes from the VideoView when it reports one, otherwise from the metadata. s and e are
     * copied before the launch, so a later episode change cannot alter what is sent.
     */
    private fun saveProgress() {
        if (!::cur.isInitialized) return
        val pos = posMs() / 1000
        val dur = if (video.duration > 0) video.duration / 1000 else cur.duration
        val (sn, en) = s to e
        // Не lifecycleScope: запрос должен уйти и после закрытия экрана
        CoroutineScope(Dispatchers.IO).launch { Api.streamProgress(titleId, sn, en, pos, dur) }
    }

    /**
     * Uses whole seconds, truncated, and shows hours only from 3600 s. For example, 3725000 ms
     * gives 1:02:05 and 65000 ms gives 1:05.
     */
    private fun fmt(ms: Int): String {
        val t = ms / 1000
        return if (t >= 3600) "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60)
        else "%d:%02d".format(t / 60, t % 60)
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    // Пульт: OK — пауза/play, влево/вправо — перемотка, пока фокус не на кнопках
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // free is true when nothing or the video itself has focus. Only then do OK and left/right
        // control playback; otherwise they move focus. The media play/pause key works whatever has
        // focus.
        val free = currentFocus.let { it == null || it === video }
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { toggle(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (free) { toggle(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (free) { seekBy(-10); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (free) { seekBy(10); return true }
        }
        // Key-up events, other keys, and OK or the arrows while a button has focus all go to
        // normal handling.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Restarts the tick. If the user had been playing, it seeks to lastPos, which onPause stored,
     * before starting.
     */
    override fun onResume() {
        super.onResume()
        handler.post(tick)
        if (::cur.isInitialized && playing && !video.isPlaying) { video.seekTo(lastPos); video.start() }
    }

    /**
     * Captures the position before pausing, while the VideoView still reports it.
     */
    override fun onPause() {
        if (::cur.isInitialized) { lastPos = posMs(); saveProgress() }
        video.pause()
        handler.removeCallbacks(tick)
        super.onPause()
    }

    /**
     * Also saves on an explicit finish. saveProgress returns early when no stream was ever
     * started, for example when the stream fetch failed.
     */
    override fun finish() {
        saveProgress()
        super.finish()
    }

    /**
     * Removes every pending callback, tick included, before releasing playback.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        video.stopPlayback()
        super.onDestroy()
    }
}
