// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// this app calls. Nothing is fetched or tracked; the banner is a plain placeholder view.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        onInitializationComplete()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

/** A grey bar of the banner's height with the word "Iklan" on it. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize = AdSize.BANNER
    var adUnitId: String = ""

    fun loadAd(adRequest: AdRequest) {
        text = "Iklan"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        height = (adSize.height * resources.displayMetrics.density).toInt()
    }
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
