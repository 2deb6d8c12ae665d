/*
 * An empty-state card shown as a lazy list item when no routers are stored. It lists the supported
 * connection types and notes that passwords are encrypted. Its single button asks the caller to
 * open the add-router flow by setting a shared flag.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * The LazyItemScope receiver limits this to LazyColumn or LazyRow item blocks. The showAddRouter
 * state is owned and read by the caller.
 */
@Composable
internal fun LazyItemScope.RouterCardItem(
    palette: HyperPalette,
    showAddRouter: MutableState<Boolean>,
) {
    HyperCard(padding = 16.dp) {
        // The title, description and button stack at the start edge with 6 dp gaps between them.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Chưa có Router nào trong Kho Mã hóa", color = palette.textPrimary, fontWeight = FontWeight.Bold)
            Text(
                "Thêm Router MikroTik REST HTTPS, MikroTik Binary API (8728/8729), "
                    + "Cisco/OpenWrt SSH hoặc Web Admin. Mật khẩu được mã hóa bằng "
                    + "Android Keystore (routers.enc) và tự chống trùng MAC.",
                color = palette.textSecondary,
                fontSize = 12.sp,
            )
            // The button only ever sets the flag to true. Nothing here sets it back to false, so a
            // press while it is already true changes no state.
            Button(onClick = { showAddRouter.value = true }, shape = RoundedCornerShape(14.dp)) {
                // The content description is null because the text beside the icon already names
                // the action.
                Icon(Icons.Rounded.Add, null)
                Spacer(Modifier.width(6.dp))
                Text("Thêm Router", fontWeight = FontWeight.Bold)
            }
        }
    }
}
