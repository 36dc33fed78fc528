/*
 * Runs work behind runtime permissions: runWithPermissions stores two callbacks and either runs
 * one at once or requests the missing permissions, and onRequestPermissionsResult later invokes
 * the matching stored callback.
 */
package app.core

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

abstract class BasePermissionActivity : Activity() {

	/**
	 * Only the latest pair of callbacks is kept, so a second call before the result arrives
	 * replaces the first pair.
	 */
	private var grantedBlock: (() -> Unit)? = null
	private var deniedBlock: (() -> Unit)? = null

	protected fun runWithPermissions(
		permissions: List<String>,
		block: () -> Unit,
		notGrantedBlock: () -> Unit
	) {
		grantedBlock = block
		deniedBlock = notGrantedBlock
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val perms = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
			if (perms.isEmpty()) {
				block()
			} else {
				requestPermissions(perms.toTypedArray(), 0)
			}
		} else {
			block()
		}

	}

	protected fun showToastOnUiThread(message: String) {
		this.runOnUiThread {
			try {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
			} catch (e: Exception) {
			}
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// An empty grantResults also counts as granted, since all is true on empty input.
		if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
			grantedBlock?.invoke()
		} else {
			deniedBlock?.invoke()
		}
	}
}
