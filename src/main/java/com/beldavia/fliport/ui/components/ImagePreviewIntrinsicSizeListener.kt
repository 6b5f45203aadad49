/*
 * Records a Coil-loaded image's intrinsic pixel size into shared Compose state. Only a successful
 * load writes it, so start, cancel and error leave any earlier value as it was.
 */
package com.beldavia.fliport.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class ImagePreviewIntrinsicSizeListener(
    private val intrinsicSize: MutableState<IntSize?>,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onError(
        request: ImageRequest,
        result: ErrorResult,
    ) = Unit

    override fun onSuccess(
        request: ImageRequest,
        result: SuccessResult,
    ) {
        // Stored as is; a drawable with no intrinsic size reports -1 here.
        intrinsicSize.value =
            IntSize(result.drawable.intrinsicWidth, result.drawable.intrinsicHeight)
    }
}
