/*
 * Checks whether the app holds an Android permission. Before API 23 it uses
 * checkCallingOrSelfPermission, and from API 23 on it uses ContextCompat.checkSelfPermission.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class PermissionChecker {

  private Context context;

  protected PermissionChecker(Context context) {
      this.context = context;
  }

  /**
   * True only for PERMISSION_GRANTED; calls are serialised on the instance.
   */
  protected synchronized final boolean hasPermission(String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    } else {
      return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
  }
}
