/*
 * A custom view that draws a bitmap scaled by base × zoom and shifted by (tx, ty), overlays
 * rectangles given in image pixels, and turns touches into pan, pinch or double-tap zoom, box
 * taps, rectangle drawing, or vertical page swipes. Each touch goes first to the scale detector,
 * then either to handleDraw in drawMode or to the gesture detector while no pinch runs. Screen and
 * image coordinates relate as screen = image × base × zoom + (tx, ty), and transform changes end
 * in clamp. pullY collects vertical drag that clamp refused, and on lift it or a recorded fling
 * becomes the onSwipe direction.
 */
package com.quatato.docscan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 分析プレビュー用の自前ズーム＆パン（ピンチ / ダブルタップ / パン / ドラッグ選択）。
 * 外部依存ゼロの ScaleGestureDetector + GestureDetector のみで実装。
 *  - 1本指パン → 画像を移動
 *  - 2本指ピンチ → 拡大縮小、ダブルタップ → 2.5倍 ⇄ 全体表示
 *  - drawMode 時は1本指がズームでなく「矩形ドラッグ」→ 新領域（画像座標）を通知
 */
class ZoomImageView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * The setter calls reset, so a new image comes back fitted and centered with zoom 1.
     */
    var bitmap: Bitmap? = null; set(value) { field = value; reset() }   // プレビュー画像（拾いは画像ピクセル座標）
    /**
     * Switching mode drops any half-drawn rectangle, so a drag begun in one mode cannot finish in
     * the other.
     */
    var drawMode = false; set(value) { field = value; drawing = false; draft = null; invalidate() }   // 矩形ドラッグで領域追加
    var onRegion: ((RectF) -> Unit)? = null   // 確定した画像座標の矩形
    var boxes: List<RectF> = emptyList(); set(value) { field = value; invalidate() }   // 枠オーバーレイ（画像pxで渡す）
    var selected = -1; set(value) { field = value; invalidate() }   // ズーム回転中の対象枠（オレンジ）
    var onBoxTap: ((Int) -> Unit)? = null   // 枠をタップ → インデックス（対象切替）
    var onSwipe: ((Int) -> Unit)? = null   // 縦フリック＝回転の連続送り（1=次 / -1=前）

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val boxFill = Paint().apply { style = Paint.Style.FILL; color = 0x2212A594 }
    private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF12A594.toInt() }
    private val selFill = Paint().apply { style = Paint.Style.FILL; color = 0x55FF7A00 }
    private val selLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFF7A00.toInt() }
    private val dp = resources.displayMetrics.density
    /**
     * Example: a 1000×2000 bitmap in a 500×800 view gives min(0.5, 0.4) = 0.4, so zoom 1 means the
     * whole page fits.
     */
    private var base = 1f   // ビット全体を可視に収める基準倍率
    private var zoom = 1f   // ユーザ倍率
    private var tx = 0f
    private var ty = 0f

    // 矩形ドラッグ用
    private var startX = 0f
    private var startY = 0f
    private var drawing = false
    private var draft: RectF? = null
    private val draftFill = Paint().apply { style = Paint.Style.FILL; color = 0x33FF7A00 }
    private val draftLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFF7A00.toInt() }

    /** プレビュー差し替え。ズーム/パンは維持。atTop=true で上端、false で下端に揃える。 */
    fun swapKeepZoom(b: Bitmap?, atTop: Boolean) {
        val z = zoom
        val txKeep = tx
        bitmap = b   // 副作用の reset() が倍率を巻き戻すので、先に保持してから差し替え（維持したいのはズームと横パン）
        // The early return leaves the bitmap fitted when layout is missing or the old view was
        // essentially unzoomed (within 1.01).
        if (b == null || width == 0 || height == 0 || z <= 1.01f) return
        zoom = z.coerceIn(1f, maxZoom)
        tx = txKeep   // reset で中央寄せになった横パンを元に戻す
        // 高さ方向は上端または下端に合わせる
        ty = if (atTop) 0f else height - b.height * base * zoom
        clamp()
        invalidate()
    }

    /**
     * Converts the box center to screen coordinates and pans it to the view center only if it lies
     * off screen; clamp may stop short at the image edges.
     */
    fun focusOn(index: Int) {
        val r = boxes.getOrNull(index) ?: return
        val s = base * zoom
        val cx = r.centerX() * s + tx
        val cy = r.centerY() * s + ty
        if (cx < 0 || cx > width || cy < 0 || cy > height) {   // 画面外のときだけ中央へ（触り直しで勝手に動かさない）
            tx += width / 2f - cx; ty += height / 2f - cy
            clamp()
        }
        invalidate()
    }

    // 上方向カーテン（上方向へスクロール＝画像が上へ抜ける）→ 次へ。下カーテン → 前への予兆
    private var pullY = 0f       // >0 下スクロール（=上カーテン） / <0 上スクロール
    /**
     * Set only in onFling, read and cleared when the finger lifts in onTouchEvent.
     */
    private var flingDir = 0     // フリング確定 1=次(上) / -1=前(下) / 0=なし

    /** 1本指ドラッグで矩形を描いて新領域を通知 */
    private fun handleDraw(e: MotionEvent) {
        val b = bitmap ?: return
        val s = base * zoom
        // Touch points are mapped into image pixels and limited to the bitmap, so a reported
        // rectangle never extends past the image.
        val wx = ((e.x - tx) / s).coerceIn(0f, b.width.toFloat())
        val wy = ((e.y - ty) / s).coerceIn(0f, b.height.toFloat())
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { drawing = true; startX = wx; startY = wy; draft = null }
            MotionEvent.ACTION_MOVE -> if (drawing && e.pointerCount == 1) {
                // min/max normalise the corners, so dragging in any direction yields positive
                // width and height.
                draft = RectF(minOf(startX, wx), minOf(startY, wy), maxOf(startX, wx), maxOf(startY, wy))
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val r = draft
                // The size test is in screen units: at higher zoom a smaller image region still
                // passes the 14 dp minimum.
                val ok = drawing && r != null && r.width() * s > 14 * dp && r.height() * s > 14 * dp
                drawing = false; draft = null; invalidate()
                if (ok) onRegion?.invoke(r!!)   // 小さすぎるドラッグは無視
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { drawing = false; draft = null; invalidate() }
        }
    }

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Last focus point; onScale pans by how far the fingers' midpoint moved before applying
        // the scale.
        private var lfx = 0f; private var lfy = 0f
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { lfx = d.focusX; lfy = d.focusY; return true }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            tx += d.focusX - lfx; ty += d.focusY - lfy   // 連続的にパン
            lfx = d.focusX; lfy = d.focusY
            zoomAt(d.focusX, d.focusY, zoom * d.scaleFactor)
            return true
        }
    })

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true   // 全ジェスチャでtrue必須（onScroll/onFlingが呼ばれる条件）
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Zoomed in beyond 1.05 resets; otherwise zooms around the tap to at least 2.5, or
            // 1/base if larger (bitmap pixels shown one-to-one), capped at maxZoom.
            if (zoom > 1.05f) reset() else zoomAt(e.x, e.y, min(maxZoom, max(2.5f, 1f / base)))
            return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val bc = onBoxTap ?: return false
            val s = base * zoom
            val imgX = (e.x - tx) / s   // 画面→画像座標
            val imgY = (e.y - ty) / s
            // Padding in image pixels: 8 dp divided by the current scale, so the hit margin looks
            // the same at every zoom.
            val pad = 8f * dp / s       // 薄い線を当てやすく（画面で約8dp相当）
            var best = -1; var bestArea = Float.MAX_VALUE   // 重なりは小さい枠優先（外枠に吸われない）
            boxes.forEachIndexed { i, r ->
                if (imgX in (r.left - pad)..(r.right + pad) && imgY in (r.top - pad)..(r.bottom + pad)) {
                    val a = r.width() * r.height(); if (a < bestArea) { bestArea = a; best = i }
                }
            }
            if (best >= 0) bc(best)
            // Consumes the tap even when no box is hit; false only when there is no listener.
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            tx -= dx
            // カーテン表示中は、同じ向きならカーテンを伸ばし、逆向きならカーテンを先にリセット
            var d = -dy
            if (onSwipe != null && pullY != 0f) {
                d += pullY
                // Example: pullY = 30, dy = −10 gives d = 40, same sign, so the curtain grows to
                // 40 and the image stays; dy = 50 gives d = −20, so the curtain clears and the
                // image moves by −20.
                if ((d > 0) == (pullY > 0) && d != 0f) { pullY = d; d = 0f } else pullY = 0f
            }
            val want = ty + d
            ty = want; clamp()
            // 端/全体フィットで止められた縦移動の分をカーテンに回す
            if (onSwipe != null && abs(dy) > abs(dx) && want != ty) pullY += want - ty
            invalidate()
            return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // 縦の勢い＋カーテン表示中＝ページ送り
            if (pullY != 0f && abs(vy) > abs(vx) && abs(vy) > 1500f * dp / 2.6f &&
                (vy > 0) == (pullY > 0)) {
                flingDir = if (vy < 0) 1 else -1   // 上フリング=next、下=prev
            }
            return true
        }
    })

    /**
     * Example: base 0.4 gives max(4, 7.5) = 7.5.
     */
    private val maxZoom get() = max(4f, 3f / base)   // 小画像でもある程度は寄れるよう下限を持つ

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = reset()

    private fun reset() {
        val b = bitmap
        // base is recomputed only with a bitmap and a laid-out size; otherwise the previous value
        // stays.
        if (b != null && width > 0 && height > 0) base = min(width.toFloat() / b.width, height.toFloat() / b.height)
        zoom = 1f; tx = 0f; ty = 0f; clamp(); invalidate()
    }

    private fun zoomAt(fx: Float, fy: Float, target: Float) {
        val newZ = target.coerceIn(1f, maxZoom)
        val k = newZ / zoom
        // Keeps the image pixel under (fx, fy) fixed: fx = 100, tx = 0, zoom 1→2 gives tx = 100 −
        // 200 = −100.
        tx = fx - (fx - tx) * k
        ty = fy - (fy - ty) * k
        zoom = newZ
        clamp(); invalidate()
    }

    private fun clamp() {
        val b = bitmap ?: return
        val s = base * zoom
        val cw = b.width * s; val ch = b.height * s
        // Smaller than the view → centered; larger → panning limited so no gap shows, e.g. cw =
        // 1000, width = 500 keeps tx in [−500, 0].
        tx = if (cw <= width) (width - cw) / 2f else tx.coerceIn(width - cw, 0f)
        ty = if (ch <= height) (height - ch) / 2f else ty.coerceIn(height - ch, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        val s = base * zoom
        canvas.save()
        // The curtain shifts the drawing by 0.6 × pullY, the same factor onTouchEvent uses, so the
        // 72 dp threshold applies to visible movement.
        canvas.translate(tx, ty + pullY * 0.6f)   // ドラッグ分だけ画像が追従（rubber-band）
        canvas.scale(s, s)
        canvas.drawBitmap(b, 0f, 0f, paint)
        if (boxes.isNotEmpty()) {
            // The canvas is scaled by s, so dividing by s keeps line widths constant on screen.
            boxLine.strokeWidth = 1.5f * dp / s   // 画面ピッチを画像座標で割って一定の見た目幅
            selLine.strokeWidth = 2.5f * dp / s
            boxes.forEachIndexed { i, r ->
                if (i != selected) { canvas.drawRect(r, boxFill); canvas.drawRect(r, boxLine) }
            }
            // The selected box is drawn after the others so it stays on top.
            boxes.getOrNull(selected)?.let {   // ズーム回転対象は濃いオレンジで強調
                canvas.drawRect(it, selFill); canvas.drawRect(it, selLine)
            }
        }
        draft?.let { r ->
            draftLine.strokeWidth = 2.5f * dp / s
            canvas.drawRect(r, draftFill)
            canvas.drawRect(r, draftLine)
        }
        canvas.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        // The scale detector has already seen the event, so pinch zoom still works in drawMode,
        // while one-finger input draws instead of panning.
        if (drawMode) { handleDraw(e); return true }
        if (e.actionMasked == MotionEvent.ACTION_POINTER_DOWN) { pullY = 0f; invalidate() }   // 指が増えたらカーテン無効
        // The gesture detector is skipped during a pinch so its scroll does not pan on top of the
        // scale detector's own panning.
        if (!scaler.isInProgress) gestures.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Order matters: cancel wins, then a curtain beyond 72 dp visible, then a recorded
            // fling.
            val dir = when {
                e.actionMasked == MotionEvent.ACTION_CANCEL -> 0   // キャンセルはページ送りしない（カーテンも素直に戻す）
                pullY * 0.6f < -72 * dp -> 1                       // 上カーテン → 次へ
                pullY * 0.6f >  72 * dp -> -1                      // 下カーテン → 前へ
                else -> flingDir                                   // サッ（ゆっくり引っ張りはカーテンだけ）
            }
            // State is cleared before the callback, so a callback that swaps the bitmap starts
            // with no curtain or pending fling.
            pullY = 0f; flingDir = 0; invalidate()
            if (dir != 0) onSwipe?.invoke(dir)
        }
        return true
    }
}
