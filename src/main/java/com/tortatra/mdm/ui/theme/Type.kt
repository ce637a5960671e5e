package com.tortatra.mdm.ui.theme

import androidx.compose.material3.Typography

/** The plain Material3 type scale, shared by the light and dark schemes. */
val TortatraTypography = Typography()
