/*
 * Decides whether the current device counts as fatal, either by matching its brand and product
 * against a fixed list or by a persisted flag that markFatalDevice sets. In debug mode every
 * device counts as fatal.
 */
package app.core

import app.storage.FlagStore
import liveness.device.DeviceInfo
import com.zenmebex.liveness.sdk.core.internal.CoreInternal

object DeviceChecker {

	/**
	 * An entry with a null model matches every device of that brand; otherwise brand and model
	 * must both match, ignoring case.
	 */
	private val fatalDevices = setOf(
		Device(brand = "OnePlus", model = null),
		Device(brand = "Xiaomi", model = null),
		Device(brand = "samsung", model = "SM-A217F"),
		Device(brand = "Meizu", model = "meizu C9"),
		Device(brand = "Meizu", model = "meizu C9 pro"),
		Device(brand = "POCO", model = "M2010J19CG"),
		Device(brand = "samsung", model = "SM-A127F"),
		Device(brand = "Redmi", model = "M2010J19SG"),
		Device(brand = "Redmi", model = "M2010J19SY"),
		Device(brand = "HTC", model = "Wildfire E"),
		Device(brand = "Neffos", model = "Neffos C7s"),
		Device(brand = "INOI", model = "INOI 2 Lite 2021"),
		Device(brand = "Prestigio", model = "PMT4117_3G"),
		Device(brand = "BQru", model = "BQ-6030G"),
		Device(brand = "BQru", model = "BQ-6042L"),
		Device(brand = "TECNO", model = "TECNO BC2c"),
		Device(brand = "ZTE", model = "ZTE Blade L8"),
		Device(brand = "ZTE", model = "ZTE Blade V10 Vita RU"),
		Device(brand = "samsung", model = "SM-F926B"),
		Device(brand = "Asus", model = "ASUS_I005DA")
	)

	fun isFatalDevice(): Boolean {
		// The manufacturer is used as the brand unless it is empty, in which case DeviceInfo.model
		// is used; DeviceInfo.product is what gets compared against each entry's model.
		val device = Device(
			brand = (DeviceInfo.manufacturer.takeIf { it.isNotEmpty() } ?: DeviceInfo.model),
			model = DeviceInfo.product
		)

		return if (CoreInternal.debugMode) {
			true
		} else {
			// The stored flag is read only when no list entry matches, because || short-circuits.
			fatalDevices.any { fatalDevice ->
				if (fatalDevice.model == null) {
					fatalDevice.brand.equals(device.brand, ignoreCase = true)
				} else {
					fatalDevice.brand.equals(device.brand, ignoreCase = true) &&
							fatalDevice.model.equals(device.model, ignoreCase = true)
				}
			} || FlagStore.isSet("com.zenmebex.liveness.sdk.KEY_FATAL_DEVICE")
		}
	}

	fun markFatalDevice() {
		FlagStore.setFlag("com.zenmebex.liveness.sdk.KEY_FATAL_DEVICE", true)
	}

	private data class Device(val brand: String?, val model: String?)
}
