/*
 * Drives the Documents screen under Robolectric against a fresh in-memory store placed in
 * DittoHolder. The tests read the Compose semantics of every view root created. Each test seeds
 * cars through launch, clicks nodes found by their text or content description, and asserts on the
 * visible texts. The Choreographer is paused and the main looper is idled in set steps, so that UI
 * work runs only at known points.
 */
package live.ditto.dittodatabrowser

import android.content.Intent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import live.ditto.Ditto
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    /**
     * This runs when each test instance is built, before the activity creates its ViewModel, so
     * every test starts from an empty store.
     */
    private val cars = Ditto().also { DittoHolder.ditto = it }.store.collection("cars")
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("collectionName", "cars"))
    private val roots = mutableListOf<ViewRootForTest>()

    private fun launch(vararg makes: String) {
        // Ids come from positions, so launch("Ford", "Audi") stores Ford as "0" and Audi as "1".
        makes.forEachIndexed { id, make -> cars.upsert(mapOf("_id" to "$id", "make" to make)) }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(true)
        activity.setup()
        idle()
    }

    // An open menu would stop Compose drawing in the next test.
    @After
    fun close() {
        activity.destroy()
        idle()
    }

    /**
     * Idles twice, so that work posted during the first pass also runs before the next assertion.
     */
    private fun idle() = repeat(2) { ShadowLooper.idleMainLooper(100, MILLISECONDS) }

    private fun nodes() = roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }.map { it.config }

    private fun texts() = nodes().map {
        (it.getOrNull(SemanticsProperties.Text) ?: it.getOrNull(SemanticsProperties.ContentDescription))?.joinToString()
    }

    private fun click(label: String) {
        // lastIndexOf picks the last node carrying the label, so when several nodes share the same
        // text the one registered last is clicked.
        nodes()[texts().lastIndexOf(label)][SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun search(text: String) {
        nodes().first { SemanticsActions.SetText in it }[SemanticsActions.SetText].action!!(AnnotatedString(text))
        click("Search")
    }

    /**
     * Returns the text that follows the "Doc ID:  " label, which is the id of the selected
     * document.
     */
    private fun label() = texts().let { it[it.indexOf("Doc ID:  ") + 1] }

    @Test
    fun opensCollection() {
        launch("Ford", "Audi")
        assertTrue(texts().containsAll(listOf("Collection: cars", "Docs count: 2")))
    }

    @Test
    fun picksDocument() {
        launch("Ford", "Audi")
        click("None")
        click("1")
        assertEquals("1", label())
        assertTrue(texts().containsAll(listOf("0", "_id, 1", "make, Audi")))
    }

    @Test
    fun searchNarrowsIgnoringCase() {
        launch("Ford", "fiat", "Audi")
        click("None")
        click("1")
        // "F" matches Ford ("0") and fiat ("1") but not Audi ("2"), so the count drops to 2 and
        // "1" stays selected.
        search("F")
        assertEquals("1", label())
        assertTrue("Docs count: 2" in texts())
        assertFalse("2" in texts())
        search("zzz")
        assertTrue(texts().containsAll(listOf("Docs count: 0", "make")))
        assertFalse("0" in texts())
    }

    @Test
    fun countsWritesWhileOpen() {
        launch("Ford")
        search("ford")
        // Without an _id each write gets a random id and adds a document; the new Ford matches
        // "ford" and Audi does not, so the count goes from 1 to 2.
        cars.upsert(mapOf("make" to "Audi"))
        cars.upsert(mapOf("make" to "Ford"))
        idle()
        assertTrue("Docs count: 2" in texts())
    }
}
