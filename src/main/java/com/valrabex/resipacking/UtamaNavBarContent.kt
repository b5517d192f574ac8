/*
 * Renders the four entries of a bottom navigation bar and ties their highlight to a caller-owned
 * MutableIntState holding the selected tab index, so tapping an entry updates that state and
 * recomposes the bar.
 */
package com.valrabex.resipacking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * The caller owns the state; an index outside 0..3 highlights no entry.
 */
@Composable
fun RowScope.BottomNavigationBarContent(tab: MutableIntState) {
    // The label is used both as visible text and as the icon's content description.
    data class TabItem(val label: String, val icon: ImageVector)
    // List order fixes the index mapping, Scan=0, Hari ini=1, Riwayat=2, Akun=3, so reordering
    // changes what a stored index means.
    val items = listOf(TabItem("Scan", Icons.Filled.QrCodeScanner), TabItem("Hari ini", Icons.Filled.Today), TabItem("Riwayat", Icons.Filled.CalendarMonth), TabItem("Akun", Icons.Filled.Person))
    // The position from forEachIndexed is both compared with and written to the state.
    items.forEachIndexed { index, item ->
        NavigationBarItem(selected = tab.intValue == index, onClick = { tab.intValue = index }, icon = { Icon(item.icon, item.label, modifier = Modifier.size(22.dp)) }, label = { Text(text = item.label, style = MaterialTheme.typography.labelSmall) })
    }
}
