/*
 * Renders the treatment-plan settings group inside a lazy list. It offers a choice between fixed
 * braces and aligners. Only in aligner mode does it add a link that opens the plan editor and a
 * stepper for the daily removal limit. A hint whose text depends on the type follows the group.
 * Values are read from settings and state, the type change goes through vm, and the plan editor is
 * requested by setting planState to true. The type choice and the plan link are disabled while
 * state.busy is set, while the removal stepper checks only its own bounds.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.TreatmentType

@Composable
internal fun LazyItemScope.PlanSettingsItem(
    settings: AppSettings,
    state: RecordsState,
    vm: RecordsViewModel,
    planState: MutableState<Boolean>,
) {
    SettingsGroup("治疗计划") {
        // The selected key comes from settings.aligner, so the row shows the stored type. Picking
        // "aligner" maps to TreatmentType.ALIGNER and any other key maps to BRACES.
        ChoiceRow(
            "牙套类型",
            if (settings.aligner) "aligner" else "braces",
            listOf("braces" to "固定牙套", "aligner" to "隐形牙套"),
            enabled = !state.busy,
        ) {
            // When braces are picked while settings.running is true, running is cleared before the
            // treatment change is sent. This path therefore never requests braces with running
            // still on.
            if (
                it ==
                "braces" &&
                settings.running
            ) {
                settings.setRunning(
                    false
                )
            }
            vm.changeTreatment(
                if (
                    it ==
                    "aligner"
                ) {
                    TreatmentType.ALIGNER
                } else {
                    TreatmentType.BRACES
                },
            )
        }
        // The divider, plan link and removal stepper follow settings.aligner, not the choice just
        // made in the row above.
        if (settings.aligner) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    horizontal =
                        16.dp,
                ),
                color = settingsDividerColor(),
            )
            // Tapping only sets planState to true. Whatever observes that state decides what opens
            // and when it is reset.
            SettingsLink(
                "修改计划",
                enabled = !state.busy,
                icon =
                    R.drawable.ic_edit,
                onClick = {
                    planState.value =
                        true
                },
            )
            HorizontalDivider(
                modifier = Modifier.padding(
                    horizontal =
                        16.dp,
                ),
                color = settingsDividerColor(),
            )
            Row(
                modifier = Modifier.padding(
                    16.dp,
                ),
                verticalAlignment =
                    Alignment.CenterVertically,
            ) {
                Text(
                    L("每日摘下时长上限"),
                    modifier =
                        Modifier.weight(
                            1f,
                        ),
                )
                // Shows the current limit as a whole number of hours through the "%d" format.
                Text(
                    LF(
                        "%d 小时",
                        settings.removalLimitHours,
                    ),
                )
                // Each tap writes the current value minus one. The button is disabled at 0, so it
                // cannot take the limit negative: from 1, a tap gives 0 and the button then
                // disables.
                IconButton(
                    onClick = {
                        settings.setRemovalLimit(
                            settings.removalLimitHours -
                                1
                        )
                    },
                    enabled =
                        settings.removalLimitHours >
                            0,
                ) {
                    Icon(
                        painter = painterResource(
                            R.drawable.ic_chevron_down,
                        ),
                        contentDescription = null,
                    )
                }
                // Each tap writes the current value plus one, up to 23, so the stepper range is 0
                // to 23 hours. From 22, a tap gives 23 and the button then disables, keeping the
                // limit below a full day.
                IconButton(
                    onClick = {
                        settings.setRemovalLimit(
                            settings.removalLimitHours +
                                1
                        )
                    },
                    enabled =
                        settings.removalLimitHours <
                            23,
                ) {
                    Icon(
                        painter = painterResource(
                            R.drawable.ic_chevron_up,
                        ),
                        contentDescription = null,
                    )
                }
            }
        }
    }
    // The hint sits below the group, outside it. In aligner mode it points to plan editing and the
    // home timer. In braces mode it notes that switching type leaves existing records unchanged.
    Text(
        L(
            if (settings.aligner)
                "在修改计划中调整治疗阶段、副数和每日目标佩戴时长。摘下时长上限用于首页计时。"
            else
                "钢丝牙套模式提供托槽和弓丝相关标签。切换类型不会更改已有记录。",
        ),
        modifier = Modifier.padding(
            top = 8.dp,
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
