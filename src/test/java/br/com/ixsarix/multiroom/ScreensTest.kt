/*
 * Runs the list and the screens it opens through Robolectric, without a Device process. Each test
 * seeds entries with Host.saved, which writes them as the app does and reruns GlobalData.onCreate.
 * It then opens a screen with Host.start and reads the views, the app's dataset and the MRnn_
 * preference keys that hold the list on disk. Host.close after each test closes the screens and
 * ends any threads the app started.
 */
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The list screen and the screens it opens, without a device on the network. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = Host()
    private val prefs get() = GlobalData.sharedPreferences
    /**
     * living is a UDP entry with version 300 and model 4, while office is a TCP entry with model
     * 8; both are used to check the port and model columns.
     */
    private val living = MultiroomData(true, 300, 4, "Living room", "127.0.0.2", 5000, 5001, false, "02:00:7F:00:00:02")
    private val office = MultiroomData(false, 115, 8, "Office", "127.0.0.3", 4000, 4001, true, "00:00:00:00:00:00")

    @After
    fun close() = host.close()

    @Test
    fun startOpensTheListAfterOneSecondWithTheSavedDevices() {
        host.saved(living)
        host.start(ActivitySplash::class.java)
        // At 800 ms the splash is still on top; the list replaces it shortly after, about one
        // second in.
        host.run(800)
        assertTrue(host.top is ActivitySplash)
        host.until(what = "the list") { host.top !is ActivitySplash }
        assertTrue(host.top is MainActivity)
        assertEquals(listOf(living), host.app.multiroomListDataset.value)
        // Back during the delay: the splash closes and opens nothing after it.
        host.start(ActivitySplash::class.java)
        host.top.onBackPressed()
        host.run(1500)
        assertEquals(1, host.screens().count { it is MainActivity })
    }

    @Test
    fun listShowsEachDeviceAndAHintWhenEmpty() {
        host.saved(living, office)
        host.start(MainActivity::class.java)
        // Reads the text of one column of a laid-out row.
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        val first = host.row(0)
        assertEquals("Living room", text(first, R.id.textViewName))
        assertEquals("127.0.0.2", text(first, R.id.textViewUrl))
        // The UDP entry shows its first port with "(UDP)". The TCP entry below shows its second
        // port, 4001, with "(TCP)", and the model number follows "PMR-".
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
        // With nothing saved and no Wi-Fi, the first-start search asks for Wi-Fi in a dialog.
        assertEquals(host.app.getString(R.string.wifi_required_search), host.dialogMessage())
    }

    @Test
    fun addByHandEnablesOkOnlyForAValidEntryAndSavesTheDevice() {
        host.saved(office)
        host.start(MainActivity::class.java)
        host.click(R.id.floatingActionButtonAdd)
        assertTrue(host.top is ActivityAddEdit)
        val ok = host.view<Button>(R.id.buttonOk)
        // OK needs a name, an address and an accepted port. Port 80 turns it off again, and 5000
        // is accepted.
        assertFalse(ok.isEnabled)
        host.view<TextInputEditText>(R.id.editTextUrl).setText("127.0.0.4")
        host.view<TextInputEditText>(R.id.editTextPortTcp1).setText("5000")
        assertFalse(ok.isEnabled) // no name
        host.view<TextInputEditText>(R.id.editTextName).setText("Garden")
        assertTrue(ok.isEnabled)
        host.view<TextInputEditText>(R.id.editTextPortTcp1).setText("80")
        assertFalse(ok.isEnabled)
        host.view<TextInputEditText>(R.id.editTextPortTcp1).setText("5000")
        host.click(R.id.buttonOk)
        host.until(what = "the list") { host.top is MainActivity }
        assertEquals("Garden", host.row(1).findViewById<TextView>(R.id.textViewName).text.toString())
        // The new entry goes after office, into slot 01. Slot 02 reads "" even though the default
        // passed is "x", so the key is written, blank, after the last entry.
        assertEquals("Garden", prefs.getString("MR01_name", ""))
        assertEquals(5000, prefs.getInt("MR01_port", 0))
        assertEquals("", prefs.getString("MR02_url", "x"))
        host.restartProcess()
        // After a restart the order of the list is the order on disk.
        assertEquals(listOf("Office", "Garden"), host.app.multiroomListDataset.value!!.map { it.name })
    }

    @Test
    fun longPressEditsTheDevice() {
        host.saved(living)
        host.start(MainActivity::class.java)
        host.row(0).performLongClick()
        // Gives the long click 50 ms to open the edit screen.
        host.run(50)
        assertTrue(host.top is ActivityAddEdit)
        // Version 300 is shown as "3.00" next to the model, in Portuguese.
        assertEquals("Modelo: PMR-4    Versão: 3.00", host.view<TextView>(R.id.textViewModVer).text.toString())
        assertEquals("MAC: 02:00:7F:00:00:02", host.view<TextView>(R.id.textViewMac).text.toString())
        assertEquals("127.0.0.2", host.view<TextInputEditText>(R.id.editTextUrl).text.toString())
        // living is a UDP entry, so the UDP port option is enabled and checked.
        assertTrue(host.view<Button>(R.id.radioButtonPortUdp).let { it.isEnabled && (it as android.widget.RadioButton).isChecked })
        host.view<TextInputEditText>(R.id.editTextName).setText("Hall")
        host.click(R.id.buttonCancel)
        host.until(what = "the list") { host.top is MainActivity }
        // Cancel drops the edited name: the list still equals the saved entry.
        assertEquals(listOf(living), host.app.multiroomListDataset.value)
        host.row(0).performLongClick()
        host.run(50)
        host.view<TextInputEditText>(R.id.editTextName).setText("Hall")
        host.click(R.id.buttonOk)
        host.until(what = "the list") { host.top is MainActivity }
        assertEquals("Hall", host.row(0).findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals("Hall", prefs.getString("MR00_name", ""))
    }

    @Test
    fun swipeDeletesTheDeviceAndUndoPutsItBack() {
        host.saved(living, office)
        host.start(MainActivity::class.java)
        val list = host.view<RecyclerView>(R.id.recycler_view)
        // The ItemTouchHelper's callback is taken by reflection from the list's first item
        // decoration. onSwiped is then called on it directly, as a left swipe on row 0.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        swipe.onSwiped(list.findContainingViewHolder(host.row(0))!!, ItemTouchHelper.LEFT)
        host.run(100)
        assertEquals(listOf(office), host.app.multiroomListDataset.value)
        // After the delete, office moves down to slot 00 and slot 01 is blanked.
        assertEquals("Office", prefs.getString("MR00_name", ""))
        assertEquals("", prefs.getString("MR01_url", "x"))
        host.click(R.id.snackbar_action)
        // Undo puts living back in front and rewrites both slots in the old order.
        assertEquals(listOf(living, office), host.app.multiroomListDataset.value)
        assertEquals("Living room", prefs.getString("MR00_name", ""))
        assertEquals("Office", prefs.getString("MR01_name", ""))
    }

    @Test
    fun tipsShowAtStartWhenDevicesExistAndTheChoiceIsSaved() {
        host.saved(living, tips = true)
        host.start(MainActivity::class.java)
        host.run(50)
        assertTrue(host.top is ActivityTips)
        val box = host.view<CheckBox>(R.id.checkBoxTips)
        assertTrue(box.isChecked)
        box.performClick()
        // Unchecking the box writes the choice at once, before the screen closes.
        assertFalse(prefs.getBoolean("ShowTipsAtStartup", true))
        host.top.finish()
        host.menu(R.id.action_tips)
        // The menu opens the tips whatever the saved choice is.
        assertTrue(host.top is ActivityTips)
    }

    @Test
    fun drawerOpensTheTextsAndSwitchesToEnglish() {
        host.start(MainActivity::class.java)
        val nav = host.view<NavigationView>(R.id.navView)
        val main = host.screen<MainActivity>()
        // Each text dialog is checked for a title in the default Portuguese and for a body that is
        // not blank.
        for ((item, title) in listOf(R.id.nav_about to "Sobre", R.id.nav_privacy to "Privacidade", R.id.nav_terms to "Termos de uso")) {
            main.onNavigationItemSelected(nav.menu.findItem(item))
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(title, dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).title)
            assertTrue(dialog.findViewById<TextView>(R.id.textViewDialogAbout).text.isNotBlank())
            dialog.dismiss()
        }
        main.onNavigationItemSelected(nav.menu.findItem(R.id.nav_en))
        host.run(50)
        assertEquals("en", prefs.getString("Language", ""))
        assertEquals("Language: English", ShadowToast.getTextOfLatestToast())
        // After the switch the screen is in English, so the add button's description is English
        // too.
        assertEquals("Add manually", host.view<View>(R.id.floatingActionButtonAdd).contentDescription)
    }

    @Test
    fun aboutShowsTheVersionAndTheAndroidSdk() {
        host.start(MainActivity::class.java)
        host.menu(R.id.action_about)
        val message = host.dialogMessage()
        // The about dialog includes the app version and the SDK level the test runs on.
        assertTrue(message, message.contains("Versão: 1.0") && message.contains("Android SDK: 35"))
    }

    @Test
    fun backAsksBeforeClosingTheApp() {
        host.saved(living)
        host.start(MainActivity::class.java)
        host.top.onBackPressed()
        assertEquals(host.app.getString(R.string.close_app), host.dialogMessage())
        assertFalse(host.top.isFinishing)
    }
}
