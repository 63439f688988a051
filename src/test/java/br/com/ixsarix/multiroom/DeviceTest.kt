/*
 * Drives the app against the Device process through Robolectric. Before each test, Device.start
 * blocks until the process reports that it is listening. A test then seeds state through Host
 * (saved entries, Wi-Fi on loopback), opens screens, and polls with Host.until. That call steps
 * the main looper while the app's network threads run, until both the views and Device's own
 * GETALL answer show the expected state. After each test, Host.close disconnects and joins those
 * threads before Device.stop ends the process.
 */
package br.com.ixsarix.multiroom

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import br.com.ixsarix.multiroom.comm.UdpCom
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import br.com.ixsarix.multiroom.main.ActivityNameList
import br.com.ixsarix.multiroom.main.ActivityTips
import br.com.ixsarix.multiroom.main.AdvancedControlActivity
import br.com.ixsarix.multiroom.main.MainActivity
import br.com.ixsarix.multiroom.main.UserControlActivity
import br.com.ixsarix.multiroom.main.tcpCom
import br.com.ixsarix.multiroom.main.tcpScan
import br.com.ixsarix.multiroom.main.udpCom
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.channels.DatagramChannel

/** Search, control, advanced control and names against the device stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = Host()
    /**
     * A getter, so every read sees the list as the search threads have left it; the `!!` expects
     * the dataset to hold a list by then.
     */
    private val list get() = host.app.multiroomListDataset.value!!

    @Before
    fun device() = Device.start()

    @After
    fun close() {
        // Screens close and the app's threads are joined while Device still answers; only then
        // does the process go away.
        host.close()
        Device.stop()
    }

    /** Starts the list with the Wi-Fi on loopback and taps device [i]. */
    private fun connect(i: Int = 0) {
        host.start(MainActivity::class.java)
        host.row(i).performClick()
        // Waiting for flagGetAllReceived as well as the screen means the zone values from GETALL
        // are in place before any assert reads them.
        host.until(what = "the control screen") { host.top is UserControlActivity && host.app.flagGetAllReceived.value == true }
    }

    /**
     * Moves a bar as a drag would: the progress is set and the change listener is called by hand
     * with fromUser true.
     */
    private fun slide(id: Int, progress: Int) {
        val bar = host.view<SeekBar>(id)
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    @Test
    fun firstStartSearchFindsTheDeviceOnceAndRefreshStopsTheSearch() {
        // Nothing is saved in this test and the broadcast goes to Device.ADDRESS, so the UDP
        // search of a first start reaches the device directly.
        host.wifiOnLoopback()
        host.start(MainActivity::class.java)
        host.until(what = "the found device") { list.isNotEmpty() }
        assertTrue(host.app.scanActive.value!!)
        // A further 1.5 s of searching must not add the same device again: the count stays at one.
        host.run(1500)
        assertEquals(1, list.size)
        assertEquals("127.0.0.2", list[0].url)
        // The found device is written to disk under index 00 at once.
        assertEquals("127.0.0.2", GlobalData.sharedPreferences.getString("MR00_url", ""))
        assertEquals("127.0.0.2", host.row(0).findViewById<TextView>(R.id.textViewUrl).text.toString())
        // The tips screen opens over the list once a device exists; finishing it puts MainActivity
        // back on top for the menu.
        assertTrue(host.top is ActivityTips)
        host.top.finish()
        // The first refresh stops the running search and waits for the TCP scan thread to end; the
        // second one starts a new search, which again yields one entry.
        host.menu(R.id.action_refresh)
        host.until(what = "the search to stop") { !host.app.scanActive.value!! && tcpScan?.isAlive != true }
        host.menu(R.id.action_refresh)
        host.until(what = "the search to start again") { host.app.scanActive.value!! }
        host.run(1500)
        assertEquals(1, list.size)
    }

    /**
     * First argument false marks a TCP entry; it points at Device's address with ports 5000 and
     * 5001.
     */
    private val tcpDevice = MultiroomData(false, 300, 4, "Living room", "127.0.0.2", 5000, 5001, false, "00:00:00:00:00:00")

    @Test
    fun controlOverTcpShowsTheZonesAndSendsPowerVolumeAndMute() {
        // No entries and no tips, so the list starts empty and the search is what fills it.
        host.saved()
        host.wifiOnLoopback(broadcast = "127.0.0.3") // only the TCP scan reaches the device
        host.start(MainActivity::class.java)
        host.until(what = "the found device") { list.isNotEmpty() }
        assertFalse(list[0].flagUdp)
        connect()
        assertEquals(list[0].name, host.view<Toolbar>(R.id.toolbar_user_control).title)
        // A four-zone device: bar 4 shows and bar 5 is gone.
        assertEquals(View.VISIBLE, host.view<View>(R.id.seekBarZone4).visibility)
        assertEquals(View.GONE, host.view<View>(R.id.seekBarZone5).visibility)
        assertEquals(20, host.view<SeekBar>(R.id.seekBarZone1).progress)

        host.click(R.id.imageButtonPower)
        // The words of ask start with "GETALL", then model, version and power, so index 3 is the
        // power word; while power is off the zone bars are disabled.
        host.until(what = "power off") { Device.ask("GETALL")[3] == "OFF" && !host.view<SeekBar>(R.id.seekBarZone1).isEnabled }
        host.click(R.id.imageButtonPower)
        host.until(what = "power on") { Device.ask("GETALL")[3] == "ON" && host.view<SeekBar>(R.id.seekBarZone1).isEnabled }

        slide(R.id.seekBarZone2, 40)
        // zone(2, 1) reads word 6 + 7 + 1 = 14, the volume of zone 2.
        host.until(what = "volume 40") { Device.zone(2, 1) == "40" }
        host.click(R.id.imageButtonSpeaker3)
        // The speaker button mutes zone 3 (word 6 + 14 + 2 = 22) and disables its bar.
        host.until(what = "zone 3 muted") { Device.zone(3, 2) == "ON" && !host.view<SeekBar>(R.id.seekBarZone3).isEnabled }

        host.menu(R.id.action_home)
        host.until(what = "the list") { host.top is MainActivity }
        // Going home clears the active index to -1 and starts the TCP link's disconnect.
        assertEquals(-1, GlobalData.sharedPreferences.getInt("activeMultiroomIdx", 0))
        assertTrue(tcpCom!!.disconnecting())
    }

    @Test
    fun lostLinkReturnsToTheListWithTheFailureMessage() {
        host.saved(tcpDevice)
        connect()
        // Device goes away mid-session; the app gets up to 30 s to give up, return to the list and
        // toast connect_failure.
        Device.stop()
        host.until(30000, "the list") { host.top is MainActivity }
        assertEquals(host.app.getString(R.string.connect_failure), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeviceLeftActiveReopensAtTheNextStartAndBackAsksBeforeClosing() {
        host.saved(tcpDevice)
        connect()
        host.close()
        // restartProcess keeps the preferences written by connect, so the next start reopens the
        // control screen of that device.
        host.restartProcess()
        host.start(MainActivity::class.java)
        host.until(what = "the control screen") { host.top is UserControlActivity }
        host.top.onBackPressed()
        // Back on the control screen asks close_app in a dialog and leaves the screen open.
        assertEquals(host.app.getString(R.string.close_app), host.dialogMessage())
        assertFalse(host.top.isFinishing)
    }

    @Test
    fun advancedControlOverTcpSendsTheZoneSettingsAndMarksTheInput() {
        host.saved(tcpDevice)
        connect()
        // Submenu 2 opens the settings of zone 2.
        host.click(R.id.imageButtonSubmenu2)
        assertTrue(host.top is AdvancedControlActivity)
        slide(R.id.seekBarVol, 50)
        slide(R.id.seekBarBass, 3)
        slide(R.id.seekBarTreble, 12)
        slide(R.id.seekBarBal, 5)
        // Words 13 to 18 are zone 2's fields 0 to 5 (6 + 7 = 13): the input stays 2 while volume,
        // mute, bass, treble and balance read 50, OFF, 3, 12 and 5.
        host.until(what = "the zone settings") { Device.ask("GETALL").subList(13, 19) == listOf("2", "50", "OFF", "3", "12", "5") }
        host.click(R.id.buttonInput4) // input 3 on a 4-input model
        // The chosen input button gets alpha 1 and the others 0.5; on this model button 6 is
        // hidden.
        host.until(what = "input 3") { Device.zone(2, 0) == "3" && host.view<Button>(R.id.buttonInput4).alpha == 1f }
        assertEquals(0.5f, host.view<Button>(R.id.buttonInput2).alpha)
        assertEquals(View.GONE, host.view<View>(R.id.buttonInput6).visibility)
    }

    @Test
    fun advancedControlOverUdpOfADeviceFoundByTheUdpSearch() {
        Device.stop()
        Device.start(name = "Sala Música") // two bytes for one letter in UTF-8
        host.saved()
        host.wifiOnLoopback("127.0.1.9") // the TCP scan walks 127.0.1.x, where nothing answers
        host.start(MainActivity::class.java)
        host.until(what = "the found device") { list.isNotEmpty() }
        // The name comes back whole, so the reply is read as UTF-8.
        assertEquals("Sala Música", list[0].name)
        assertTrue(list[0].flagUdp)
        connect()
        host.click(R.id.imageButtonSubmenu1)
        slide(R.id.seekBarVol, 60)
        // zone(1, 1) is word 7, the volume of zone 1.
        host.until(what = "volume 60") { Device.zone(1, 1) == "60" }
        host.click(R.id.buttonInput2)
        host.until(what = "input 2") { Device.zone(1, 0) == "2" && host.view<Button>(R.id.buttonInput2).alpha == 1f }
        // The private channel is read by reflection before close, so its state can be checked
        // after udpCom's thread has been joined.
        val channel = UdpCom::class.java.getDeclaredField("channel").apply { isAccessible = true }.get(udpCom) as DatagramChannel
        host.close()
        assertFalse("the UDP socket is closed when its thread ends", channel.isOpen)
    }

    @Test
    fun theSearchGoesOnAfterLeavingTheAppAndFindsADeviceLateInTheScan() {
        Device.stop()
        Device.start("127.0.0.80") // the TCP scan reaches it after the 5 s of UDP search
        host.saved()
        // The broadcast goes elsewhere, so only the TCP scan can find the device at 127.0.0.80.
        host.wifiOnLoopback(broadcast = "127.0.0.3")
        host.start(MainActivity::class.java)
        // The list screen is paused, stopped, restarted and resumed; the search must carry on
        // through this, and the find may take up to 20 s.
        host.leaveAndReturn()
        host.until(20000, "the found device") { list.isNotEmpty() }
        assertEquals("127.0.0.80", list[0].url)
    }

    @Test
    fun namesAreSavedOnBackShownAndKeptAfterARestart() {
        host.saved(tcpDevice)
        connect()
        host.menu(R.id.action_namelist)
        assertTrue(host.top is ActivityNameList)
        // Names follow the model: a field for input 4 shows, and the field for zone 5 is gone.
        assertEquals(View.VISIBLE, host.view<View>(R.id.textInputLayoutInput4).visibility)
        assertEquals(View.GONE, host.view<View>(R.id.textInputLayoutZone5).visibility)
        host.view<TextInputEditText>(R.id.editTextZone1).setText("Kitchen")
        host.view<TextInputEditText>(R.id.editTextInput1).setText("TV")
        // Back saves the names; the control screen shows the zone name as typed and the input name
        // in parentheses.
        host.top.onBackPressed()
        host.until(what = "the control screen") { host.top is UserControlActivity }
        assertEquals("Kitchen", host.view<TextView>(R.id.textViewZone1).text.toString())
        assertEquals("(TV)", host.view<TextView>(R.id.textViewInput1).text.toString())
        host.restartProcess()
        // After a restart the name comes from disk.
        assertEquals("Kitchen", GlobalData.getNameList().zone[0])
        // Another device, over UDP and without Wi-Fi: the screen closes and the saved entry stays.
        host.app.activeMultiroom.value = MultiroomData(true, 300, 4, "Hall", "127.0.0.5", 5000, 5001, false, "02:00:7F:00:00:05")
        // No Wi-Fi is set in this test; the screen is given 50 ms to close.
        host.start(ActivityNameList::class.java)
        host.run(50)
        // Slot NL00 still holds the first device and its zone name.
        assertEquals("127.0.0.2", GlobalData.sharedPreferences.getString("NL00_url", ""))
        assertEquals("Kitchen", GlobalData.sharedPreferences.getString("NL00_zone1", ""))
    }
}
