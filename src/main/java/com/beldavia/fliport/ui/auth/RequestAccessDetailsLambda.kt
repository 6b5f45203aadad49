package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.Composer

/**
 * Captures the values for requestAccessDetailsLambda. They are fixed per instance, so changed
 * values need a new instance.
 */
class RequestAccessDetailsLambda(
    val `$fullName`: String,
    val `$onFullNameChange`: (String) -> Unit,
    val `$email`: String,
    val `$onEmailChange`: (String) -> Unit,
    val `$password`: String,
    val `$onPasswordChange`: (String) -> Unit,
    val `$country`: Country,
    val `$onCountryChange`: (Country) -> Unit,
    val `$phone`: String,
    val `$onPhoneChange`: (String) -> Unit,
    val `$phoneError`: String,
    val `$onSubmit`: () -> Unit,
    val `$onBackToGate`: () -> Unit,
    val `$maxStepValue`: Int,
    val `$debugAllSteps`: Int
) : Function2<Any?, Any?, Any?> {
   override operator fun invoke(p1: Any?, p2: Any?): Any? {
      // Arguments are passed in declaration order, which must match the callee's parameters. A p1
      // that is not a Composer, or a null or non-Int p2, throws on the cast.
      return requestAccessDetailsLambda(
         this.`$fullName`,
         this.`$onFullNameChange`,
         this.`$email`,
         this.`$onEmailChange`,
         this.`$password`,
         this.`$onPasswordChange`,
         this.`$country`,
         this.`$onCountryChange`,
         this.`$phone`,
         this.`$onPhoneChange`,
         this.`$phoneError`,
         this.`$onSubmit`,
         this.`$onBackToGate`,
         this.`$maxStepValue`,
         this.`$debugAllSteps`,
         p1 as Composer,
         p2 as Int
      )
   }
}
