/*
 * Loads every document of one named collection into a ViewModel and keeps the full list current
 * from a local live query. It publishes, as LiveData for the UI, a case-insensitive filtered view
 * of that list, the picked document and that document's keys. The database is read from
 * DittoHolder when the ViewModel is built, so it must be set before then, and the query is closed
 * in onCleared.
 */
package live.ditto.dittodatabrowser

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import live.ditto.Ditto

data class Document(val id: String, val properties: Map<String, Any?>)

object DittoHolder {
    var ditto = Ditto()
}

class DocumentsViewModel(collectionName: String, isStandAlone: Boolean) : ViewModel() {
    val docsList = MutableLiveData<List<Document>>()
    val selectedDoc = MutableLiveData<Document>()
    val docProperties = MutableLiveData<List<String>>()
    private var allDocs = emptyList<Document>()
    private var searchText = ""
    private val query = DittoHolder.ditto.store.collection(collectionName).findAll()
    private val subscription = if (isStandAlone) query.subscribe() else null
    private val liveQuery = query.observeLocal { docs ->
        allDocs = docs.map { Document(it.id, it.value) }
        // postValue works from any thread, and filtered() reads the current searchText, so new
        // writes still honour an active search.
        docsList.postValue(filtered())
    }

    fun filterDocs(searchText: String) {
        this.searchText = searchText
        docsList.value = filtered()
    }

    fun docPropertySelected(doc: Document) {
        selectedDoc.value = doc
        docProperties.value = doc.properties.keys.toList()
    }

    /**
     * A doc matches when the string form of any property value contains the text; an empty text
     * matches every doc, and a null value becomes "null", so "nul" matches it.
     */
    private fun filtered() = allDocs.filter { doc ->
        doc.properties.values.any { "$it".contains(searchText, ignoreCase = true) }
    }

    override fun onCleared() {
        liveQuery.close()
        subscription?.close()
    }

    class MyViewModelFactory(private val collectionName: String, private val isStandAlone: Boolean) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = DocumentsViewModel(collectionName, isStandAlone) as T
    }
}
