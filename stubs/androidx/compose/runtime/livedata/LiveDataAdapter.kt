// Stand-in for androidx.compose.runtime:runtime-livedata, which no registry here serves.
package androidx.compose.runtime.livedata

import androidx.compose.runtime.*
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Mirrors the library's no-argument form; unlike the library, this stub has no
 * observeAsState(initial) overload.
 */
@Composable
fun <T> LiveData<T>.observeAsState(): State<T?> {
    val owner = LocalLifecycleOwner.current
    val state = remember { mutableStateOf(value) }
    DisposableEffect(this, owner) {
        val observer = Observer<T> { state.value = it }
        observe(owner, observer)
        onDispose { removeObserver(observer) }
    }
    return state
}
