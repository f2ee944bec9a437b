/*
 * Registers the diary, chat, settings and manual routes on a NavGraphBuilder by acting as a
 * function object, sharing one view model among the first three screens.
 */
package eu.dalnotro.diary.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

internal class AppNavGraph(

    private val viewModel: AppViewModel,
    private val navController: NavHostController
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder): Unit {
        navGraphBuilder.composable("diary") { DiaryDestination(viewModel) }
        navGraphBuilder.composable("chat") { ChatDestination(viewModel) }
        // Opening the manual keeps the start destination's state so it can be restored later
        navGraphBuilder.composable("settings") { SettingsScreen(viewModel) { navController.navigate("manual") {
            popUpTo(navController.graph.startDestinationId) { saveState = true }
            // Stops a second manual entry from stacking when the manual is already on top.
            launchSingleTop = true
            restoreState = true
        } } }
        // Back from the manual pops its entry.
        navGraphBuilder.composable("manual") { ManualScreen { navController.popBackStack() } }
    }
}
