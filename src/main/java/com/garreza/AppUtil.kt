package com.garreza

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat

private const val TAG = "AppUtil"
private const val PLAY_STORE_PACKAGE = "com.android.vending"

/**
 * Tells whether the app was installed by the Play Store. Only logged; nothing is blocked.
 */
fun checkIfIsPlayStoreVendor(context: Context): Boolean {
    val installer = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (e: Exception) {
        Log.e(TAG, e.message, e)
        null
    }
    val isPlayStore = installer == PLAY_STORE_PACKAGE
    Log.i(TAG, "Installer: $installer, Play Store: $isPlayStore")
    return isPlayStore
}

/**
 * The installed version code.
 */
fun Context.getVersionCode(): Long {
    return PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
}

/**
 * Instant apps exist from API 26 on; before that this is always false.
 */
fun Context.isInstantApp(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.isInstantApp
}

/**
 * Opens this app's store page so the user can install the full app; the result comes back to
 * onActivityResult under requestCode. Without a store app the failure is only logged.
 */
fun Activity.showInstallPrompt(requestCode: Int) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
        Log.e(TAG, e.message, e)
    }
}
