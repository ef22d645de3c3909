package dev.obriria.window.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import dev.obriria.window.TitleBar
import dev.obriria.window.WindowScaffold
import dev.obriria.window.tao.DecoratedWindow
import dev.obriria.window.tao.application

fun main() = application {
    DecoratedWindow(
        onCloseRequest = ::exitApplication,
        state = rememberWindowState(size = DpSize(640.dp, 480.dp)),
        title = "Example",
    ) {
        WindowScaffold(titleBar = {
            TitleBar { BasicText("Example", Modifier.align(Alignment.CenterHorizontally)) }
        }) {
            var name by remember { mutableStateOf("") }
            var clicks by remember { mutableStateOf(0) }
            Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
                BasicTextField(name, { name = it }, Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(8.dp))
                Row(Modifier.padding(vertical = 8.dp)) {
                    BasicText(
                        "Click me",
                        Modifier.background(Color(0xFF3366CC)).clickable { clicks++ }.padding(12.dp, 8.dp),
                        style = androidx.compose.ui.text.TextStyle(color = Color.White),
                    )
                    BasicText("Hello ${name.ifEmpty { "there" }}, $clicks clicks", Modifier.padding(12.dp, 8.dp))
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f).border(1.dp, Color.LightGray)) {
                    items(100) { BasicText("Row $it", Modifier.padding(8.dp)) }
                }
            }
        }
    }
}
