/*
 * Carries order data between Android components as a Parcelable: order structs, payment providers,
 * an optional product collection id and an optional order id. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package cynelia.com.occasio.payments.data

import android.os.Parcel
import android.os.Parcelable
import cynelia.com.occasio.io.types.any.Struct
import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

data class OrderInformation(
    val orderStructs: StaticDefinedCollection<Struct>?,
    val paymentProviders: List<Enumeration>,
    private val productCollectionId: Int?,
    val orderIdStr: String?
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(StaticDefinedCollection::class.java.classLoader),
        parcel.createTypedArrayList(Enumeration.CREATOR)!!,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(orderStructs, flags)
        parcel.writeTypedList(paymentProviders)
        // writeValue keeps a null id through the round trip; readValue gives back null and the
        // safe cast keeps it.
        parcel.writeValue(productCollectionId)
        parcel.writeString(orderIdStr)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderInformation> {
        override fun createFromParcel(parcel: Parcel): OrderInformation {
            return OrderInformation(parcel)
        }

        override fun newArray(size: Int): Array<OrderInformation?> {
            return arrayOfNulls(size)
        }
    }
}
