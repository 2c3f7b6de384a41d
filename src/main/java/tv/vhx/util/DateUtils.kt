package tv.vhx.util

object DateUtils {

    private val PERIOD = Regex("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?")

    /**
     * Days in an ISO-8601 period such as the store's trial periods ("P7D", "P1W", "P1M"), counting a month
     * as 30 days and a year as 365; 0 when the text is not a period.
     */
    fun getNumberOfDays(period: String): Int {
        val groups = PERIOD.matchEntire(period)?.groupValues ?: return 0
        val (years, months, weeks, days) = groups.drop(1).map { it.toIntOrNull() ?: 0 }
        return years * 365 + months * 30 + weeks * 7 + days
    }
}
