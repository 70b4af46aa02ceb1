/*
 * Lays out the code-entry screen as stacked layers inside a BoxWithConstraints: a header column, a
 * canvas that draws the dot row, an invisible text field that receives digits, a tap target over
 * the dots, a status row and a bottom caption. Positions come from maxWidth, safeTop and the
 * measured header height, so the dot row, tap target and status row move together. Every visible
 * state is read from the shared OtpEngine: its phase decides which faces keep semantics, its shown
 * values drive cross-fade alphas, and its frame counter forces recomposition and redraw on each
 * tick. Digits flow from the field into engine.type, and engine.value flows back into the field
 * and the drawing.
 */
package com.selbenor.android.ui.morphotp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbenor.android.R
import com.selbenor.android.ui.L
import com.selbenor.android.ui.LF
import kotlin.math.max
import kotlin.math.min

/**
 * Content of the OTP screen's BoxWithConstraints: the icon/title/subtitle
 * block, the canvas-drawn dot row, the hidden code field, the status row and
 * the expiry caption.
 */
internal class MorphOtpInputContent(
    private val safeTop: Float,
    private val engine: OtpEngine,
    private val density: Density,
    private val paints: OtpPaints,
    private val reduced: Boolean,
    private val focus: FocusRequester,
    private val safeBottom: Float,
    private val successTitle: String,
    private val destination: String,
    private val errorMessage: String?,
    private val successMessage: String,
    private val onResend: () -> Unit,
) {
    /**
     * Must be called inside a BoxWithConstraints, because it reads maxWidth and places the caption
     * with align. All geometry is held in dp as plain floats and converted with .dp where it is
     * used.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Available width in dp. It sets the dot size and is also used to center both the canvas
        // row and the tap target.
        val w = maxWidth.value
        val dots = 6
        // 56 and 45 dp are subtracted before the width is split among six dots, then the diameter
        // is clamped to 24..48. Example: w=360 gives (360-101)/6 ≈ 43.2, which is kept; w=600
        // gives 83.2, clamped to 48; w=240 gives 23.2, raised to 24.
        val dotDiameter = max(24f, min(48f, (w - 56f - 45f) / dots))
        // Width spanned by the row: the six diameters plus 45 dp, so about 304 dp when w=360. Only
        // the tap target uses it; the canvas receives the diameter and the center instead.
        val rowWidth = dotDiameter * dots + 45f

        // Measured height (dp) of the title block; with large text it pushes
        // the dot row further down than the fixed floor.
        val measuredSubtitleDp = remember { mutableFloatStateOf(0f) }
        // The row sits at whichever is lower: the fixed floor, or 28 dp below the measured header.
        // Example: safeTop=24 with a 180 dp header gives max(272, 280)=280, while a 150 dp header
        // gives 272. On the first frame the measured height is 0, so the floor applies until
        // onSizeChanged writes the real height and triggers a recomposition.
        val dotRowDy = maxOf(
            248f + safeTop,
            safeTop + 48f + measuredSubtitleDp.floatValue + 28f,
        )

        // Reading the frame state in composition makes all of Content recompose on each tick. That
        // keeps values read outside lambdas current, such as engine.phase, the resend countdown
        // and the spoken description.
        engine.frame.longValue // subscribe to animation frames

        // ── Layer 1: the icon/title/subtitle block. ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (safeTop + 48f).dp)
                .onSizeChanged { measuredSubtitleDp.floatValue = it.height / density.density }
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative badge. Its semantics are cleared so screen readers skip it, and the Icon
            // inside also passes no content description.
            Box(
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .size(56.dp)
                    .background(Accent.copy(alpha = 0.10f), CircleShape)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_settings_mail),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Accent,
                )
            }

            // Title cross-fade between the default and the success title.
            Box(contentAlignment = Alignment.TopCenter, modifier = Modifier.fillMaxWidth()) {
                // Both titles share this style so the cross-fade swaps the text without a size
                // jump; the two are stacked top-center in one Box.
                val titleStyle = TextStyle(
                    color = Paper,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.6).sp,
                    textAlign = TextAlign.Center,
                )
                // Alpha is set inside graphicsLayer, so a change in engine.shown re-runs only the
                // layer and not the composition. This title's alpha and the success title's alpha
                // always sum to 1.
                BasicText(
                    text = L("查看邮箱"),
                    style = titleStyle,
                    // Only the title of the current phase stays in the
                    // semantics tree; the faded one is cleared.
                    modifier = Modifier
                        .graphicsLayer { alpha = 1f - engine.shown(engine.successShown) }
                        .then(if (engine.phase == Phase.Success) Modifier.clearAndSetSemantics { } else Modifier),
                )
                BasicText(
                    text = successTitle,
                    style = titleStyle,
                    modifier = Modifier
                        .graphicsLayer { alpha = engine.shown(engine.successShown) }
                        .then(if (engine.phase != Phase.Success) Modifier.clearAndSetSemantics { } else Modifier),
                )
            }

            // The destination goes after a line break and is drawn at full opacity and semibold
            // over the dimmed base text.
            BasicText(
                text = buildAnnotatedString {
                    append(L("六位验证码已发送至") + "\n")
                    withStyle(SpanStyle(color = Paper, fontWeight = FontWeight.SemiBold)) {
                        append(destination)
                    }
                },
                style = TextStyle(
                    color = Paper.copy(alpha = 0.55f),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 23.sp,
                ),
            )
        }

        // ── Layer 2: the dot row, drawn on the native canvas. ──
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // The animated dot row is hidden from accessibility.
                .clearAndSetSemantics { },
        ) {
            // Reading the frame in the draw scope invalidates this canvas on every tick,
            // independently of recomposition elsewhere.
            engine.frame.longValue // redraw on every animation frame
            // Uses the class's density rather than the draw scope's, so the scale matches the
            // px-to-dp conversion used for the header measurement.
            val scaleFactor = this@MorphOtpInputContent.density.density
            // Draw in dp units by scaling the canvas by the screen density.
            scale(scaleFactor, scaleFactor, Offset.Zero) {
                // Center x is w/2 offset by engine.shake. Center y is dotRowDy + 32, which is also
                // the vertical middle of the 88 dp tap target below.
                drawRow(
                    drawContext.canvas.nativeCanvas,
                    engine,
                    paints,
                    dotDiameter,
                    w / 2f + engine.shake,
                    dotRowDy + 32f,
                    this@MorphOtpInputContent.density.density,
                    reduced,
                )
            }
        }

        // ── Layer 3: the invisible code field, which owns focus and the
        //   keyboard, and the accessible tap target over the dot row. ──
        BasicTextField(
            value = TextFieldValue(engine.value, TextRange(engine.value.length)),
            onValueChange = { engine.type(it.text.take(6)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = Color.Transparent),
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier
                .size(1.dp)
                .offset(x = (-10).dp, y = (-10).dp)
                .graphicsLayer { alpha = 0f }
                .focusRequester(focus)
                .onFocusChanged { engine.fieldFocused = it.isFocused },
        )

        // Text spoken for the tap target. Outside Success it gives the typed count and the fixed
        // total of six, for example 3 and 6 after three digits.
        val codeDescription = if (engine.phase == Phase.Success) {
            L("验证码已验证")
        } else {
            LF("验证码，已输入 %d 位，共 %d 位。点按打开键盘。", engine.value.length, 6)
        }
        // Covers the dot row plus 8 dp on each side: x starts at (w - rowWidth)/2 - 8. Its 88 dp
        // height, starting at dotRowDy - 12, puts its center at dotRowDy + 32, the same as the
        // canvas row's center. Unlike the canvas, it does not follow engine.shake. Taps go to
        // detectEngineTap, keyed on engine.
        Box(
            modifier = Modifier
                .offset(
                    x = ((w - rowWidth) / 2f - 8f).dp,
                    y = (dotRowDy - 12f).dp,
                )
                .width((rowWidth + 16f).dp)
                .height(88.dp)
                .pointerInput(engine) { awaitTapRow(engine) }
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    contentDescription = codeDescription
                },
        )

        // ── Layer 4: the status row; the phase faces overlap in one frame
        //   and cross-fade. ──
        Box(
            modifier = Modifier
                .offset(y = (dotRowDy + 32f + 64f + 10f).dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .height(60.dp), // one fixed-height frame for every face
            contentAlignment = Alignment.TopCenter,
        ) {
            // Sets no color; each face copies this style and adds its own.
            val faceStyle = TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // Read during composition, so the countdown updates with the per-frame recomposition.
            val left = engine.resendLeft()
            // Idle face. It keeps semantics only in the Idle phase, just as the error and success
            // faces keep theirs only in their own phases.
            Box(
                modifier = Modifier
                    .graphicsLayer { alpha = engine.shown(engine.idleShown) }
                    .then(if (engine.phase != Phase.Idle) Modifier.clearAndSetSemantics { } else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // While seconds remain, the face is a plain label with no tap handling.
                if (left > 0) {
                    // Resend countdown as m:ss.
                    BasicText(
                        text = buildAnnotatedString {
                            append(L("重新发送") + " · ")
                            withStyle(SpanStyle(color = Paper, fontFeatureSettings = "tnum")) {
                                // Minutes, then seconds padded to two digits: 75 shows as 1:15 and
                                // 5 as 0:05. Tabular figures stop the digits from shifting as they
                                // count down.
                                append("${left / 60}:${(left % 60).toString().padStart(2, '0')}")
                            }
                        },
                        style = faceStyle.copy(color = Paper.copy(alpha = 0.55f)),
                    )
                } else {
                    // Once the countdown reaches zero, the label switches to the accent color.
                    BasicText(
                        text = L("重新发送"),
                        style = faceStyle.copy(color = Accent),
                        modifier = Modifier.then(
                            if (engine.phase == Phase.Idle) {
                                // The tap handler and button role are attached only in the Idle
                                // phase, so a faded resend label in Error or Success cannot be
                                // tapped. Keying on engine and onResend restarts the gesture
                                // handling if either one changes.
                                Modifier.pointerInput(engine, onResend) { awaitResendTap(onResend, engine) }
                                    .semantics(mergeDescendants = false) { role = Role.Button }
                            } else {
                                Modifier
                            },
                        ),
                    )
                }
            }
            // Falls back to a fixed message when errorMessage is null.
            BasicText(
                text = errorMessage ?: L("验证码无效或已过期"),
                style = faceStyle.copy(color = Color(0xFFFF5A5F)),
                modifier = Modifier
                    .graphicsLayer { alpha = engine.shown(engine.errorShown) }
                    .then(
                        if (engine.phase != Phase.Error) Modifier.clearAndSetSemantics { } else Modifier,
                    ),
            )
            BasicText(
                text = successMessage,
                style = faceStyle.copy(color = Accent),
                modifier = Modifier
                    .graphicsLayer { alpha = engine.shown(engine.successShown) }
                    .then(
                        if (engine.phase != Phase.Success) Modifier.clearAndSetSemantics { } else Modifier,
                    ),
            )
        }

        // ── The expiry caption at the bottom, hidden after success. ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(bottom = (safeBottom + 24f).dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Removed from composition on success instead of faded, so it disappears at once.
            if (engine.phase != Phase.Success) {
                BasicText(
                    text = L("验证码 5 分钟内有效"),
                    style = TextStyle(color = Paper.copy(alpha = 0.32f), fontSize = 13.sp),
                )
            }
        }
    }
}
