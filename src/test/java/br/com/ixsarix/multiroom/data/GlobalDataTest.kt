/*
 * Robolectric tests that write keys into GlobalData's shared preferences, call
 * host.restartProcess(), and then check what the app and GlobalData hold. The three boot tests
 * each seed their own keys before the restart. The last test needs no setup, since it only calls
 * GlobalData's model lookups with fixed inputs.
 */
package br.com.ixsarix.multiroom.data

import br.com.ixsarix.multiroom.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What GlobalData loads at start, and its model tables. */
@RunWith(RobolectricTestRunner::class)
class GlobalDataTest {
    private val host = Host()
    private val app = host.app
    /**
     * A getter, not a stored value, so each use reads GlobalData.sharedPreferences at that moment
     * rather than once when the test object is built.
     */
    private val prefs get() = GlobalData.sharedPreferences

    /**
     * Writes the three keys of slot i with a two-digit index, so i = 3 gives MR03_name, MR03_url
     * and MR03_mac; commit writes synchronously, so a restart right after sees the values.
     */
    private fun device(i: Int, name: String, url: String, mac: String) = prefs.edit()
        .putString("MR%02d_name".format(i), name).putString("MR%02d_url".format(i), url).putString("MR%02d_mac".format(i), mac).commit()

    @Test
    fun bootLoadsDevicesUpToTheFirstBlankAddress() {
        device(0, "A", "127.0.0.2", "")          // no MAC: skipped, the loading goes on
        device(1, "B", "127.0.0.3", "02:00:00:00:00:03")
        device(2, "", "", "")                    // the end of the list
        device(3, "D", "127.0.0.5", "02:00:00:00:00:05")
        prefs.edit().putString("activeMultiroomIdx", "1").putString("Language", "en").putBoolean("ShowTipsAtStartup", false).commit()
        host.restartProcess()
        // Only B is kept: A is dropped for its blank MAC, and slot 2's blank address ends the
        // scan, so D in slot 3 is never read.
        assertEquals(listOf("B"), app.multiroomListDataset.value!!.map { it.name })
        // The saved index "1" is not restored; the app reports -1.
        assertEquals(-1, app.activeMultiroomIdx)
        assertEquals("en", app.language)
        assertFalse(app.showTipsAtStartup)
        assertFalse(app.flagSearchOnBoot.value!!)
    }

    @Test
    fun bootStopsAtAValueOfAnotherTypeAndThenSearches() {
        device(0, "A", "127.0.0.2", "02:00:00:00:00:02")
        // The string "300" under MR00_ver is expected to stop loading before slot 0 is kept, which
        // leaves an empty list and the boot search flag set.
        prefs.edit().putString("MR00_ver", "300").commit()
        host.restartProcess()
        assertTrue(app.multiroomListDataset.value!!.isEmpty())
        assertTrue(app.flagSearchOnBoot.value!!)
    }

    @Test
    fun bootLoadsNameListsWithDefaultsAndMatchesByMacOrAddress() {
        prefs.edit().putString("NL00_mac", "02:00:00:00:00:02").putString("NL00_input1", "TV")
            .putString("NL01_mac", "00:00:00:00:00:00").putString("NL01_url", "127.0.0.3").putString("NL01_zone2", "Hall").commit()
        host.restartProcess()
        assertEquals(2, app.nameList.size)
        app.activeMultiroom.value = MultiroomData(url = "127.0.0.3", mac = "02:00:00:00:00:02")
        // The MAC matches NL00, so input 1 is its saved TV and input 2 falls back to the default
        // Entrada 2, even though the URL fits NL01.
        assertEquals(listOf("TV", "Entrada 2"), GlobalData.getNameList().input.take(2))
        app.activeMultiroom.value = MultiroomData(url = "127.0.0.3", mac = "00:00:00:00:00:00")
        // Here both URL and MAC fit NL01, giving its Hall for zone 2 and the default Zona 1 for
        // zone 1.
        assertEquals(listOf("Zona 1", "Hall"), GlobalData.getNameList().zone.take(2))
        app.activeMultiroom.value = MultiroomData(url = "127.0.0.4", mac = "02:00:00:00:00:04")
        // Neither MAC nor URL matches a saved list, so defaults come back.
        assertEquals("Zona 1", GlobalData.getNameList().zone[0])
    }

    @Test
    fun modelTables() {
        assertEquals(listOf(4, 6, 4, 6, 2, 0), listOf(4, 5, 6, 7, 8, -1).map { GlobalData.getNumberOfZones(it) })
        assertEquals(listOf(4, 4, 6, 6, 5, 0), listOf(4, 5, 6, 7, 8, -1).map { GlobalData.getNumberOfInputs(it) })
        // The match is case-sensitive and covers only known models: pmr4 and PMR9 both give -1.
        assertEquals(listOf(4, 8, -1, -1), listOf("PMR4", "PMR8", "pmr4", "PMR9").map { GlobalData.convertModelToInt(it) })
        assertEquals(listOf("PMR-5", "PMR"), listOf(5, 0).map { GlobalData.getModelDesc(it) })
        // A number beyond Int range fails like text and yields the given default, -1.
        assertEquals(listOf(12, -1, -1), listOf("12", "12a", "99999999999").map { GlobalData.convertToInt(it, -1) })
    }
}
