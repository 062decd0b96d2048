/*
 * Plays one title, trying a direct stream in the native player first and falling back to a web
 * player page in a WebView. In the web mode, the WebView client blocks ad requests and outbound
 * navigation. After every page load it injects script that clicks skip and play controls, and a
 * one-time chain of native taps runs until a video element shows up. Remote keys are caught in
 * dispatchKeyEvent and turned into seeks, clicks on the focused element, or an on-screen cursor
 * that taps where it stands. playerHost is set when the player URL arrives and exempts that host
 * and its subdomains from blocking.
 */
package ru.mirelia.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayInputStream

import kotlinx.coroutines.launch

/**
 * Started through intent(); an id extra of 0 or a missing one makes onCreate finish at once
 * without loading anything.
 */
class PlayerActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ID = "title_id"
        fun intent(ctx: Context, id: Int) =
            Intent(ctx, PlayerActivity::class.java).putExtra(EXTRA_ID, id)

        /**
         * Request code for the login screen, matched in onActivityResult to decide between
         * reloading and finishing.
         */
        private const val REQ_LOGIN = 1
    }

    private var titleId = 0
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var fsContainer: FrameLayout
    private lateinit var seekL: TextView
    private lateinit var seekR: TextView
    /**
     * Empty until Api.watch returns Ok; until then isAdHost grants no own-host exemption.
     */
    private var playerHost = ""
    /**
     * Guards the native tap chain so it is scheduled after the first onPageFinished only, not
     * after every later page or frame load.
     */
    private var autoTapDone = false

    // Экранный курсор: пульт двигает стрелку, OK жмёт там, где она стоит.
    // Стрелка сама прячется через 8с.
    private lateinit var cursor: View
    private var cursorOn = false
    /**
     * Top-left of the cursor in WebView coordinates, kept within the WebView by moveCursor.
     */
    private var cx = 0f
    private var cy = 0f
    /**
     * Makes the cursor help toast appear once per activity instance.
     */
    private var tipShown = false
    /**
     * Shared by the 8s auto-hide timer and by BACK/MENU. cursorOn drops at once, so arrow keys go
     * back to seeking even while the 250ms fade is still running.
     */
    private val hideCursor = Runnable {
        cursorOn = false
        cursor.animate().alpha(0f).setDuration(250).withEndAction { cursor.visibility = View.GONE }.start()
    }

    // Фуллскрин видео: WebView отдаёт его через onShowCustomView.
    private var fsView: View? = null
    /**
     * Kept so hideFullscreen can tell the WebView that its custom view was dismissed.
     */
    private var fsCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Built on the first touch. A double tap seeks only in the outer thirds: with a width of 1920,
     * x below 640 goes back 10s, x above 1280 goes forward 10s, and the middle does nothing.
     */
    private val gestures by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val w = web.width.toFloat()
                if (e.x < w / 3f) seekBy(-10, left = true)
                else if (e.x > w * 2f / 3f) seekBy(10, left = false)
                return false
            }
        })
    }

    /**
     * Views are bound and the WebView is configured before load() runs, because load() and its
     * callbacks use web, progress and playerHost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Полноэкранный режим; экран не гаснет во время просмотра
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            or android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setImmersive()
        setContentView(R.layout.activity_player)
        LoaderOverlay.attach(this)
        Api.init(this)
        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        fsContainer = findViewById(R.id.fullscreen)
        seekL = findViewById(R.id.seekLeft)
        seekR = findViewById(R.id.seekRight)
        cursor = findViewById(R.id.cursor)
        titleId = intent.getIntExtra(EXTRA_ID, 0)

        // Жесты только подсматриваем — касания идут дальше в WebView (клики плеера),
        // двойной тап по бокам = перемотка для тачскрина.
        web.setOnTouchListener { _, ev -> gestures.onTouchEvent(ev); false }
        // The fullscreen container gets the same listener so double-tap seeking still works while
        // the page shows its video fullscreen.
        fsContainer.setOnTouchListener { _, ev -> gestures.onTouchEvent(ev); false }

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Lets the media start without a real user gesture, so the synthetic clicks from the
        // injected script can start playback.
        s.mediaPlaybackRequiresUserGesture = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.userAgentString = s.userAgentString + ""
        // Lets the WebView take key focus, so elements inside the page can be focused with the
        // remote.
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        web.webViewClient = object : WebViewClient() {
            // Рекламные запросы (по хосту или маркерам в URL) глушим пустым ответом.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
                // Requests without a host pass through untouched.
                val host = r.url.host ?: return null
                if (!isAdHost(host) && !isAdUrl(r.url.toString().lowercase())) return null
                // A matched request gets an empty 200-style body instead of going to the network,
                // so the page sees a completed but empty load.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            // Returning true cancels the navigation. URLs without a host are cancelled, and the
            // player's own host and its subdomains always load. Other hosts are cancelled if they
            // are ad hosts or match none of the listed substrings.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val host = r.url.host ?: return true
                val baseHost = playerHost
                if (host == baseHost || host.endsWith(".$baseHost")) return false
                val allowed = listOf("cinemar", "stravers", "kinogo", "streaming",
                    "collaps", "kodik", "alloha", "", "apicdn")
                if (isAdHost(host) || allowed.none { host.contains(it) }) {
                    return true // блокируем внешние уводящие переходы
                }
                return false   // доверенный плеерный хост — пусть грузит сам
            }

            override fun onPageFinished(view: WebView, url: String) {
                LoaderOverlay.hide(this@PlayerActivity)
                // Re-run on every finished page. The script swallows dblclick, adds a focus
                // outline, and every 800ms clicks the first visible skip control or "Пропустить"
                // button. go() runs at 0, 1.2, 3, 5, 7, 9, 12 and 15s. A paused video gets
                // synthetic pointer, touch and mouse events on the center element and up to three
                // of its ancestors. A playing video gets one mouseleave/mouseout pass after 3.5s
                // to hide the controls. With no video, a known play button is clicked, or the
                // center if none is found.
                view.evaluateJavascript(
                    """(function(){
  // даблтап у нас — перемотка; глушим dblclick, чтобы плеер
  // не дёргал свой фулскрин на второй тап
  document.addEventListener('dblclick',function(e){
    e.preventDefault();e.stopPropagation();
  },true);
  // Свои стили на .playlist-* не вешаем: у разных PlayerJS разметка
  // выпадающих списков другая — наши правила ломали попап серий/озвучки.
  var st=document.createElement('style');
  st.textContent=[
    // пункт плеера в фокусе пульта — оранжевая рамка
    'a:focus,button:focus,input:focus,[tabindex]:focus{outline:3px solid #FF6B35!important;outline-offset:2px!important}'
  ].join('');
  document.head.appendChild(st);
  // авто-скип прероллов: кнопки *skip*/VAST и элементы «Пропустить»
  setInterval(function(){
    try{
      var cand=document.querySelectorAll('[class*="skip" i],[id*="skip" i],[class*="vast_skip" i],[data-role="skip"],button[aria-label*="skip" i]');
      for(var i=0;i<cand.length;i++){var b=cand[i];
        if(b&&b.offsetParent!==null&&!b.disabled){b.click();break;}
      }
      var txt=document.querySelectorAll('button,div[role="button"],[class*="vast"] *,[class*="ad-"] *');
      for(var j=0;j<txt.length;j++){var el=txt[j];
        if(el.offsetParent!==null&&/^\s*пропустить\s*$/i.test(el.textContent||'')){el.click();break;}
      }
    }catch(e){}
  },800);
  var hideDone=false;
  var hide=function(){
    if(hideDone)return;hideDone=true;
    var v=document.querySelector('video');if(!v)return;
    var t=[v,v.parentElement,document.body,document.documentElement];
    for(var i=0;i<t.length;i++){var el=t[i];if(!el)continue;
      try{el.dispatchEvent(new MouseEvent('mouseleave',{bubbles:true}));
          el.dispatchEvent(new MouseEvent('mouseout',{bubbles:true}));}catch(e){}
    }
  };
  // клик по элементу в центре экрана — PlayerJS переключает play сам,
  // поэтому его оверлей и состояние остаются консистентными (v.play() их ломал)
  var centerClick=function(){
    var cx=innerWidth/2, cy=innerHeight/2;
    var el=document.elementFromPoint(cx,cy);
    var types=['pointerdown','touchstart','mousedown','pointerup','touchend','mouseup','click'];
    for(var t=el,i=0;t&&i<4;i++,t=t.parentElement){
      types.forEach(function(ty){
        try{
          var E=ty.indexOf('touch')===0&&window.TouchEvent?TouchEvent:(ty.indexOf('pointer')===0&&window.PointerEvent?PointerEvent:MouseEvent);
          t.dispatchEvent(new E(ty,{bubbles:true,cancelable:true,view:window,clientX:cx,clientY:cy}));
        }catch(e){}
      });
    }
  };
  var go=function(){
    var v=document.querySelector('video');
    if(v){
      if(v.paused){
        window.__pt=(window.__pt||0)+1;
        centerClick();
      } else {
        setTimeout(hide,3500);
        return;
      }
    } else {
      // плеер ещё не собран или внутри iframe — жмём кнопку или центр
      var s=document.querySelector('.vjs-big-play-button,.jw-icon-playback,.jw-display-icon-container,.play-button,.btn-play,.play,.faplay,[class*="play-btn"],[class*="play_button"],button[class*="play"],[data-role="play"]');
      if(s)s.click(); else centerClick();
    }
  };
  // плеер собирается JS асинхронно — ретраим до ~15 секунд
  go();setTimeout(go,1200);setTimeout(go,3000);setTimeout(go,5000);
  setTimeout(go,7000);setTimeout(go,9000);setTimeout(go,12000);setTimeout(go,15000);
})();""", null)
                // однократно через 2с проверяем, появился ли <video>, и при необходимости тапаем
                if (!autoTapDone) {
                    // Set before posting, so a second onPageFinished within the 2s delay cannot
                    // start a second chain.
                    autoTapDone = true
                    // Starts six checks: attempts 6, 5, 4, 3, 2 and 1 at about 2, 5, 8, 11, 14 and
                    // 17s, stopping early once a video is found.
                    web.postDelayed({ tapIfNoVideo(6) }, 2000)
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The spinner stays visible for every partial progress value and hides only at
                // 100.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
            // The page's fullscreen video is moved into our container. The view and callback are
            // stored for hideFullscreen, which Back and onHideCustomView both use.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                fsView = view
                fsCallback = callback
                view.setBackgroundColor(Color.BLACK)
                // Re-applied because entering fullscreen can bring the system bars back.
                setImmersive()
                fsContainer.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                fsContainer.visibility = View.VISIBLE
            }
            override fun onHideCustomView() { hideFullscreen() }
        }

        // Runs after both clients are installed, so the first page load already goes through the
        // ad filter and the script injection.
        if (titleId == 0) finish() else load()
    }

    /**
     * Has two phases, chosen by the "force_web" extra on the activity's own intent, so the phase
     * survives the recursive call and a reload after login.
     */
    private fun load() {
        progress.visibility = View.VISIBLE
        // Сначала пробуем нативный плеер, при неудаче — iframe в WebView.
        if (!intent.getBooleanExtra("force_web", false)) {
            lifecycleScope.launch {
                val s = Api.stream(titleId)
                // Only a non-blank file URL counts as a native stream; anything else falls back to
                // the web player.
                if (s != null && s.stream.file.isNotBlank()) {
                    // Передаём уже полученный поток нативному плееру
                    NativePlayerActivity.setPendingInfo(titleId to s)
                    startActivity(NativePlayerActivity.intent(this@PlayerActivity, titleId, null))
                    finish()
                } else {
                    // нативный поток недоступен — фолбэк на iframe в WebView
                    intent.putExtra("force_web", true)
                    load()
                }
            }
            // Keeps the web branch from starting while the native attempt is still in flight.
            return
        }
        // Веб-плеер: получаем ссылку на плеер и грузим её в WebView.
        lifecycleScope.launch {
            when (val r = Api.watch(titleId)) {
                is WatchResult.Ok -> {
                    // Set before loadUrl, so the first navigation and its sub-requests are already
                    // judged against the player host.
                    playerHost = Uri.parse(r.url).host ?: ""
                    web.loadUrl(r.url, mapOf("Referer" to "https://streaming.example/"))
                }
                is WatchResult.AuthRequired -> {
                    progress.visibility = View.GONE
                    // Login outcome arrives in onActivityResult: success calls load() again in
                    // whatever phase force_web holds, anything else finishes.
                    startActivityForResult(LoginActivity.intent(this@PlayerActivity), REQ_LOGIN)
                }
                is WatchResult.SubscriptionRequired ->
                    dialog(getString(R.string.need_subscription), getString(R.string.need_subscription_sub))
                is WatchResult.NoPlayer ->
                    dialog(getString(R.string.not_released),
                        "Попробуйте позже — данные обновляются автоматически.")
                is WatchResult.Error -> dialog("", r.message)
            }
        }
    }

    /**
     * Both the button and cancelling close the dialog and finish the activity, so every error path
     * ends the player.
     */
    private fun dialog(title: String?, msg: String?) {
        AlertDialog.Builder(this)
            .setTitle(title).setMessage(msg)
            .setPositiveButton("") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Also called when no fullscreen is active; it then only hides the container and re-applies
     * the immersive flags. An exception from the callback is swallowed, so teardown still
     * completes.
     */
    private fun hideFullscreen() {
        fsView?.let { fsContainer.removeView(it) }
        fsView = null
        fsContainer.visibility = View.GONE
        try { fsCallback?.onCustomViewHidden() } catch (_: Exception) {}
        fsCallback = null
        setImmersive()
    }

    /**
     * Sticky immersive mode; swiped-in bars hide again by themselves, and the flags are re-applied
     * after fullscreen changes and on focus.
     */
    private fun setImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs or the login screen, which may have shown the system
        // bars.
        if (hasFocus) setImmersive()
    }

    // Хост рекламы/трекинга; собственный хост плеера рекламным не считается.
    private fun isAdHost(host: String): Boolean {
        val baseHost = playerHost
        // Own-host exemption is checked first and on the host as given. With playerHost
        // "player.tv", "s1.player.tv" returns false before any substring test.
        if (baseHost.isNotEmpty() && (host == baseHost || host.endsWith(".$baseHost"))) return false
        val h = host.lowercase()
        return h.startsWith("") || h.startsWith("") || h.startsWith("") ||
            h.contains("") || h.contains("") || h.contains(".adserver") ||
            h.contains("vast") || h.contains("preroll") ||
            h.contains("syndication") || h.contains("doubleclick") || h.contains("popads") ||
            h.contains("popcash") || h.contains("adsterra") || h.contains("propeller") ||
            h.contains("exoclick") || h.contains("trafficjunky") || h.contains("juicyads") ||
            h.contains("ero-advertising") || h.contains("onclickads") || h.contains("banners") ||
            h.contains("yandex_metrica") || h.contains("mc.yandex") || h.contains("analytics") ||
            h.contains("") || h.contains("moatads") || h.contains("imasdk") ||
            h.contains("vads") || h.contains("v-paid")
    }

    private fun isAdUrl(u: String): Boolean {
        // The caller passes the URL already lowercased, so the substrings match anywhere in it,
        // query string included.
        return u.contains("vast") || u.contains("preroll") || u.contains("") ||
            u.contains("") || u.contains("") || u.contains("adserver") ||
            u.contains("advertis") || u.contains("adman") || u.contains("banner") ||
            u.contains("yandex_metrica") || u.contains("imasdk") ||
            (u.contains("") && !u.contains("") && !u.contains("load"))
    }

    // Перемотка <video> на delta секунд; подсказку показываем, только если видео нашлось.
    fun seekBy(delta: Int, left: Boolean) {
        // Only a video in the top document is found; without one the script returns 0 and no hint
        // is shown. The result is clamped to 0..duration: currentTime 4 with delta -10 gives 0.
        web.evaluateJavascript(
            "(function(){var v=document.querySelector('video');if(!v)return 0;var t=v.currentTime+($delta);if(t<0)t=0;if(v.duration&&t>v.duration)t=v.duration;v.currentTime=t;return 1;})()"
        ) { r -> if (r?.trim() == "1") showSeekHint(left) }
    }

    private fun showSeekHint(left: Boolean) {
        val v = if (left) seekL else seekR
        // Cancelling the running fade lets repeated seeks restart the hint, which stays for 650ms
        // and then fades over 250ms.
        v.animate().cancel()
        v.alpha = 1f
        v.visibility = View.VISIBLE
        v.animate().alpha(0f).setStartDelay(650).setDuration(250)
            .withEndAction { v.visibility = View.GONE }.start()
    }

    // Пока <video> на странице нет, повторяем проверку раз в 3с, пока не кончатся попытки.
    private fun tapIfNoVideo(attemptsLeft: Int) {
        // Posted callbacks can fire after the activity has finished, so the WebView must not be
        // touched then.
        if (isFinishing || isDestroyed) return
        web.evaluateJavascript(
            "(function(){var v=document.querySelector('video');return v?'found':'novideo';})()"
        ) { state ->
            // результат приходит JSON-строкой в кавычках
            if (state?.trim()?.removeSurrounding("\"") == "novideo") {
                // на первых двух попытках — нативный тап по центру WebView
                if (attemptsLeft >= 5) tapCenter()
                // Stops once attemptsLeft reaches 1, so one chain started with 6 makes six checks
                // at most.
                if (attemptsLeft > 1) {
                    web.postDelayed({ tapIfNoVideo(attemptsLeft - 1) }, 3000)
                }
            }
        }
    }

    // Нативный тап в указанную точку — dispatchTouchEvent в верхнюю вью
    // (fsView если плеер в фуллскрине, иначе web).
    private fun tapAt(x: Float, y: Float) {
        // Down and up share one down time, with the up 80ms later, so the target sees a single
        // short tap. Each event is recycled after dispatch.
        val t = SystemClock.uptimeMillis()
        val target: View = fsView ?: web
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        target.dispatchTouchEvent(down)
        down.recycle()
        val up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0)
        target.dispatchTouchEvent(up)
        up.recycle()
    }

    private fun tapCenter() {
        // The center is always taken from the WebView's size, even when the tap goes to the
        // fullscreen view.
        val cx = web.width / 2f
        val cy = web.height / 2f
        tapAt(cx, cy)
    }

    // ---- курсор и пульт --------------------------------------------------

    private fun moveCursor(dx: Float, dy: Float, repeat: Int) {
        // The first call places the cursor near the WebView center and fades it in. It also sends
        // wakeControls and shows the help toast once. Later calls cancel a fade that is still
        // running.
        if (!cursorOn) {
            cursorOn = true
            cx = web.width / 2f - 15f
            cy = web.height / 2f - 15f
            cursor.x = cx
            cursor.y = cy
            cursor.visibility = View.VISIBLE
            cursor.alpha = 0f
            cursor.animate().alpha(1f).setDuration(100).start()
            wakeControls()
            if (!tipShown) {
                tipShown = true
                Toast.makeText(this, "Курсор: стрелки — движение, OK — клик", Toast.LENGTH_LONG).show()
            }
        } else cursor.animate().cancel()
        // зажим стрелки ускоряет: первый шаг 46px, дальше до 240px
        val step = (46f + repeat * 34f).coerceAtMost(240f)
        // coerceAtLeast(0) keeps the range valid when the WebView is narrower than 24px or not yet
        // laid out, since coerceIn throws if max is below min.
        cx = (cx + dx * step).coerceIn(0f, (web.width - 24f).coerceAtLeast(0f))
        cy = (cy + dy * step).coerceIn(0f, (web.height - 24f).coerceAtLeast(0f))
        cursor.x = cx
        cursor.y = cy
        // Every move restarts the 8s auto-hide timer.
        cursor.removeCallbacks(hideCursor)
        cursor.postDelayed(hideCursor, 8000)
    }

    /**
     * Called only when the cursor first appears, so the player's control bar is visible for
     * aiming.
     */
    private fun wakeControls() {
        // mousemove у нижнего края — плеер показывает контрол-бар
        web.evaluateJavascript(
            "(function(){try{var e=new MouseEvent('mousemove',{clientX:innerWidth/2,clientY:innerHeight*0.9,bubbles:true});document.dispatchEvent(e);}catch(_){}})()",
            null
        )
    }

    // Клавиши пульта перехватываем в dispatchKeyEvent, до того как их получит WebView.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled here; key-up of the same keys still goes to super and on to the
        // WebView.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // With the cursor shown, BACK only hides it. Otherwise it falls through to super
                // and reaches onBackPressed.
                if (cursorOn) {
                    hideCursor.run()
                    return true
                }
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (cursorOn) moveCursor(1f, 0f, event.repeatCount) else seekBy(10, false)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (cursorOn) moveCursor(-1f, 0f, event.repeatCount) else seekBy(-10, true)
                return true
            }
            // Up/down and the volume keys are always consumed to move or show the cursor, so they
            // never change the volume here.
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_VOLUME_UP -> { moveCursor(0f, -1f, event.repeatCount); return true }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN -> { moveCursor(0f, 1f, event.repeatCount); return true }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Only the first press taps; holding OK until repeatCount 6 shows the cursor
                // instead. With the cursor on, the tap goes at a fixed offset from its top-left
                // corner.
                if (event.repeatCount == 0) {
                    if (cursorOn) tapAt(cx + 8f, cy + 6f) else okTap()
                } else if (event.repeatCount == 6 && !cursorOn) {
                    moveCursor(0f, 0f, 0) // зажатый OK без курсора — показываем курсор
                }
                return true
            }
            KeyEvent.KEYCODE_M,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO -> {
                // These keys toggle the cursor; moveCursor(0, 0, 0) shows it without moving it.
                if (cursorOn) hideCursor.run() else moveCursor(0f, 0f, 0)
                return true
            }
        }
        // Keys not handled above reach the WebView and the default activity handling.
        return super.dispatchKeyEvent(event)
    }

    // OK: если пульт навёл на кнопку — кликаем её, иначе классический тап по центру
    private fun okTap() {
        // The focused page element is clicked and then blurred, so the next OK does a center tap
        // unless the remote focuses something again. Body and document count as no focus.
        web.evaluateJavascript(
            "(function(){var a=document.activeElement;" +
            "if(a&&a!==document.body&&a!==document.documentElement){a.click();a.blur();return 1;}return 0;})()"
        ) { r -> if (r?.trim() != "1") tapCenter() }
    }

    override fun onBackPressed() {
        // Order matters: leave fullscreen first, then page history, and only then close the
        // activity.
        when {
            fsView != null -> hideFullscreen()
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to super.
        if (requestCode == REQ_LOGIN) {
            if (resultCode == RESULT_OK) load() else finish()
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, which stops its page scripts and timers
        // along with it.
        web.destroy()
        super.onDestroy()
    }
}
