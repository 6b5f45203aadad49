package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.Composer
import com.beldavia.fliport.model.Quote

/**
 * Holds sixteen captured values, fixed per instance, and forwards them to
 * requestAccessQuoteLambda.
 */
class RequestAccessQuoteLambda(
    val `$fullName`: String,
    val `$onFullNameChange`: (String) -> Unit,
    val `$email`: String,
    val `$onEmailChange`: (String) -> Unit,
    val `$country`: Country,
    val `$onCountryChange`: (Country) -> Unit,
    val `$phone`: String,
    val `$phoneCode`: Quote,
    val `$onPhoneChange`: String,
    val `$phoneError`: Boolean,
    val `$onSubmit`: String,
    val `$onBackToGate`: () -> Unit,
    val `$maxStepValue`: () -> Unit,
    val `$debugAllSteps`: Int,
    val `$stack`: Int,
    val `$iconFocusRequester`: Int
) : Function2<Any?, Any?, Any?> {
   override operator fun invoke(p1: Any?, p2: Any?): Any? {
      // This order must mirror the callee's parameters. Neighbouring values of the same type, such
      // as the three trailing Ints, would still compile if swapped. A bad p1 or p2 throws on the
      // cast.
      return requestAccessQuoteLambda(
         this.`$fullName`,
         this.`$onFullNameChange`,
         this.`$email`,
         this.`$onEmailChange`,
         this.`$country`,
         this.`$onCountryChange`,
         this.`$phone`,
         this.`$phoneCode`,
         this.`$onPhoneChange`,
         this.`$phoneError`,
         this.`$onSubmit`,
         this.`$onBackToGate`,
         this.`$maxStepValue`,
         this.`$debugAllSteps`,
         this.`$stack`,
         this.`$iconFocusRequester`,
         p1 as Composer,
         p2 as Int
      )
   }
}
