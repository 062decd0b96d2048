package ru.mirelia.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils

/**
 * Лоадер-оверлей с вращающимся кольцом. Вставляется в contentBox активити,
 * а если его нет — в decorView.
 */
object LoaderOverlay {

    /**
     * Marker matched by identity, so only an overlay made here is found or removed.
     */
    private val TAG = Any()
    /** Жёсткий таймаут: если hide() не сработал раньше — лоадер сам пропадёт. */
    private const val SAFETY_MS = 15_000L

    /**
     * Вставляет оверлей. Возвращает его или null в случае ошибки.
     * При instant = false оверлей плавно проявляется.
     */
    fun attach(a: Activity, instant: Boolean = true): View? {
        return try {
            // Drops any earlier overlay at once, so one window holds at most one.
            hide(a, animate = false)
            val decor = a.window.decorView as ViewGroup
            // hide searches from decorView, which finds the overlay in either container.
            val container = (a.findViewById<View>(R.id.contentBox) as? ViewGroup) ?: decor

            val v = a.layoutInflater.inflate(R.layout.loader_overlay, container, false)
            v.tag = TAG
            container.addView(v)
            v.findViewById<View>(R.id.loaderRing)?.startAnimation(
                AnimationUtils.loadAnimation(a, R.anim.pl_ring)
            )
            if (!instant) {
                v.alpha = 0f
                v.animate().alpha(1f).setDuration(280L).start()
            }
            // Аварийный выключатель — если hide не вызовется,
            // через 15 сек убираем сами.
            v.postDelayed({ if (v.tag === TAG && v.parent === container) hide(a) }, SAFETY_MS)
            v
        } catch (e: Throwable) {
            null // лоадер — вещь вторичная; не даём ему уронить активити
        }
    }

    /** Вставить лоадер с плавным появлением, если его ещё нет. */
    fun show(a: Activity) {
        try {
            val decor = a.window.decorView as? ViewGroup ?: return
            // Unlike attach, keeps an overlay that is already shown instead of replacing it.
            if (decor.findViewWithTag<View>(TAG) != null) return
            attach(a, instant = false)
        } catch (_: Throwable) { }
    }

    fun hide(a: Activity, animate: Boolean = true) {
        try {
            val decor = a.window.decorView as? ViewGroup ?: return
            val v = decor.findViewWithTag<View>(TAG) ?: return
            // Cleared first so a fading overlay is not found again and its timer stays idle.
            v.tag = null
            v.animate().cancel()
            if (!animate) {
                (v.parent as? ViewGroup)?.removeView(v)
                return
            }
            v.animate().alpha(0f).setDuration(420L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction { (v.parent as? ViewGroup)?.removeView(v) }
                .start()
        } catch (_: Throwable) { }
    }
}
