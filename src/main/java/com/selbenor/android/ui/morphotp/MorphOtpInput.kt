/*
 * Hosts an OtpEngine, drives it every frame, and paints the code cells with android.graphics calls
 * inside a Compose drawBehind. A frame loop feeds bounded time deltas into engine.step. drawRow
 * and drawSuccess then read the engine's animated values back: merge, errorAmt, check, burst and
 * each cell's fill, lit, focus, leave and roll. Focus requests and haptic callbacks from the
 * engine are bridged to the platform view and keyboard. The canvas is scaled by density and moved
 * to the centre of the drawing area, so every literal size below is in dp.
 */
package com.selbenor.android.ui.morphotp

import android.graphics.Canvas
import android.graphics.Path
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import com.selbenor.android.ui.L
import com.selbenor.android.ui.rememberReducedMotion
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// ─── theme
private const val INK = 0xFF0C0D10.toInt()
private const val ACCENT = 0xFF7CF2C5.toInt()
private const val BACKGROUND = 0xFF0C0D10.toInt()
private const val CELL_FILL = 0xFF16171C.toInt()
private const val CELL_FILLED = 0xFF1D1E24.toInt()

/**
 * ACCENT is opaque, so the border alpha works out to round(255 × 0.34) = 87.
 */
private val ACTIVE_BORDER = withAlpha(ACCENT, 0.34f)  // 激活框边：半透明 ACCENT

private const val DIGIT_INK = 0xFFF4F5F7.toInt()
private const val CELL_ERROR = 0xFF35161A.toInt()
private const val ERROR = 0xFFFF5A5F.toInt()

internal val Paper = Color(0xFFF4F5F7)
internal val Accent = Color(ACCENT)

/**
 * Blur mask filters are only set when this holds; otherwise the cursor halo is skipped and digits
 * get no blur.
 */
private val CAN_BLUR = Build.VERSION.SDK_INT >= 28

