/*
 * Shows the foreground upload state unless it is Idle, otherwise the local one.
 */
package com.beldavia.fliport.viewmodel

fun combineUploadStates(local: UploadState, foreground: UploadState): UploadState =
    if (foreground !is UploadState.Idle) foreground else local
