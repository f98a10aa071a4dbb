/*
 * Wraps a descriptor's number as {"fd": n}; detaching it means that closing the
 * ParcelFileDescriptor afterwards leaves the number open.
 */
package app.documents

import android.os.ParcelFileDescriptor
import org.json.JSONObject

/**
 * Hands an open descriptor to the native core, which takes it over and closes it.
 */
class DescriptorJsonMapper {
    fun describe(descriptor: ParcelFileDescriptor): JSONObject = JSONObject().put("fd", descriptor.detachFd())
}
