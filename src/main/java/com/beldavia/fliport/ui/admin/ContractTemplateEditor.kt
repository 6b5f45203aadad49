/*
 * Shows an editable contract template that is bound to a MutableState<String> owned by the caller.
 * Every keystroke and the reset button write straight into that state, so the caller sees the
 * current text without a callback. A tall outlined field holds the body. Below it, a row shows a
 * fixed hint of placeholder tokens next to a button that loads a built-in default. Content is an
 * extension on AnimatedVisibilityScope, so it can only be called from inside an
 * animated-visibility block.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.auth.fieldColors
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute

/**
 * The state object is held rather than copied, so the editor and its owner share one value, and a
 * change made on either side recomposes the field.
 */
class ContractTemplateEditor(private val contractTemplate: MutableState<String>) {

  @Composable
  fun AnimatedVisibilityScope.Content() {
    Column(
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // The field is controlled: it shows contractTemplate.value and changes only when
      // onValueChange writes back, so a caller that rewrites the state also rewrites what is
      // shown. The fixed 260 dp height keeps a long template scrolling inside the field instead of
      // growing the layout.
      OutlinedTextField(
        value = contractTemplate.value,
        onValueChange = { contractTemplate.value = it },
        modifier = Modifier.fillMaxWidth().height(260.dp),
        textStyle = TextStyle(color = ink, fontSize = 12.sp, lineHeight = 18.sp),
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors()
      )
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Weight 1f gives the hint all the width the button leaves, so the button keeps its
        // natural size and the hint wraps instead of pushing it out. The hint is a literal and is
        // not read from the template; the default body also uses tokens it does not list, such as
        // {{AGREEMENT_DATE}} and {{QUOTE_ID}}.
        Text(
          "{{CLIENT_NAME}}, {{TOTAL_AMOUNT}}, {{DEPOSIT_AMOUNT}}, {{TASK_COUNT}}",
          color = inkMute,
          fontSize = 10.sp,
          modifier = Modifier.weight(1f)
        )
        // The assignment throws away whatever the user typed, with no confirmation and no copy
        // kept here. trimIndent removes the blank first and last lines and the common leading
        // indent, so the stored text starts at column zero. Tokens in double braces are stored
        // verbatim, and nothing in this class fills them.
        TextButton(
          // Replaces the current text with the built-in contract template
          onClick = {
            contractTemplate.value = """
                                    SERVICE AGREEMENT — BRIGHTLEAF MOTION WORKS

                                    This Service Agreement ("Agreement") is entered into on {{AGREEMENT_DATE}} between Brightleaf Motion Works ("Studio") and {{CLIENT_NAME}} ("Client").

                                    1. SCOPE OF SERVICES
                                    The Studio agrees to provide {{SERVICE_TYPE}} services as outlined in Quotation #{{QUOTE_ID}}. All deliverables will be as described in the attached quotation.

                                    2. PAYMENT TERMS
                                    The total project fee is {{TOTAL_AMOUNT}}. {{PAYMENT_STATUS}}

                                    3. INTELLECTUAL PROPERTY
                                    Ownership of final animation deliverables transfers to the Client upon receipt of full payment. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.

                                    4. PROJECT STAGES
                                    This project is structured across {{TASK_COUNT}} workflow stages. Each stage requires client review and sign-off before the next stage begins. Change requests that fall outside the agreed scope will be quoted separately.

                                    5. DELIVERY FORMATS
                                    Final animation files will be delivered in {{DELIVERY_FORMAT}}. Estimated delivery timeline is {{DELIVERY_TIMELINE}}.

                                    6. CONFIDENTIALITY
                                    Both parties agree to keep proprietary business information, project details, and financial terms strictly confidential.

                                    7. TERMINATION
                                    Either party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.

                                    8. LIMITATION OF LIABILITY
                                    The Studio's liability is limited to the total fees paid for the specific project in question — {{TOTAL_AMOUNT}}.

                                    9. GOVERNING LAW
                                    This Agreement is governed by the laws of the Republic of Zambia.

                                    By agreeing, {{CLIENT_NAME}} confirms they have read and agree to these terms.

                                    Client: {{CLIENT_NAME}} — agreed digitally on {{AGREEMENT_DATE}}
                                    Studio: Brightleaf Motion Works
                                """.trimIndent()
          }
        ) {
          Text("Default Template", color = inkMute, fontSize = 11.sp)
        }
      }
    }
  }
}
