package com.eldeza.app.ui.screens

// Default per-item lookup for the move sheet list: always yields null.
internal val GuangYaMoveSheetDefaultKey: (Any?) -> Nothing? = { null }
