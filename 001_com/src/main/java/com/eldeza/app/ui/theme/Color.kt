/*
 * Holds two matching sets of top-level colour constants, a light set and a dark set, with the same
 * role names, so a theme can choose one set and assign each value to the role of the same name.
 * Each value comes from a 32-bit ARGB literal, and the leading FF byte makes every colour fully
 * opaque. The two sets reuse each other's values in places, so a change to one literal can break a
 * pairing in the other set.
 */
package com.eldeza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The primary roles pair across the two sets: primaryLight (0xFF415F91) equals inversePrimaryDark,
 * and primaryDark (0xFFAAC7FF) equals inversePrimaryLight.
 */
val primaryLight: Color = Color(0xFF415F91)
val onPrimaryLight: Color = Color(0xFFFFFFFF)
val primaryContainerLight: Color = Color(0xFFD6E3FF)
val onPrimaryContainerLight: Color = Color(0xFF284777)
val secondaryLight: Color = Color(0xFF565F71)
val onSecondaryLight: Color = Color(0xFFFFFFFF)
val secondaryContainerLight: Color = Color(0xFFDAE2F9)
val onSecondaryContainerLight: Color = Color(0xFF3E4759)
val tertiaryLight: Color = Color(0xFF705575)
val onTertiaryLight: Color = Color(0xFFFFFFFF)
val tertiaryContainerLight: Color = Color(0xFFFAD8FD)
val onTertiaryContainerLight: Color = Color(0xFF573E5C)
val errorLight: Color = Color(0xFFBA1A1A)
val onErrorLight: Color = Color(0xFFFFFFFF)
val errorContainerLight: Color = Color(0xFFFFDAD6)
val onErrorContainerLight: Color = Color(0xFF93000A)
/**
 * In the light set, background, surface and surfaceBright share 0xFFF9F9FF, and the matching
 * on-colours share 0xFF191C20.
 */
val backgroundLight: Color = Color(0xFFF9F9FF)
val onBackgroundLight: Color = Color(0xFF191C20)
val surfaceLight: Color = Color(0xFFF9F9FF)
val onSurfaceLight: Color = Color(0xFF191C20)
val surfaceVariantLight: Color = Color(0xFFE0E2EC)
val onSurfaceVariantLight: Color = Color(0xFF44474E)
val outlineLight: Color = Color(0xFF74777F)
val outlineVariantLight: Color = Color(0xFFC4C6D0)
/**
 * scrimLight and scrimDark are the same opaque black.
 */
val scrimLight: Color = Color(0xFF000000)
val inverseSurfaceLight: Color = Color(0xFF2E3036)
val inverseOnSurfaceLight: Color = Color(0xFFF0F0F7)
val inversePrimaryLight: Color = Color(0xFFAAC7FF)
val surfaceDimLight: Color = Color(0xFFD9D9E0)
val surfaceBrightLight: Color = Color(0xFFF9F9FF)
/**
 * The light container ramp darkens step by step, from Lowest 0xFFFFFFFF through F3F3FA, EDEDF4 and
 * E7E8EE to Highest 0xFFE2E2E9.
 */
val surfaceContainerLowestLight: Color = Color(0xFFFFFFFF)
val surfaceContainerLowLight: Color = Color(0xFFF3F3FA)
val surfaceContainerLight: Color = Color(0xFFEDEDF4)
val surfaceContainerHighLight: Color = Color(0xFFE7E8EE)
val surfaceContainerHighestLight: Color = Color(0xFFE2E2E9)
/**
 * The dark set swaps each container and on-container pair of the light set.
 */
val primaryDark: Color = Color(0xFFAAC7FF)
val onPrimaryDark: Color = Color(0xFF0A305F)
/**
 * For example, primaryContainerDark 0xFF284777 equals onPrimaryContainerLight, and
 * onPrimaryContainerDark 0xFFD6E3FF equals primaryContainerLight.
 */
val primaryContainerDark: Color = Color(0xFF284777)
val onPrimaryContainerDark: Color = Color(0xFFD6E3FF)
val secondaryDark: Color = Color(0xFFBEC6DC)
val onSecondaryDark: Color = Color(0xFF283141)
val secondaryContainerDark: Color = Color(0xFF3E4759)
val onSecondaryContainerDark: Color = Color(0xFFDAE2F9)
val tertiaryDark: Color = Color(0xFFDDBCE0)
val onTertiaryDark: Color = Color(0xFF3F2844)
val tertiaryContainerDark: Color = Color(0xFF573E5C)
val onTertiaryContainerDark: Color = Color(0xFFFAD8FD)
val errorDark: Color = Color(0xFFFFB4AB)
val onErrorDark: Color = Color(0xFF690005)
val errorContainerDark: Color = Color(0xFF93000A)
val onErrorContainerDark: Color = Color(0xFFFFDAD6)
/**
 * In the dark set, background, surface and surfaceDim share 0xFF111318.
 */
val backgroundDark: Color = Color(0xFF111318)
val onBackgroundDark: Color = Color(0xFFE2E2E9)
val surfaceDark: Color = Color(0xFF111318)
val onSurfaceDark: Color = Color(0xFFE2E2E9)
val surfaceVariantDark: Color = Color(0xFF44474E)
val onSurfaceVariantDark: Color = Color(0xFFC4C6D0)
val outlineDark: Color = Color(0xFF8E9099)
val outlineVariantDark: Color = Color(0xFF44474E)
val scrimDark: Color = Color(0xFF000000)
/**
 * inverseSurfaceDark 0xFFE2E2E9 equals onBackgroundDark and surfaceContainerHighestLight.
 */
val inverseSurfaceDark: Color = Color(0xFFE2E2E9)
val inverseOnSurfaceDark: Color = Color(0xFF2E3036)
val inversePrimaryDark: Color = Color(0xFF415F91)
val surfaceDimDark: Color = Color(0xFF111318)
val surfaceBrightDark: Color = Color(0xFF37393E)
/**
 * The dark container ramp runs the other way and lightens from Lowest 0xFF0C0E13 to Highest
 * 0xFF33353A.
 */
val surfaceContainerLowestDark: Color = Color(0xFF0C0E13)
val surfaceContainerLowDark: Color = Color(0xFF191C20)
val surfaceContainerDark: Color = Color(0xFF1D2024)
val surfaceContainerHighDark: Color = Color(0xFF282A2F)
val surfaceContainerHighestDark: Color = Color(0xFF33353A)
