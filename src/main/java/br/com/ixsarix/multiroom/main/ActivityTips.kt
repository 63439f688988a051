/*
 * Shows the tips layout in a window anchored to the bottom of the screen and lets the user choose
 * whether tips appear at startup. Opening the activity marks tips as already shown in GlobalData.
 * Each click on the checkbox copies its state into GlobalData and writes it to shared preferences
 * under "ShowTipsAtStartup".
 */
package br.com.ixsarix.multiroom.main

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.data.GlobalData

/*
 * Activity that shows the Tips Dialog.
 */

class ActivityTips : AppCompatActivity() {
    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Multiroom", "Tips       -> $this -> onCreate()")
        setContentView(R.layout.activity_tips)
        findViewById<CheckBox>(R.id.checkBoxTips).isChecked = globalData.showTipsAtStartup
        globalData.tipsAlreadyShown = true
        findViewById<CheckBox>(R.id.checkBoxTips).setOnClickListener{
            globalData.showTipsAtStartup = findViewById<CheckBox>(R.id.checkBoxTips).isChecked
            with(GlobalData.sharedPreferences.edit()) {
                putBoolean("ShowTipsAtStartup", globalData.showTipsAtStartup)
                apply()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // The cast and the layout update run in a try block, so any failure is only printed
            // and the window keeps its default gravity.
            val wl = window.decorView.layoutParams as WindowManager.LayoutParams
            wl.gravity = Gravity.BOTTOM
            windowManager.updateViewLayout(window.decorView, wl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
