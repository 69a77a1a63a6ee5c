// The app's start here: Robolectric stands in for the device. It starts MainActivity, the launcher,
// with the stand-in content host, waits for the playlist list, and prints what the screen shows:
// the main screen and the key dialog over it. Run it as the README says.
package stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.example.myapplication1.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds, for at most ten seconds; tells whether it held. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** The texts of the shown views below [view], a line each; an adapter view lists its items. */
fun screenText(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is AdapterView<*> -> (0 until (view.adapter?.count ?: 0)).map { "  - ${view.adapter.getItem(it)}" }
    view is TextView -> listOfNotNull(view.text?.toString()?.ifBlank { null } ?: view.hint?.let { "[$it]" })
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubContentHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<AdapterView<*>>(com.example.myapplication1.R.id.playlistList)
        idleUntil { list.adapter != null }
        println("=== Main screen")
        screenText(activity.window.decorView).forEach(::println)
        ShadowDialog.getLatestDialog()?.let { dialog ->
            println("=== Key dialog over it")
            screenText(dialog.window!!.decorView).forEach(::println)
        }
    }
}
