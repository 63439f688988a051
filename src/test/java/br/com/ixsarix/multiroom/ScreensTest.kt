package br.com.ixsarix.multiroom

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import br.com.ixsarix.multiroom.main.ActivityAddEdit
import br.com.ixsarix.multiroom.main.ActivitySplash
import br.com.ixsarix.multiroom.main.ActivityTips
import br.com.ixsarix.multiroom.main.MainActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The list screen and the screens it opens, without a device on the network. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = Host()
    private val prefs get() = GlobalData.sharedPreferences
    private val living = MultiroomData(true, 300, 4, "Living room", "127.0.0.2", 5000, 5001, false, "02:00:7F:00:00:02")
    private val office = MultiroomData(false, 115, 8, "Office", "127.0.0.3", 4000, 4001, true, "00:00:00:00:00:00")

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @After
    fun close() = host.close()

    @Test
    fun startOpensTheListAfterOneSecondWithTheSavedDevices() {
        host.saved(living)
        host.start(ActivitySplash::class.java)
        host.run(800)
        assertTrue(host.top is ActivitySplash)
        host.until(what = "the list") { host.top !is ActivitySplash }
        assertTrue(host.top is MainActivity)
        assertEquals(listOf(living), host.app.multiroomListDataset.value)
    }

    @Test
    fun listShowsEachDeviceAndAHintWhenEmpty() {
        host.saved(living, office)
        host.start(MainActivity::class.java)
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        val first = host.row(0)
        assertEquals("Living room", text(first, R.id.textViewName))
        assertEquals("127.0.0.2", text(first, R.id.textViewUrl))
        assertEquals("5000 (UDP)", text(first, R.id.textViewPort))
        assertEquals("PMR-4", text(first, R.id.textViewModel))
        assertEquals("4001 (TCP)", text(host.row(1), R.id.textViewPort))
        assertEquals("PMR-8", text(host.row(1), R.id.textViewModel))
        assertEquals(View.GONE, host.view<View>(R.id.textViewNoMultiroomFound).visibility)
    }

    @Test
    fun emptyListShowsTheHintAndWithoutWifiTheSearchAsksForIt() {
        host.start(MainActivity::class.java)
        assertEquals(View.VISIBLE, host.view<View>(R.id.textViewNoMultiroomFound).visibility)
        assertEquals(host.app.getString(R.string.wifi_required_search), dialogMessage())
    }
}
