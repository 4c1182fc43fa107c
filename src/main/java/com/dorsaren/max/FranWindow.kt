/*
 * Shows a small floating view whose logo button opens the purchase flow. showFloatingWindow
 * creates it and calls addToWindow, which attaches it directly through WindowManager at the
 * top-right edge, a third of the way down the screen.
 */
package com.dorsaren.max

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

class FranWindow(activity: Activity) : LinearLayout(activity) {
    init {
        LayoutInflater.from(activity).inflate(R.layout.fran_round_view,this)
        // A tap launches the purchase with showAd's default product ID.
        findViewById<ImageView>(R.id.fran_round_logo_iv).setOnClickListener {
            FranHelper.getInstance().showAd(activity)
        }
    }
    fun addToWindow(context: Context){
        val layoutParams = WindowManager.LayoutParams().apply {
            format = PixelFormat.RGBA_8888
            gravity = Gravity.TOP or Gravity.RIGHT //指定右边为重心
            // Touches outside the view pass to the windows behind it, and the view never takes key
            // focus, so the activity keeps its input.
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            x = 0//重心右边，x向左为正
            // With a 1920-pixel-tall display this gives 1920 / 3 * 1 = 640 pixels down from the
            // top.
            y = context.resources.displayMetrics.heightPixels / 3 * 1 //重心上边，y向下为正
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        }
        this.layoutParams = layoutParams
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(this,layoutParams)
    }
}
