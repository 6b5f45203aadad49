/*
 * Draws the header row of the tasks list: a menu button, the title and, in admin view only, an add
 * button. The scope, drawer state, admin flag and add-task flag are fixed at construction, so the
 * composable call takes only the lazy item scope. Neither button acts on its own. One opens the
 * drawer. The other sets a flag that code holding the same state reads.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.theme.ink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TasksTabHeaderItem(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val isAdminView: Boolean,
    private val showAddTask: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DrawerState.open suspends while the drawer animates, so it runs in a coroutine
            // launched from the supplied scope rather than directly in the click handler.
            IconButton(
                onClick = {
                    scope.launch { drawerState.open() }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Default.Menu, contentDescription = "Menu")
            }
            // A weight of 1 gives the title all width left over by the buttons, which pushes the
            // add button to the row's end.
            Text(
                text = "Tasks",
                color = ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
            )
            // Outside admin view no add button is drawn, so this header never sets the add-task
            // flag.
            if (isAdminView) {
                IconButton(
                    onClick = {
                        showAddTask.value = true
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add task")
                }
            }
        }
    }
}
