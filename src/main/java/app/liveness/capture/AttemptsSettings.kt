/*
 * Holds two attempt counts that compare by value; both start at 0 and, with private setters, can
 * be changed only inside this class.
 */
package app.liveness.capture

class AttemptsSettings {
	var singleCount = 0
		private set
	var commonCount = 0
		private set

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is AttemptsSettings) return false

		if (singleCount != other.singleCount) return false
		return commonCount == other.commonCount
	}

	override fun hashCode(): Int {
		var result = singleCount
		// Combines the fields as 31 * singleCount + commonCount, so counts 1 and 2 give 33.
		result = 31 * result + commonCount
		return result
	}

	override fun toString(): String {
		return "OzAttemptsSettings(singleCount=$singleCount, commonCount=$commonCount)"
	}
}
