/*
 * Draws two stepper controls that read and write two integer state holders passed in by the
 * caller, so the caller keeps ownership of the values and sees each change at once. Each tap runs
 * a bounds check and then makes one assignment to intValue. Compose then recomposes every reader
 * of that state, which redraws the number shown between the buttons. The two rows are independent,
 * and neither setting limits the other.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surfaceAlt

/**
 * Schedule settings of the assign-advert sheet: how many times per day
 * (1..10) and the hour of the first send (0..23).
 */
internal class AssignAdvertSheetAnimatedContent(
    private val timesPerDay: MutableIntState,
    private val triggerHour: MutableIntState
) {

    /**
     * Declared as an operator, so a holder of this class is called like a function inside an
     * animated block; the body draws only from the two state fields.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Times per day",
                    color = ink,
                    fontSize = 14.sp
                )
                // In both steppers the minus button sits on surfaceAlt and the plus button on
                // orangeContainer, each drawn as a 32 dp circle.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Lower guard: at 1 the tap does nothing, so this button never takes the count
                    // below 1; from 3, two taps give 1 and a third leaves it at 1.
                    IconButton(
                        onClick = {
                            if (timesPerDay.intValue > 1) {
                                timesPerDay.intValue = timesPerDay.intValue - 1
                            }
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                surfaceAlt,
                                CircleShape
                            )
                    ) {
                        Text(
                            text = "-",
                            color = ink
                        )
                    }
                    // Reading intValue here subscribes this text to the state, so every write from
                    // either button shows up here; the string concatenation turns the Int into
                    // text.
                    Text(
                        text = "" + timesPerDay.intValue,
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Upper guard mirrors the lower one: at 10 the tap is ignored, so 9 becomes 10
                    // and then stays there. The guards only block a step past a bound; they do not
                    // pull back a value the caller has already set outside it.
                    IconButton(
                        onClick = {
                            if (timesPerDay.intValue < 10) {
                                timesPerDay.intValue = timesPerDay.intValue + 1
                            }
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                orangeContainer,
                                CircleShape
                            )
                    ) {
                        Text(
                            text = "+",
                            color = ink
                        )
                    }
                }
            }
            // The second row steps the hour of the first send by one hour at a time; minutes
            // cannot be changed here and always show as 00.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Stacks the label over its smaller hint in inkMute, so both sit on the left and
                // the stepper sits on the right.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "First send time",
                        color = ink,
                        fontSize = 14.sp
                    )
                    Text(
                        text = "(24h format)",
                        color = inkMute,
                        fontSize = 11.sp
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stops at 0, so the hour does not wrap from 00:00 around to 23:00.
                    IconButton(
                        onClick = {
                            if (triggerHour.intValue > 0) {
                                triggerHour.intValue = triggerHour.intValue - 1
                            }
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                surfaceAlt,
                                CircleShape
                            )
                    ) {
                        Text(
                            text = "-",
                            color = ink
                        )
                    }
                    // %02d pads the hour to two digits, so 7 shows as 07:00 and 13 shows as 13:00.
                    Text(
                        text = String.format("%02d:00", triggerHour.intValue),
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Stops at 23, so 23:00 is the last hour that can be reached and there is no
                    // wrap to 00:00.
                    IconButton(
                        onClick = {
                            if (triggerHour.intValue < 23) {
                                triggerHour.intValue = triggerHour.intValue + 1
                            }
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                orangeContainer,
                                CircleShape
                            )
                    ) {
                        Text(
                            text = "+",
                            color = ink
                        )
                    }
                }
            }
        }
    }
}
