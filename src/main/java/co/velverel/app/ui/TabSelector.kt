/*
 * Captures the nav controller and tab state once, so callers invoke it with just a tab key.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class TabSelector(
    private val navController: NavHostController,
    private val selectedTab: MutableState<String>
) : (String) -> Unit {
    override fun invoke(key: String) {
        selectTab(navController, selectedTab, key)
    }
}
