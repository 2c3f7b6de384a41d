/*
 * Holds a store product's id, price, title, description, currency code and trial period. It is
 * built from JSON by fromJson or restored from a Parcel.
 */
package tv.vhx.inapp

import android.os.Parcel
import android.os.Parcelable
import kotlin.text.Regex
import org.json.JSONObject
import tv.vhx.util.DateUtils

data class Subscription(
    val id: String?,
    val price: String?,
    val title: String?,
    val description: String?,
    val currencyCode: String?,
    val trialPeriod: Int
): Parcelable {
    /**
     * Must read in the same order writeToParcel writes, five strings and then one int, or the
     * values shift.
     */
    constructor(parcel: Parcel): this(
        id = parcel.readString(),
        price = parcel.readString(),
        title = parcel.readString(),
        description = parcel.readString(),
        currencyCode = parcel.readString(),
        trialPeriod = parcel.readInt()
    )

    companion object CREATOR: Parcelable.Creator<Subscription> {
        // getString throws when productId, price, title, description or price_currency_code is
        // missing, while a missing freeTrialPeriod gives 0. The greedy pattern cuts from the first
        // "(" to the last ")", so "Gold (Monthly) (App)" becomes "Gold " and keeps the trailing
        // space.
        fun fromJson(json: JSONObject): Subscription = Subscription(
            id = json.getString("productId"),
            price = json.getString("price"),
            // Removes any parenthesized text from the title
            title = json.getString("title").replace(Regex("\\(.*\\)"), ""),
            description = json.getString("description"),
            currencyCode = json.getString("price_currency_code"),
            trialPeriod = if (json.has("freeTrialPeriod")) DateUtils.getNumberOfDays(json.getString("freeTrialPeriod")) else 0
        )

        override fun createFromParcel(parcel: Parcel) = Subscription(parcel)

        // Returns an array of the given size with every slot null.
        override fun newArray(size: Int): Array<Subscription?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(price)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(currencyCode)
        parcel.writeInt(trialPeriod)
    }
}
