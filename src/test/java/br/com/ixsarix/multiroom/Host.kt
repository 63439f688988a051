package br.com.ixsarix.multiroom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import br.com.ixsarix.multiroom.main.tcpCom
import br.com.ixsarix.multiroom.main.tcpScan
import br.com.ixsarix.multiroom.main.udpCom
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.time.Duration

/**
 * The host as the tests and the start use it: it opens the activities that the app starts, drives
 * their lifecycles as Android would (a dialog activity only pauses the one below it), and runs the
 * main looper in step with the app's own threads.
 */
class Host {
    val app = RuntimeEnvironment.getApplication() as GlobalData
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val stopped = HashSet<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()

    /** A connected Wi-Fi on 127.0.0.x (or another loopback prefix); the UDP search goes to the stand-in. */
    fun wifiOnLoopback(address: String = "127.0.0.9", broadcast: String = Device.ADDRESS) {
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(address))
        shadowOf(wifiManager).setConnectionInfo(info)
        GlobalData.sharedPreferences.edit().putString("BroadcastAddress", broadcast).commit()
    }

    /** Saves devices as the app does, then loads them as at the next start of the process. */
    fun saved(vararg devices: MultiroomData, tips: Boolean = false) {
        devices.forEachIndexed { i, d -> app.updateMultiroomDataInDisk(i, d) }
        GlobalData.sharedPreferences.edit().putBoolean("ShowTipsAtStartup", tips).commit()
        restartProcess()
    }

    fun restartProcess() {
        app.nameList.clear()
        app.tipsAlreadyShown = false
        app.onCreate()
    }

    fun start(activity: Class<out Activity>): Activity = launch(Intent(app, activity))

    private fun launch(intent: Intent): Activity {
        val below = stack.lastOrNull()
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        stack += controller
        if (below != null && !controller.get().window.isFloating) {
            below.stop()
            stopped += below
        }
        return controller.get()
    }

    /** Opens what the app started and closes what it finished. */
    private fun follow() {
        shadowOf(app).nextStartedActivity?.let { launch(it) }
        for (controller in stack.filter { it.get().isFinishing }) {
            val wasTop = controller == stack.last()
            if (wasTop) controller.pause()
            if (controller !in stopped) controller.stop()
            controller.destroy()
            stack -= controller
            stopped -= controller
            if (wasTop && stack.isNotEmpty()) {
                val below = stack.last()
                if (stopped.remove(below)) below.restart()
                below.resume()
            }
        }
    }

    /** The user leaves the app for a moment (the Home key) and comes back to the same screen. */
    fun leaveAndReturn() {
        stack.last().pause().stop()
        step()
        stack.last().restart().resume()
        step()
    }

    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    fun until(timeoutMs: Long = 15000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            step()
        }
    }

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        follow()
    }

    /** The topmost open screen of class T. */
    inline fun <reified T : Activity> screen(): T = screens().last { it is T } as T

    fun screens(): List<Activity> = stack.map { it.get() }

    /** A view of the topmost screen that has it (a dialog activity may stand above). */
    fun <T : View> view(id: Int): T = screens().reversed().firstNotNullOf { it.findViewById<T>(id) }

    /** The message of the dialog shown last. */
    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    fun menu(id: Int) {
        step()
        shadowOf(top).clickMenuItem(id)
        step()
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        step()
    }

    /** Row i of the device list, laid out as the screen shows it. */
    fun row(i: Int): View {
        val list = view<RecyclerView>(R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Closes the screens and ends the app's threads, as leaving the app does. */
    fun close() {
        tcpScan?.stopSearchForMultiroom()
        tcpCom?.disconnect()
        udpCom?.disconnect()
        for (controller in stack.reversed()) {
            if (controller == stack.last()) controller.pause()
            if (controller !in stopped) controller.stop()
            controller.destroy()
        }
        stack.clear()
        for (thread in listOf(tcpScan, tcpCom, udpCom)) thread?.join(6000)
    }
}

/** The device stand-in of stubs/, run as its own process on 127.0.0.2. */
object Device {
    const val ADDRESS = "127.0.0.2"
    private var process: Process? = null

    fun start(address: String = ADDRESS, name: String? = null) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(listOfNotNull(java, "stubs/MultiroomDevice.java", address, name)).redirectErrorStream(true).start()
        val line = started.inputStream.bufferedReader().readLine()
        assertTrue("device stand-in: $line", line?.contains("listening") == true)
        process = started
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /** Sends one command over TCP and gives the words of the answer, e.g. ask("GETALL"). */
    fun ask(command: String): List<String> = Socket(ADDRESS, 5000).use { socket ->
        socket.getOutputStream().write("[T001 $command]".toByteArray())
        val buffer = ByteArray(1500)
        val n = socket.getInputStream().read(buffer)
        String(buffer, 0, n).removeSurrounding("[R001 ", "]").split(" ")
    }

    /** GETALL field of zone z (1-based): 0 input, 1 volume, 2 mute, 3 bass, 4 treble, 5 balance. */
    fun zone(z: Int, field: Int): String = ask("GETALL")[6 + (z - 1) * 7 + field]
}
