package br.com.ixsarix.multiroom

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import br.com.ixsarix.multiroom.main.ActivitySplash
import br.com.ixsarix.multiroom.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (mvn -B -q test -Dtest=Start), not one of the tests: Robolectric starts
 * GlobalData and ActivitySplash with the device stand-in on 127.0.0.2 and the Wi-Fi on 127.0.0.x,
 * keeps the main looper going while the first-start search runs, and prints the list screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Device.start()
        val host = Host()
        try {
            host.wifiOnLoopback()
            host.start(ActivitySplash::class.java)
            host.until(30000, "the list") { host.screens().any { it is MainActivity } && host.app.multiroomListDataset.value!!.isNotEmpty() }
            host.run(1000)
            val main = host.screen<MainActivity>()
            println("== ${main.findViewById<Toolbar>(R.id.toolbarMain).title}")
            main.findViewById<TextView>(R.id.textViewNoMultiroomFound).takeIf { it.visibility == View.VISIBLE }?.let { println(it.text) }
            for (i in host.app.multiroomListDataset.value!!.indices) {
                val row = host.row(i)
                println(listOf(R.id.textViewName, R.id.textViewUrl, R.id.textViewPort, R.id.textViewModel)
                    .joinToString("  |  ") { row.findViewById<TextView>(it).text })
            }
        } finally {
            host.close()
            Device.stop()
        }
    }
}
