package com.beldavia.fliport.ui.theme

import androidx.compose.ui.graphics.Color

// The studio palette: brand orange on white, dark ink text, grey borders.
val orange          = Color(0xFFFF8C00)
val orangeDark      = Color(0xFFE07B00)
val orangeContainer = Color(0xFFFFE8CC)
val ink             = Color(0xFF111111)
val inkDim          = Color(0xFF555555)
val inkMute         = Color(0xFF888888)
val inkPale         = Color(0xFFBBBBBB)
val border          = Color(0xFFE0E0E0)
val surface         = Color(0xFFFFFFFF)
val surfaceAlt      = Color(0xFFF5F5F5)
val panel           = Color(0xFFEEEEEE)
val pageBg          = Color(0xFFFAFAFA)
val error           = Color(0xFFD32F2F)
val success         = Color(0xFF2E7D32)
val warning         = Color(0xFFF9A825)
val loginDark       = Color(0xFF12111E)
val loginDarkRaised = Color(0xFF1C1B29)
val statusSent      = Color(0xFF1E88E5)
val fliportBlue     = Color(0xFF1E88E5)