// 在线性光空间（gamma 2.2）中按 t 混合两种 ARGB 颜色；alpha 线性插值
private fun mixColor(a: Int, b: Int, t: Float): Int {
  // Clamping t keeps the result between a and b.
  val d = clamp01(t).toDouble()
  // Each RGB channel is turned into linear light with exponent 2.2, interpolated, then re-encoded;
  // for example, black to white at t = 0.5 gives 0.5^(1/2.2) × 255 ≈ 186 rather than 128.
  fun channel(shift: Int): Int {
    val from = (((a shr shift) and 0xff) / 255.0).pow(2.2)
    val to = (((b shr shift) and 0xff) / 255.0).pow(2.2)
    return ((from + (to - from) * d).pow(1 / 2.2) * 255).roundToInt()
  }
  // ushr reads the alpha of opaque (negative) Ints as 0..255; alpha is interpolated without gamma.
  val alpha = (a ushr 24) and 0xff
  return ((alpha + (((b ushr 24) and 0xff) - alpha) * d).roundToInt() shl 24) or
    (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
}

// 按比例缩放颜色原有的 alpha
private fun withAlpha(color: Int, alpha: Float): Int =
  (color and 0xffffff) or ((((color ushr 24) and 0xff) * clamp01(alpha)).roundToInt() shl 24)

/**
 * The opt-in is needed for WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MorphOtpInput(
  modifier: Modifier = Modifier,
  code: String = "481930",
  email: String = "user@mail.example",
  /** 为 true 时引擎自动演示输入流程。 */
  autoPlay: Boolean = false,
  /** 输入完成后提交验证码。 */
  onSubmit: ((String) -> Unit)? = null,
  /** null=验证中；非 null 时把验证结果交给引擎。 */
  verified: Boolean? = null,
  onFinish: (() -> Unit)? = null,
  /** 流程标签，例如“邮箱验证”。 */
  subtitle: String? = null,
  /** 交给引擎的验证完成回调。 */
  onVerified: (() -> Unit)? = null,
  successTitle: String = L("登录成功"),
  emailSuccessText: String = L("邮箱验证成功"),
  resendSeconds: Int = 60,
  /** 验证失败时显示的文字；null 时显示默认文字。 */
  error: String? = null,
  /** 点按“重新发送”时调用；null 时只重新计时。 */
  onResend: (() -> Unit)? = null,
) {
  val reduced = rememberReducedMotion()
  val view = LocalView.current
  val density = LocalDensity.current
  // The engine is rebuilt only when code changes. Every other input is written into it on each
  // recomposition, so newer callbacks and resendSeconds replace old ones without resetting
  // animation state.
  val engine = remember(code) { OtpEngine(code) }
  engine.reduced = reduced
  engine.onVerified = onVerified
  engine.submit = onSubmit
  engine.resendSeconds = resendSeconds
  // Keyed on verified, so each change to true or false calls complete once; null does nothing.
  LaunchedEffect(engine, verified) { verified?.let { engine.complete(it) } }

  // 动效时钟 —— 每帧 dt 上限 0.064 s
  LaunchedEffect(engine, autoPlay) {
    // prev = -1 marks the first frame, which gets dt 0.016. Later a 200 ms stall is capped to
    // 0.064 so animations don't jump. The loop restarts when autoPlay changes and ends when the
    // effect leaves composition.
    var prev = -1L
    while (true) withFrameNanos { t ->
      val dt = if (prev < 0) 0.016 else minOf((t - prev) / 1e9, 0.064)
      prev = t
      engine.step(dt, autoPlay)
    }
  }
  // These are reassigned on each composition so they use the current view; REJECT and CONFIRM need
  // API 30.
  engine.onTap = { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
  engine.onError = {
    if (Build.VERSION.SDK_INT >= 30) view.performHapticFeedback(HapticFeedbackConstants.REJECT)
    else view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
  }
  engine.onSuccess = {
    if (Build.VERSION.SDK_INT >= 30) view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    else view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
  }

  // 绘制用 Paint 复用，避免帧内分配
  val paints = remember { OtpPaints() }

  // 键盘交互：focusRequest > 0 请求焦点并显示键盘，< 0 清除焦点并隐藏键盘
  val focusRequester = remember { FocusRequester() }
  val fm = LocalFocusManager.current
  val kb = LocalSoftwareKeyboardController.current
  val safeInsets = WindowInsets.safeDrawing
  // Insets are divided by density to get dp; the padding keeps the centre of the drawing area
  // inside the safe region.
  val topSafePx = safeInsets.getTop(density)
  val topSafeSp = topSafePx / density.density
  val bottomSafePx = safeInsets.getBottom(density)
  val bottomSafeSp = bottomSafePx / density.density
  val imeVisible = WindowInsets.isImeVisible
  // 把键盘可见性同步给引擎
  SideEffect { engine.imeVisible = imeVisible }
  // Reading intValue here recomposes on change. The effect runs once per distinct value and
  // ignores zero; writing the same value again does not re-run it.
  val focus = engine.focusRequest.intValue
  LaunchedEffect(focus) {
    if (focus > 0) {
      focusRequester.requestFocus()
      kb?.show()
    } else if (focus < 0) {
      fm.clearFocus()
      kb?.hide()
    }
  }

  BoxWithConstraints(
    modifier
      .fillMaxSize()
      .background(Color(BACKGROUND)),
  ) {
    // Row width is maxWidth − 58 dp, kept within 300..336 dp, then converted to px. For example,
    // 360 dp gives 302 dp, or 906 px at density 3.
    val smallPhoneWidthPx =
      ((maxOf(300.dp, maxWidth - 58.dp)).coerceAtMost(336.dp)).value * density.density
    // In that example a cell is min(156, 906 / 6.54 ≈ 138.5) px, and 906 − 6 × 138.5 ≈ 75 < 280,
    // so the layout counts as a small phone.
    val smallPhone =
      maxHeight < 700.dp ||
        smallPhoneWidthPx - 6f * minOf(52f * density.density, smallPhoneWidthPx / 6.54f) < 280f
    val visualScale = if (smallPhone) 0.92f else 1f
    // cellW is in px and is shrunk by 0.92 on small phones; it is divided by density before
    // drawRow uses it.
    val cellW = minOf(52f * density.density * visualScale, smallPhoneWidthPx / 6.54f * visualScale)

    // The header, the dot row, the hidden code field that takes the digits, the status row with
    // resend and the caption are the layers of MorphOtpInputContent.
    with(
      MorphOtpInputContent(
        topSafeSp, engine, density, paints, reduced, focusRequester, bottomSafeSp,
        successTitle, email, error, emailSuccessText, onResend ?: engine::resend,
      ),
    ) { Content() }
  }
}

// ─── 绘制：格子 + 焦点游标 + 数字翻转 + 成功动效 ─────────────────

internal fun drawRow(
  cx: Canvas, e: OtpEngine, p: OtpPaints, cw: Float,
  cx0: Float, cy0: Float, d: Float, reduced: Boolean,
) {
  // The origin moves to the row centre, so cells span y −32..32.
  cx.save()
  cx.translate(cx0, cy0)
  // Once merge passes 1 it tints cells with the accent and fades digits. The border is gone by m =
  // 1/3 and the cursor by m = 0.5. Under reduced motion, box gets 0 so cells stay put, and rf
  // fades the whole row out instead.
  val m = e.merge.float
  val mm = if (reduced) 0f else m                                 // reduced motion：格子不做合并位移
  val rf = if (reduced) 1f - clamp01(m) else 1f                   // reduced motion：以淡出代替合并
  val err = e.errorAmt.float
  // breath ranges 0.10..1.0 with a 1.1 s period of e.now.
  val breath = (Math.cos(e.now * (2.0 * Math.PI) / 1.1f) * 0.45 + 0.55).toFloat()

  e.cells.forEachIndexed { i, k ->
    val b = e.box(i, mm, cw)
    // 格子：b[0] 中心 x，b[1] 宽度，b[2] 圆角上限
    val by = minOf(b[2], minOf(b[1] / 2f, 32f))
    // The corner radius by is capped at half the cell width and at 32.
    p.rect.set(b[0] - b[1] / 2f, -32f, b[0] + b[1] / 2f, 32f)
    // Fill blends from empty to filled, then toward error, then toward the accent for m above 1;
    // all blends are done in linear light.
    val baseFill = mixColor(CELL_FILL, CELL_FILLED, k.fill.float)
    val cell = mixColor(baseFill, CELL_ERROR, err)
    val tinted = if (reduced) cell else mixColor(cell, ACCENT, clamp01(m - 1f))
    p.fill.color = withAlpha(tinted, rf); cx.drawRoundRect(p.rect, by, by, p.fill)
    // The resting rim is white at 20 % once fill passes 0.5, else 9 %; lit moves it toward
    // ACTIVE_BORDER.
    val rest = mixColor(withAlpha(0xFFFFFFFF.toInt(), if (k.fill.float > 0.5f) 0.20f else 0.09f), ACTIVE_BORDER, k.lit.float)
    val rim = mixColor(rest, ERROR, err)
    p.stroke.strokeWidth = 1f
    p.stroke.color = withAlpha(rim, rf * (1f - clamp01(3f * m)))
    // A half-stroke inset keeps the 1 dp stroke inside the cell; sy stays non-negative and fits
    // the rect.
    p.rect.inset(0.5f, 0.5f)
    val sy = maxOf(0f, minOf(by - 0.5f, minOf(p.rect.width() / 2f, p.rect.height() / 2f)))
    cx.drawRoundRect(p.rect, sy, sy, p.stroke)
    // 焦点游标：随 focus 由整格收窄为细条
    val f = k.focus.float; val fe = clamp01(f)
    val wide = cw - 1f
    // As focus goes 0→1, the cursor narrows from cw − 1 to 0.01 and its height drops from 63 to
    // 28, shrinking by up to 45 % more as leave nears 1. At f = 0.5 the height is 49 (before
    // leave).
    val cursorW = maxOf(0.01f, wide + (0.01f - wide) * f)
    val cursorH = (63f - 35f * f) * (1f - k.leave.float * 0.45f)
    val cr = maxOf(0f, minOf(14.5f - 13.25f * f, minOf(cursorW / 2f, cursorH / 2f)))
    val sw = 1f + 1.5f * f
    // The breathing flicker only starts once fe passes 0.75 and is full at 1.
    val flk = 1f + (breath - 1f) * clamp01((fe - 0.75f) / 0.25f)
    val a = k.lit.float * (0.3f + 0.7f * fe) * (1f - k.leave.float) * flk * (1f - clamp01(m * 2f))
    if (a > 0.002f) {
      // Cubic in fe, so the blurred 2.5 dp halo only shows near full focus.
      val aRim = a * fe * fe * fe * 0.7f
      if (CAN_BLUR && aRim > 0.002f) {                            // 外晕：仅在支持模糊时绘制
        p.rect.set(b[0] - 1.25f, -cursorH / 2f, b[0] + 1.25f, cursorH / 2f)
        p.glow.maskFilter = p.blur(6f)
        p.glow.color = withAlpha(ACCENT, rf * aRim); cx.drawRoundRect(p.rect, 1.25f, 1.25f, p.glow)
      }
      p.rect.set(b[0] - cursorW / 2f, -cursorH / 2f, b[0] + cursorW / 2f, cursorH / 2f)
      p.stroke.strokeWidth = sw; p.stroke.color = withAlpha(ACCENT, rf * a)
      cx.drawRoundRect(p.rect, cr, cr, p.stroke)
    }
  }

  // 数字：滚动进出，按格子圆角裁切
  val da = mixColor(DIGIT_INK, ERROR, err)
  e.cells.forEachIndexed { i, k ->
    val a = clamp01(if (k.roll.float < 1f) k.roll.float * 1.4f else (2f - k.roll.float) * 1.5f)
    val live = a * (1f - clamp01((m - 1f) * 3f)) * rf
    if (live <= 0.002f) return@forEachIndexed
    val b = e.box(i, mm, cw)
    // Either way the digit sits up to 10 dp below centre, reaching 10 dp at roll 0 and roll 2.
    val fall = if (reduced) 0f else (if (k.roll.float < 1f) (1f - k.roll.float) else (k.roll.float - 1f)) * 10f
    // Digits shrink from 1 to 0.6 as m goes from 1 to 2.
    val sk = if (reduced) 1f else 1f + (0.6f - 1f) * clamp01(m - 1f)
    // The px blur radius is capped at 1.2 and divided by d, because the canvas is scaled by
    // density.
    val blurRadius = if (reduced) 0f else minOf(1.2f, kotlin.math.abs(1f - k.roll.float) * 1.2f * 1.5f) / d
    cx.save()
    p.rect.set(b[0] - b[1] / 2 + 1f, -31f, b[0] + b[1] / 2 - 1f, 31f)
    val cr = maxOf(0f, minOf(b[2] - 1f, minOf(p.rect.width() / 2, p.rect.height() / 2)))
    // Clipping to a rounded rect inset by 1 dp cuts off a sliding digit at the cell edge; rewind
    // reuses the same path.
    p.clip.rewind(); p.clip.addRoundRect(p.rect, cr, cr, Path.Direction.CW)
    cx.clipPath(p.clip)
    cx.translate(b[0], fall); cx.scale(sk, sk)
    val glyph = k.glyph
    p.digit.color = withAlpha(da, live)
    p.digit.maskFilter = if (CAN_BLUR && blurRadius > 0.05f) p.blur(blurRadius) else null
    // measureText centres the glyph; 10.8 is its baseline below the centre.
    cx.drawText(glyph, -p.digit.measureText(glyph) / 2, 10.8f, p.digit)
    cx.restore()
  }

  // The success layer uses the same centred coordinates and draws over the digits.
  drawSuccess(cx, e, p, reduced)
  cx.restore()
}

/** 成功动效：对勾描绘，随后扩散环与放射线。 */
private fun drawSuccess(cx: Canvas, e: OtpEngine, p: OtpPaints, reduced: Boolean) {
  val m = e.merge.float
  val chk = e.check.float
  val ring = e.burst.float
  cx.save()
  // Normal motion pulses the check by up to 7 % at chk = 0.5. Reduced motion instead fades in a 32
  // dp accent disc as m goes past 1.
  if (!reduced) { val s = 1f + 0.07f * sin(chk * Math.PI.toFloat()); cx.scale(s, s) }
  else { p.fill.color = withAlpha(ACCENT, clamp01(m - 1f)); cx.drawCircle(0f, 0f, 32f, p.fill) }
  // 按进度截取对勾路径
  if (chk > 0f) {
    // rewind is needed because getSegment appends. Only the fraction chk of p.measure's length is
    // drawn.
    p.trimmed.rewind(); p.measure.getSegment(0f, p.measure.length * minOf(1f, chk), p.trimmed, true)
    p.check.color = INK; cx.drawPath(p.trimmed, p.check)
  }
  cx.restore()
  // 扩散环与 12 条放射线
  if (ring <= 0f || ring >= 1f) return
  // The outer ring waits until ring = 0.14, then remaps to u in 0..1 and grows from radius 33 to
  // about 47.4.
  if (ring > 0.14f) {                                   // 延迟出现的外环
    val u = clamp01((ring - 0.14f) / 0.86f)
    p.stroke.strokeWidth = 1.25f; p.stroke.color = withAlpha(ACCENT, fadeAfter(u, 0.4f) * 0.45f)
    cx.drawCircle(0f, 0f, 33f + 14.360001f * EaseOut.transform(u), p.stroke)
  }
  val re = EaseOut.transform(ring)                      // 主环
  // The main ring thins from 3 to 1.25 dp while its radius goes from 33 to about 57.6.
  p.stroke.strokeWidth = 3f - 1.75f * ring
  p.stroke.color = withAlpha(ACCENT, fadeAfter(ring, 0.55f)); cx.drawCircle(0f, 0f, 33f + 24.599998f * re, p.stroke)
  p.dash.color = withAlpha(ACCENT, fadeAfter(ring, 0.45f))
  // Rays sit 30° apart, starting at 15°. Each is a segment r0 ± w2, where r0 moves out from 38 to
  // 61 (even, long) or 52 (odd), and w2 shrinks from w to 1; ray 0 at re = 0 spans 32..44 dp.
  for (i in 0 until 12) {
    val ang = i.toFloat() / 12 * Math.PI.toFloat() * 2f + Math.PI.toFloat() / 12
    val long = i % 2 == 0
    val near = 32f + 6f; val far = if (long) 61f else 52f
    val r0 = near + (far - near) * re
    val w = if (long) 6f else 4.5f; val w2 = w + (1f - w) * re
    p.dash.strokeWidth = if (long) 2.4f else 2f
    cx.drawLine(
      kotlin.math.cos(ang) * (r0 - w2), kotlin.math.sin(ang) * (r0 - w2),
      kotlin.math.cos(ang) * (r0 + w2), kotlin.math.sin(ang) * (r0 + w2), p.dash,
    )
  }
}
