package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.Composer
import com.beldavia.fliport.model.Quote

/**
 * Holds twenty-six captured values, fixed per instance, and forwards them to
 * requestAccessPaymentLambda.
 */
class RequestAccessPaymentLambda(
    val `$phone`: String,
    val `$onPhoneChange`: (String) -> Unit,
    val `$password`: String,
    val `$onPasswordChange`: (String) -> Unit,
    val `$uploadContractText`: String,
    val `$contractText`: String,
    val `$country`: Quote,
    val `$contract`: Boolean,
    val `$onViewContract`: Boolean,
    val `$uploadContract`: Double,
    val `$onStartUploadContract`: String,
    val `$onSubmit`: String,
    val `$onBackToGate`: String,
    val `$isUploading`: List<*>,
    val `$success`: SignupPayState,
    val `$onWebUploadContract`: (Int) -> Unit,
    val `$onAgreeToContract`: Boolean,
    val `$label`: String,
    val `$onAction`: () -> Unit,
    val `$maxStepValue`: () -> Unit,
    val `$debugAllSteps`: (Boolean, String, Quote) -> Unit,
    val `$stack`: (Country) -> Unit,
    val `$iconFocusRequester`: Int,
    val `$currentStep`: Int,
    val `$isEmailVerified`: Int,
    val `$currentStepRequesterInt`: Int
) : Function2<Any?, Any?, Any?> {
   override operator fun invoke(p1: Any?, p2: Any?): Any? {
      // The order must match the callee exactly. Runs of the same type, like the four trailing
      // Ints or consecutive Strings, still compile when swapped. p1 and p2 are cast last and throw
      // unless they are a Composer and a non-null Int.
      return requestAccessPaymentLambda(
         this.`$phone`,
         this.`$onPhoneChange`,
         this.`$password`,
         this.`$onPasswordChange`,
         this.`$uploadContractText`,
         this.`$contractText`,
         this.`$country`,
         this.`$contract`,
         this.`$onViewContract`,
         this.`$uploadContract`,
         this.`$onStartUploadContract`,
         this.`$onSubmit`,
         this.`$onBackToGate`,
         this.`$isUploading`,
         this.`$success`,
         this.`$onWebUploadContract`,
         this.`$onAgreeToContract`,
         this.`$label`,
         this.`$onAction`,
         this.`$maxStepValue`,
         this.`$debugAllSteps`,
         this.`$stack`,
         this.`$iconFocusRequester`,
         this.`$currentStep`,
         this.`$isEmailVerified`,
         this.`$currentStepRequesterInt`,
         p1 as Composer,
         p2 as Int
      )
   }
}
