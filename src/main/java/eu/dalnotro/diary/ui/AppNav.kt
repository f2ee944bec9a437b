/*
 * Builds the app's top-level shell. It creates one AppViewModel and one NavController and hands
 * both to AppNavGraph, draws a bottom bar with one item for each entry of TABS, and starts the
 * NavHost at the diary route. An item counts as selected when its route matches the current back
 * stack entry's route, so the bar follows every navigation, not only taps on the bar.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * The order here is the order of the bar's items. Each route must equal a route that AppNavGraph
 * registers, or its item never shows as selected.
 */
private val TABS = listOf(
    TabItem("Diary", Icons.Filled.Edit, 0, "diary"),
    TabItem("Chat", Icons.Filled.Email, 1, "chat"),
    TabItem("Settings", Icons.Filled.Settings, 2, "settings"),
)

/**
 * The three tabs under a bottom bar; AppNavGraph holds the destinations.
 */
@Composable
fun AppNav() {
    // viewModel() gives the instance held by the nearest ViewModelStoreOwner, so every tab shares
    // one AppViewModel across recompositions.
    val viewModel: AppViewModel = viewModel()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = {
                            // Tabs keep their state and never stack copies of themselves.
                            navController.navigate(tab.route) {
                                // For example, Diary → Chat → Settings leaves only the start
                                // destination below Settings, so Back from Settings returns to
                                // Diary rather than to Chat.
                                popUpTo(navController.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "diary",
            modifier = Modifier.padding(padding),
            builder = AppNavGraph(viewModel, navController),
        )
    }
}
