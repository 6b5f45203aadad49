package com.beldavia.fliport.ui.theme

import androidx.compose.ui.graphics.Color

// A file of its own: "Orange" and "orange" both compile to getOrange(), which may not share a file class.
// The same colours under the names the other screens call them by.
val Orange          = orange
val OrangeDark      = orangeDark
val OrangeContainer = orangeContainer
val Ink             = ink
val InkDim          = inkDim
val InkMute         = inkMute
val Border          = border
val Outline         = outline
val Line            = border
val Surface         = surface
val SurfaceAlt      = surfaceAlt
val PageBg          = pageBg
val Error           = error
val Destructive     = error
val Success         = success
val Warning         = warning
val StatusSent      = Color(0xFF1E88E5)
val StatusApproved  = success
val FliportBlue     = Color(0xFF1E88E5)
