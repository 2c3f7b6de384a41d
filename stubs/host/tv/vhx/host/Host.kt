package tv.vhx.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Stand-in for the Android host's side of a run: Robolectric plays the device, and this reads the screen.
 */
object Host {

    /**
     * Runs the main looper's due tasks until the condition holds, so work that other threads post there
     * (network callbacks, store answers) lands.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * The texts that show in the view tree, top to bottom (an empty field shows its hint in brackets).
     */
    fun texts(root: View): List<String> {
        val found = mutableListOf<Pair<IntArray, String>>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val text = view.text?.toString().orEmpty().ifEmpty { if (view is EditText) view.hint?.let { "[$it]" } else null }
                if (!text.isNullOrBlank()) found += IntArray(2).also { view.getLocationOnScreen(it) } to text
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found.sortedWith(compareBy({ it.first[1] }, { it.first[0] })).map { it.second }
    }

    /**
     * Prints the activity's visible texts and writes a PNG of its window under target/screens.
     */
    fun show(activity: Activity, name: String) {
        waitFor { true }
        val root = activity.window.decorView
        println("== $name ==")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screen written to ${file.path})")
    }
}
