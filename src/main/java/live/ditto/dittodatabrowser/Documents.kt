/*
 * Renders a browser screen for one collection's documents: a title, a search bar that filters the
 * list, a count, a clickable document ID that opens a dropdown of the listed documents, and a lazy
 * list of the chosen document's properties with their values. Documents gets a DocumentsViewModel
 * built by its factory and observes its selectedDoc and docsList LiveData, so the screen
 * recomposes when either changes. A dropdown pick stores its index locally and passes the document
 * to docPropertySelected. A search calls filterDocs and then works out the index again. DocItem
 * looks up the selected document in the current list to show one property's value.
 */
package live.ditto.dittodatabrowser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun Documents(collectionName: String, isStandAlone: Boolean) {
    // The factory carries collectionName and isStandAlone into the view model, and viewModel()
    // keeps one instance per owner, so later calls with other arguments reuse the first instance.
    val viewModel = viewModel<DocumentsViewModel>(factory = DocumentsViewModel.MyViewModelFactory(collectionName, isStandAlone))
    val showMenu = remember { mutableStateOf(false) }
    val selectedDoc = viewModel.selectedDoc.observeAsState()
    val docsList = viewModel.docsList.observeAsState()
    // This is a position in docsList, not an ID, so it has to be worked out again whenever the
    // list changes, as the search callback does.
    val selectedIndex = remember { mutableStateOf(0)}
    val startUp = remember { mutableStateOf(true) }

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Collection: $collectionName", style = MaterialTheme.typography.headlineMedium)

        Spacer(modifier = Modifier.height(16.dp))

        SearchBar {
            // The index lookup after this call needs docsList to hold a value. indexOf gives -1
            // when selectedDoc is null or absent, and maxOf turns that into 0: a pick at index 4
            // that the filter drops leaves index 0.
            viewModel.filterDocs(it)
            // The label keeps the picked document, or goes back to the first entry if the filter
            // drops it.
            selectedIndex.value = maxOf(0, docsList.value!!.indexOf(selectedDoc.value))
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Before the list has a value, the template prints "null" as the count.
        Text("Docs count: ${docsList.value?.size}")
        Spacer(modifier = Modifier.height(16.dp))
        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            Text(
                text = "Doc ID:  ",
                modifier = Modifier.clickable { },
                textAlign = TextAlign.Start)

            Box (contentAlignment = Alignment.TopStart) {
                // Until a document is first picked, no ID is shown
                val textToShow = if(startUp.value) "None" else  docsList.value?.getOrNull(selectedIndex.value)?.id
                // getOrNull gives null for an index outside the list, such as 0 on an empty list,
                // and then no ID text is drawn to click.
                textToShow?.let {
                    Text(
                        text = it,
                        modifier = Modifier.clickable {
                            showMenu.value = true
                            // Once cleared, this flag stays false, so the label shows the ID at
                            // selectedIndex from then on, which is index 0 until a pick.
                            startUp.value = false
                        },
                        color = Color.Blue,
                        textAlign = TextAlign.Start
                    )
                }

                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false }) {
                    docsList.value?.forEachIndexed { index, item ->
                        DropdownMenuItem(
                            text = { Text(text = item.id) },
                            onClick = {
                                selectedIndex.value = index
                                viewModel.docPropertySelected(item)
                            })
                    }
                }
            }
        }


        Divider()
        LazyColumn {
            // A null value gives no rows. Once there are rows, each one needs selectedDoc to hold
            // a value.
            val docProperties = viewModel.docProperties.value ?: emptyList()
            items(docProperties.size, itemContent = {
                    index ->
                DocItem(docProperties[index], viewModel, selectedDoc.value!!)
            })
        }
    }
}

@Composable
fun DocItem(property: String, viewModel: DocumentsViewModel, selectedDoc: Document) {
    Row (modifier = Modifier
        .fillMaxWidth()
        .clickable { }
        .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top){

        Text(text = property, modifier = Modifier.weight(1f), fontSize = 16.sp)


        // The match uses equality against the current list. If the filter has removed the selected
        // document, doc is null and the row shows only the property name.
        val doc: Document? = viewModel.docsList.value?.find {
            it == selectedDoc
        }

        doc?.let {
            // A key missing from properties is printed as "null".
            Text("${it.properties[property]}")
        }

    }
}

@Composable
fun SearchBar(onSearch: (String) -> Unit) {
    // The typed text lives only here. Typing updates it, and onSearch sees it only when the icon
    // is pressed, even when it is empty.
    val searchText = remember { mutableStateOf("") }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {

        TextField(
            value = searchText.value,
            onValueChange = {
                searchText.value = it
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Search") }
        )

        IconButton(onClick = {
            onSearch(searchText.value)

        }) {
            Icon(Icons.Default.Search, contentDescription = "Search")
        }
    }
}
