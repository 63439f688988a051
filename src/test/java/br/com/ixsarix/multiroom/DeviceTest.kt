package br.com.ixsarix.multiroom

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import br.com.ixsarix.multiroom.main.ActivityNameList
import br.com.ixsarix.multiroom.main.ActivityTips
import br.com.ixsarix.multiroom.main.AdvancedControlActivity
import br.com.ixsarix.multiroom.main.MainActivity
import br.com.ixsarix.multiroom.main.UserControlActivity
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

/** Search, control, advanced control and names against the device stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = Host()
    private val list get() = host.app.multiroomListDataset.value!!

    @Before
    fun device() = Device.start()

    @After
    fun close() {
        host.close()
        Device.stop()
    }

    /** Starts the list with the Wi-Fi on loopback and taps device [i]. */
    private fun connect(i: Int = 0) {
        host.start(MainActivity::class.java)
        host.row(i).performClick()
        host.until(what = "the control screen") { host.top is UserControlActivity && host.app.flagGetAllReceived.value == true }
    }

    private fun slide(id: Int, progress: Int) {
        val bar = host.view<SeekBar>(id)
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    @Test
    fun firstStartSearchFindsTheDeviceOnceAndRefreshStopsTheSearch() {
        host.wifiOnLoopback()
        host.start(MainActivity::class.java)
        host.until(what = "the found device") { list.isNotEmpty() }
        assertTrue(host.app.scanActive.value!!)
        host.run(1500)
        assertEquals(1, list.size)
        assertEquals("127.0.0.2", list[0].url)
        assertEquals("127.0.0.2", GlobalData.sharedPreferences.getString("MR00_url", ""))
        assertEquals("127.0.0.2", host.row(0).findViewById<TextView>(R.id.textViewUrl).text.toString())
        assertTrue(host.top is ActivityTips)
        host.top.finish()
        host.menu(R.id.action_refresh)
        host.until(what = "the search to stop") { !host.app.scanActive.value!! }
        host.menu(R.id.action_refresh)
        assertTrue(host.app.scanActive.value!!)
        host.run(1500)
        assertEquals(1, list.size)
    }
}
