/*
 * Bundles a top-bar container, two logo views and a SiteMode state callback.
 */
package ru.ralmeno.app

import android.view.View
import android.widget.LinearLayout

class DualBrandTopBarHandle(
    val container: LinearLayout,
    val grindLogo: View,
    val dreamLogo: View,
    val updateActiveState: (SiteMode) -> Unit
)
