package com.beldavia.fliport.viewmodel

suspend fun clientViewModelDriveLinkDone(onDone: () -> Unit) = onDone()
