package liveness.device

import android.os.Build
import com.zenmebex.liveness.sdk.network.model.Payload
import liveness.network.toPhoneInfo

/**
 * The device as the SDK reports it to its server and checks it against known-bad devices.
 */
object DeviceInfo {
    val manufacturer: String get() = Build.MANUFACTURER.orEmpty()
    val model: String get() = Build.MODEL.orEmpty()
    val product: String get() = Build.PRODUCT.orEmpty()

    fun familyName(): String = manufacturer

    fun device(): String = Build.DEVICE.orEmpty()

    fun deviceName(): String = model

    fun systemVersion(): String = Build.VERSION.RELEASE.orEmpty()

    fun toModel(): Payload.MetaData.PhoneInfo = toPhoneInfo()
}
