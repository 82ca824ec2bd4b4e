/*
 * Error categories; the constant's name is sent as error_type.
 */
package com.draratix.android.sdk.utility

enum class DraraTixErrorType { HYPRErrorCollectionTypeJavaScriptEvaluation, HYPRErrorTypeSDKInternalError }
