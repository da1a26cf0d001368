// Stand-in for the sync database SDK: an in-memory store on this device, with no peers and no sync.
package live.ditto

import java.util.UUID

class Ditto {
    val store = DittoStore()
}

class DittoStore {
    private val collections = mutableMapOf<String, DittoCollection>()
    fun collection(name: String) = collections.getOrPut(name) { DittoCollection() }
}

class DittoDocument(val id: String, val value: Map<String, Any?>)

class DittoCollection {
    private val documents = mutableMapOf<String, Map<String, Any?>>()
    private val observers = mutableListOf<(List<DittoDocument>) -> Unit>()

    fun upsert(value: Map<String, Any?>) {
        val id = value["_id"]?.toString() ?: UUID.randomUUID().toString()
        documents[id] = value + ("_id" to id)
        observers.toList().forEach { it(docs()) }
    }

    /**
     * Returns the collection itself here, whereas the Ditto SDK's findAll returns a separate
     * pending cursor operation.
     */
    fun findAll() = this

    fun observeLocal(observer: (List<DittoDocument>) -> Unit): AutoCloseable {
        observers += observer
        observer(docs())
        return AutoCloseable { observers -= observer }
    }

    fun subscribe() = AutoCloseable {}

    private fun docs() = documents.map { DittoDocument(it.key, it.value) }
}
