// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): the failure
// of a Google API call, with its status code (12501: sign-in cancelled).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ${if (statusCode == 12501) "Sign in cancelled" else "API error"}")
