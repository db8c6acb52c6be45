/*
 * Draws the full-screen call UI from a SipPhone.CallSnapshot plus caller-supplied flags, and sends
 * every user action back out through the callback parameters. CallScreen derives a phase, a title
 * and a status line, then either hands off to IncomingLayout or builds its own screen. That screen
 * has the title, a status line with a live timer while Active, a control row that can swap to a
 * dial keypad, and a hangup button. The only state it keeps itself is whether the keypad is open
 * and which digits were typed. Mute and speaker toggles therefore show a change only once the
 * caller passes in new values.
 */
package com.valmerix.ops.features.voice.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valmerix.ops.R
import com.valmerix.ops.features.voice.sip.SipPhone
import kotlinx.coroutines.delay

/**
 * Màn hình gọi điện toàn khung của app.
 */
@Composable
fun CallScreen(
    call: SipPhone.CallSnapshot?,
    dialing: String?,
    line: String?,
    speaker: Boolean,
    onAnswer: () -> Unit,
    onHangup: () -> Unit,
    onMute: (Boolean) -> Unit,
    onSpeaker: (Boolean) -> Unit,
    onDigit: (Char) -> Unit,
) {
    // Both values use rememberSaveable, so an open keypad and the typed digits survive
    // configuration changes such as rotation. They last for as long as this screen stays in
    // composition.
    var keypad by rememberSaveable { mutableStateOf(false) }
    var digits by rememberSaveable { mutableStateOf("") }

    // Before any snapshot exists, the screen acts as an outgoing call in progress. The title then
    // comes from the dialing string, and statusText returns its null-snapshot text.
    val phase = call?.phase ?: SipPhone.Phase.Dialing
    val ended = phase == SipPhone.Phase.Ended
    // The title prefers a non-blank contact name and falls back to the number. For example, a name
    // of " " with number "205" gives "205". With no snapshot, a null dialing string gives an empty
    // title.
    val name = when {
        call != null -> call.name?.takeIf { it.isNotBlank() } ?: call.number
        else -> dialing.orEmpty()
    }
    // Số hiển thị ở status nên bỏ qua khi số đó đã là tên đang hiển thị.
    val status = statusText(call, line)

    // Incoming calls leave the function here, so nothing further down is composed while the phase
    // is Incoming.
    if (phase == SipPhone.Phase.Incoming) {
        IncomingLayout(
            name = name,
            subtitle = status,
            onAnswer = onAnswer,
            onDecline = onHangup,
        )
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Dusk, Dusk3, SlateInk))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,) {
            Spacer(Modifier.height(56.dp))

            // When the keypad is open and at least one digit is typed, the title is replaced by
            // the digits. StartEllipsis trims from the left, so the most recently typed digits
            // stay visible on a long sequence.
            if (keypad && digits.isNotEmpty()) {
                Text(
                    digits,
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Light,
                    maxLines = 1,
                    overflow = TextOverflow.StartEllipsis,
                )
            } else {
                if (phase == SipPhone.Phase.Incoming) {
                    Avatar()
                    Spacer(Modifier.height(16.dp))
                }
                Text(
                    name,
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 40.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The status line is shown below either the name or the digits. While Active it is the
            // ticking timer from elapsed.
            Text(
                status,
                color = Mist,
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
            )

            // This spacer and the one after the controls both have weight 1, so they split the
            // leftover height equally and keep the control area vertically centred between the
            // title block and the hangup button.
            Spacer(Modifier.weight(1f))

            if (phase != SipPhone.Phase.Incoming) {
                // The keypad flag is the animation target, so switching between the control row
                // and the keypad cross-animates instead of jumping.
                AnimatedContent(targetState = keypad, label = "keypad") { showKeypad ->
                    if (showKeypad) {
                        // Each key press is recorded twice. It is appended to the local digits
                        // string shown in the title, and forwarded through onDigit.
                        Keypad(
                            onKey = { c ->
                                digits += c
                                onDigit(c)
                            },
                        )
                    } else {
                        // Mute state is read from the snapshot and is false when there is no
                        // snapshot. The click asks for the opposite value through onMute and does
                        // not flip anything locally.
                        val muted = call?.muted == true
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            RoundButton(
                                icon = R.drawable.ic_call_mute,
                                label = "Tắt tiếng",
                                on = muted,
                                enabled = !ended,
                                onClick = { onMute(!muted) },
                            )
                            // The keypad can only be opened while the call is Active. In every
                            // other phase RoundButton disables the click and dims the icon and
                            // label.
                            RoundButton(
                                icon = R.drawable.ic_call_keypad,
                                label = "Bàn phím",
                                on = false,
                                enabled = phase == SipPhone.Phase.Active,
                                onClick = { keypad = true },
                            )
                            // Unlike mute, the speaker state comes from the speaker parameter
                            // rather than the snapshot. Its click likewise only reports the
                            // negated value.
                            RoundButton(
                                icon = R.drawable.ic_call_speaker,
                                label = "Loa ngoài",
                                on = speaker,
                                enabled = !ended,
                                onClick = { onSpeaker(!speaker) },
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            if (phase == SipPhone.Phase.Incoming) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    BigButton(R.drawable.ic_call_end, Red, "Từ chối", onHangup)
                    BigButton(R.drawable.ic_call_answer, Green, "Trả lời", onAnswer)
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // BigButton has no enabled flag. After the call has Ended, the button is
                    // dimmed to 40 percent alpha and given an empty click handler, so pressing it
                    // still shows the pressed shade but does nothing.
                    BigButton(
                        R.drawable.ic_call_end,
                        if (ended) Red.copy(alpha = 0.4f) else Red,
                        null,
                        if (ended) ({}) else onHangup,
                    )
                    // The "Ẩn" text closes the keypad by clearing only the flag. The typed digits
                    // remain, so reopening the keypad shows them again in the title.
                    if (keypad) {
                        Text(
                            "Ẩn",
                            color = Color.White,
                            fontSize = 17.sp,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 12.dp)
                                .clickable { keypad = false },
                        )
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Left-aligned layout used for the Incoming phase, on its own gradient. It has a small avatar
 * beside a one-line name and a subtitle of up to three lines. A weighted spacer pushes the decline
 * and accept buttons to the bottom. Decline is wired to the caller's onHangup.
 */
@Composable
private fun IncomingLayout(
    name: String,
    subtitle: String,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(IncomingA, IncomingB, IncomingC))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(40.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(size = 52.dp)
                Spacer(Modifier.size(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        name,
                        color = Color.White,
                        fontSize = 30.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(subtitle, color = Mist, fontSize = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                BigButton(R.drawable.ic_call_end, Red, "Từ chối", onDecline)
                BigButton(R.drawable.ic_call_answer, Green, "Chấp nhận", onAnswer)
            }
            Spacer(Modifier.height(56.dp))
        }
    }
}

/**
 * This function is Composable because the Active branch calls elapsed, which remembers state and
 * launches a ticking effect. With no snapshot it returns the same text as Dialing.
 */
@Composable
private fun statusText(s: SipPhone.CallSnapshot?, line: String?): String {
    if (s == null) return "Đang gọi…"
    return when (s.phase) {
        SipPhone.Phase.Incoming -> {
            // The number is kept only when a non-blank name exists; otherwise the number is already the
            // title. listOfNotNull drops missing parts, and if all are missing the fallback text
            // is used.
            val number = s.number.takeIf { !s.name.isNullOrBlank() }
            // Example: name "An", number "101", info null and line "2" give "101 · máy 2". With a
            // blank name the number is dropped and the result is "máy 2". If the number, info and
            // line are all missing, the join is empty and the fallback text is used.
            listOfNotNull(number, s.info, line?.let { "máy $it" }).joinToString(" · ")
                .ifEmpty { "Cuộc gọi Northwind" }
        }
        SipPhone.Phase.Dialing -> "Đang gọi…"
        SipPhone.Phase.Ringing -> "Đang đổ chuông…"
        SipPhone.Phase.Active -> elapsed(s.connectedAt)
        // An Ended call shows the snapshot's endReason when one is present, and otherwise a
        // generic ended text.
        SipPhone.Phase.Ended -> s.endReason ?: "Đã kết thúc"
    }
}

/**
 * Returns the time elapsed since the given millisecond timestamp as mm:ss, switching to h:mm:ss at
 * one hour. It recomposes roughly once per second while composed.
 */
@Composable
private fun elapsed(since: Long?): String {
    // Because now is remembered, the timer keeps its state across recompositions. Writing to it
    // inside the effect triggers the recomposition that refreshes the text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on since, so a new connect time restarts the loop. The loop ends when
    // elapsed leaves composition, for example when the phase stops being Active.
    LaunchedEffect(since) {
        while (true) {
            now = System.currentTimeMillis()
            // The delay lines each tick up to the next whole wall-clock second. For example, at
            // now ending in 345 ms it waits 655 ms, so the displayed seconds change on the
            // boundary rather than drifting.
            delay(1000 - now % 1000)
        }
    }
    // A null since makes the difference zero, giving "00:00". coerceAtLeast keeps a since that
    // lies in the future from producing negative values.
    val seconds = ((now - (since ?: now)) / 1000).coerceAtLeast(0)
    // Examples: 125 seconds gives "02:05", and 3725 seconds gives "1:02:05". At one hour or more,
    // the hours field is not zero-padded.
    return if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}

@Composable
private fun Avatar(size: Dp = 96.dp) {
    // The person icon is drawn at 58 percent of the circle's size. That is about 55.7 dp for the
    // default 96 dp and about 30.2 dp for the 52 dp incoming avatar.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(AvatarA, AvatarB))),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_call_person),
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(size * 0.58f),
        )
    }
}

@Composable
private fun RoundButton(icon: Int, label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The interaction source is remembered per button, and the press state read from it drives the
    // background shade. The click uses indication null, so this shade replaces the default ripple.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(78.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // An active toggle stays solid white even while pressed, because on is
                        // checked before pressed. A disabled button never receives the press, so
                        // it stays Frost.
                        on -> Color.White
                        pressed -> Track
                        else -> Frost
                    },
                )
                .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // When on, the icon uses the dark Dusk2 tint to stand out against the white fill,
            // whatever the enabled flag says. Only an off button dims its icon when disabled.
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                tint = if (on) Dusk2 else Color.White.copy(alpha = if (enabled) 1f else 0.35f),
                modifier = Modifier.size(32.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = if (enabled) 1f else 0.35f), fontSize = 13.sp)
    }
}

/**
 * A large round action button with no disabled state. Pressing it drops the fill to 70 percent
 * alpha. A null label omits both the caption and the icon's content description.
 */
@Composable
private fun BigButton(icon: Int, color: Color, label: String?, onClick: () -> Unit, size: Dp = 76.dp) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (pressed) color.copy(alpha = 0.7f) else color)
                .clickable(interactionSource = source, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                tint = Color.White,
                modifier = Modifier.size(36.dp),
            )
        }
        if (label != null) {
            Spacer(Modifier.height(8.dp))
            Text(label, color = Color.White, fontSize = 15.sp)
        }
    }
}

