package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.Composer
import com.beldavia.fliport.viewmodel.OnboardingUploadStatus

/**
 * Holds seventeen captured values for requestAccessUploadLambda, fixed per instance.
 */
class RequestAccessUploadLambda(
    val `$currentStep`: String,
    val `$email`: OnboardingUploadStatus,
    val `$password`: (Boolean) -> Unit,
    val `$uploadContract`: Double,
    val `$uploadContractText`: String,
    val `$contractText`: String,
    val `$onStartUploadContract`: String,
    val `$onWebUploadContract`: String,
    val `$onAgreeToContract`: String,
    val `$onViewContract`: Double,
    val `$contract`: String,
    val `$onSubmit`: () -> Unit,
    val `$onBackToGate`: () -> Unit,
    val `$animationProgress`: () -> Unit,
    val `$isUploading`: Int,
    val `$success`: Int,
    val `$currentStepRequesterInt`: Int
) : Function2<Any?, Any?, Any?> {
   override operator fun invoke(p1: Any?, p2: Any?): Any? {
      // Values are forwarded by position. Neighbouring Strings and the three trailing Ints would
      // still compile if swapped, so keep this order matched to the callee. p1 must cast to
      // Composer and p2 to a non-null Int.
      return requestAccessUploadLambda(
         this.`$currentStep`,
         this.`$email`,
         this.`$password`,
         this.`$uploadContract`,
         this.`$uploadContractText`,
         this.`$contractText`,
         this.`$onStartUploadContract`,
         this.`$onWebUploadContract`,
         this.`$onAgreeToContract`,
         this.`$onViewContract`,
         this.`$contract`,
         this.`$onSubmit`,
         this.`$onBackToGate`,
         this.`$animationProgress`,
         this.`$isUploading`,
         this.`$success`,
         this.`$currentStepRequesterInt`,
         p1 as Composer,
         p2 as Int
      )
   }
}
