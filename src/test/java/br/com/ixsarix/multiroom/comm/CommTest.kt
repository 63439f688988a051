/*
 * Tests Comm's command queue and its handling of the device's replies, without a network. queue
 * adds commands with Action.TX. head uses Action.EXTRACT, which wraps the current head as "[Tnnn
 * cmd]" with a fresh number each time, while Action.DELETE drops the head. reply passes an answer
 * to handleMsg and then idles the main looper, so the app's LiveData values can be read
 * afterwards.
 */
package br.com.ixsarix.multiroom.comm

import android.os.Looper
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Comm's command queue and its reading of the device's replies. */
@RunWith(RobolectricTestRunner::class)
class CommTest {
    private val app = RuntimeEnvironment.getApplication() as GlobalData
    private val comm = Comm()

    private fun queue(vararg commands: String) = commands.forEach { comm.cmd(Action.TX, it, 1000) }
    private fun head() = comm.cmd(Action.EXTRACT, "", 0).strCmd
    private fun reply(seq: Int, msg: String, search: Boolean = false): HandledMessage =
        comm.handleMsg(false, "127.0.0.2", 5000, "00:00:00:00:00:00", seq, msg, search).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun extractNumbersTheHeadFrom1To999AndWraps() {
        queue("VOLSET 1 40")
        assertEquals(ReturnValue("[T001 VOLSET 1 40]", 1000), comm.cmd(Action.EXTRACT, "", 0))
        // Extracting the same head again renumbers it: T001, then 997 more up to T998, then T999,
        // then back to T001.
        repeat(997) { head() }
        assertEquals("[T999 VOLSET 1 40]", head())
        assertEquals("[T001 VOLSET 1 40]", head())
        comm.cmd(Action.DELETE, "", 0)
        // An empty queue gives an empty command and returns the number passed in unchanged, here
        // 7.
        assertEquals(ReturnValue("", 7), comm.cmd(Action.EXTRACT, "", 7))
    }

    @Test
    fun deleteCmdDropsEveryQueuedMatchButTheHead() {
        queue("VOLSET 1 10", "GETALL", "VOLSET 1 20", "VOLSET 2 30")
        comm.cmd(Action.DELETE_CMD, "VOLSET", 0)
        // The queue is extracted and deleted until the head comes back empty.
        val sent = generateSequence { head().also { comm.cmd(Action.DELETE, "", 0) }.ifEmpty { null } }.toList()
        // Of the three VOLSET entries only the head is kept; GETALL keeps its place.
        assertEquals(listOf("[T001 VOLSET 1 10]", "[T002 GETALL]"), sent)
    }

    @Test
    fun onlyTheReplyToTheLastSentCommandFreesTheQueue() {
        queue("PWRON", "GETALL")
        head()
        // A reply with another number, or one without the brackets, is not handled and leaves the
        // power state alone.
        assertFalse(reply(1, "[R002 PWRON]").flagHandled)
        assertFalse(reply(1, "R001 PWRON").flagHandled)
        assertFalse(app.powerOn.value!!)
        val handled = reply(1, "[R001 PWRON]")
        assertTrue(handled.flagHandled)
        assertEquals("PWRON", handled.cmd)
        assertTrue(app.powerOn.value!!)
        // Only the matching "[R001 PWRON]" frees the queue, so GETALL becomes the head as T002.
        assertEquals("[T002 GETALL]", head())
    }

    @Test
    fun error127KeepsTheHeadAndOtherErrorsDropIt() {
        queue("VOLSET 1 99", "GETALL")
        head()
        assertTrue(reply(1, "[R001 ERROR 127]").flagHandled)
        // ERROR 127 counts as handled but keeps the head, which goes out again as T002. ERROR 2
        // then drops it, and GETALL follows as T003.
        assertEquals("[T002 VOLSET 1 99]", head())
        reply(2, "[R002 ERROR 2]")
        assertEquals("[T003 GETALL]", head())
    }

    @Test
    fun searchReplyJoinsTheQuotedNameAndNeedsEveryField() {
        reply(1, "[R001 SEARCH Multiroom V3.05 MAC:02:00:7F:00:00:02 Name:\"Living   room\" IP:127.0.0.2 Port:5001 Model:PMR6]")
        // The name's spaces collapse to one, V3.05 becomes 305, and PMR6 becomes model 6; the port
        // from the call comes first and the reply's Port field second.
        assertEquals(MultiroomData(false, 305, 6, "Living room", "127.0.0.2", 5000, 5001, false, "02:00:7F:00:00:02"), app.multiroomData.value)
        app.multiroomData.value = null
        reply(1, "[R001 SEARCH Multiroom V3.05 MAC:02:00:7F:00:00:02 Name:\"Hall\" IP:127.0.0.3 Port:5001]")
        // Without the Model field no device is reported.
        assertNull(app.multiroomData.value)
    }

    @Test
    fun getAllFillsTheZonesTheModelHasAndReadsTheVersion() {
        app.activeMultiroom.value = MultiroomData(false, 300, 8, "Office", "127.0.0.2", 5000)
        // Words 6 to 12 are zone 1 and words 13 to 19 are zone 2. Volume, mute and balance are
        // fields 1, 2 and 5, giving 40/41, ON/OFF and 5/9; word 5, 30, is the TCP timeout.
        reply(1, "[R001 GETALL PMR8 V10.10 OFF 5001 30 1 40 ON 3 4 5 6 2 41 OFF 7 8 9 0]")
        assertArrayEquals(intArrayOf(40, 41, 0, 0, 0, 0), app.volume.value)
        assertArrayEquals(booleanArrayOf(true, false, false, false, false, false), app.mute.value)
        assertArrayEquals(intArrayOf(5, 9, 0, 0, 0, 0), app.balance.value)
        assertEquals(1010, app.activeMultiroom.value!!.ver)
        assertEquals(30, app.tcpTimeout.value)
        assertFalse(app.powerOn.value!!)
        assertTrue(app.flagGetAllReceived.value!!)

        app.flagGetAllReceived.value = false
        // A version without the "V" still updates the model to 4. The version stays 1010, the
        // volumes stay as before, and no GETALL is flagged.
        reply(1, "[R001 GETALL PMR4 3.10 ON 5001 30 1 50 ON 3 4 5 6 2 51 OFF 7 8 9 0]")
        assertEquals(4, app.activeMultiroom.value!!.model)
        assertEquals(1010, app.activeMultiroom.value!!.ver)
        assertArrayEquals(intArrayOf(40, 41, 0, 0, 0, 0), app.volume.value)
        assertFalse(app.flagGetAllReceived.value!!)
    }

    @Test
    fun searchGetAllDescribesTheFoundDeviceAndLeavesTheActiveOne() {
        app.activeMultiroom.value = MultiroomData(model = 8)
        reply(1, "[R001 GETALL PMR5 V3.00 ON 5001 30]", search = true)
        // With the search flag, GETALL describes a found device named after its version, and the
        // active device is left alone.
        assertEquals(MultiroomData(false, 300, 5, "Multiroom (V3.00)", "127.0.0.2", 5000, 5001, false, "00:00:00:00:00:00"), app.multiroomData.value)
        assertEquals(8, app.activeMultiroom.value!!.model)
    }
}