/**
 * The dial keys in reading order, each digit paired with the letters shown under it. An empty
 * string means no second line. chunked(3) in Keypad turns the list into four rows of three.
 */
private val KEYS = listOf(
    '1' to "", '2' to "ABC", '3' to "DEF",
    '4' to "GHI", '5' to "JKL", '6' to "MNO",
    '7' to "PQRS", '8' to "TUV", '9' to "WXYZ",
    '*' to "", '0' to "+", '#' to "",
)

@Composable
private fun Keypad(onKey: (Char) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // The remember call runs inside the loop, and its slot is tied to its position in the
        // fixed KEYS order. That position gives every key its own interaction source and press
        // state.
        KEYS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (d, sub) ->
                    val source = remember { MutableInteractionSource() }
                    val pressed by source.collectIsPressedAsState()
                    Column(
                        modifier = Modifier
                            .size(78.dp)
                            .clip(CircleShape)
                            .background(if (pressed) Track else Frost)
                            .clickable(interactionSource = source, indication = null) { onKey(d) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            d.toString(),
                            color = Color.White,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 36.sp,
                        )
                        // Keys whose letter string is empty show only the digit. The Column's
                        // centred arrangement then keeps that digit in the middle of the circle.
                        if (sub.isNotEmpty()) {
                            Text(
                                sub,
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 2.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared palette for every composable in this file. Frost, Track and Mist are translucent whites
 * used over the dark gradients: Frost is the resting button fill, Track the pressed fill, and Mist
 * the secondary text colour.
 */
private val Green = Color(0xFF34C759)
private val Red = Color(0xFFFF3B30)
private val Frost = Color.White.copy(alpha = 0.16f)
private val Mist = Color.White.copy(alpha = 0.62f)
private val Track = Color.White.copy(alpha = 0.32f)
private val Dusk = Color(0xFF3B4250)
private val Dusk2 = Color(0xFF1C1C1E)
private val Dusk3 = Color(0xFF1E2229)
private val SlateInk = Color(0xFF0C0D10)
private val AvatarA = Color(0xFFA5ABB6)
private val AvatarB = Color(0xFF7C828D)
private val IncomingA = Color(0xFF2E4B4A)
private val IncomingB = Color(0xFF1B2B2A)
private val IncomingC = Color(0xFF0B1010)
