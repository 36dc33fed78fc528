package com.zenmebex.liveness.sdk.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * The watermark shown when the licence asks for one: a plain placeholder, a grey rounded bar.
 */
internal object WatermarkPlaceholderProvider {
    fun getInstance(): Bitmap = Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).drawRoundRect(0f, 0f, 160f, 40f, 8f, 8f, Paint().apply { color = Color.GRAY })
    }
}
