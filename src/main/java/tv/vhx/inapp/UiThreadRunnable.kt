/*
 * Adapts a Kotlin function to a Runnable that calls it.
 */
package tv.vhx.inapp

class UiThreadRunnable(private val function: () -> Unit) : Runnable {
    override fun run() = function()
}
