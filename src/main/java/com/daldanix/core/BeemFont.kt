/*
 * Each function builds a Typeface from one font file in the app assets. It reaches the assets
 * through the application context held by AppSettings, so that context must be set before any of
 * these functions is called.
 */
package com.daldanix.core

import android.graphics.Typeface
import com.daldanix.beem.settings.AppSettings

object BeemFont {

    fun helveticaNeueLightTypeface(): Typeface =
        Typeface.createFromAsset(AppSettings.ApplicationContext.assets, "HelveticaNeue-Light.otf")

    fun helveticaNeueBoldTypeface(): Typeface =
        Typeface.createFromAsset(AppSettings.ApplicationContext.assets, "HelveticaNeue-Bold.otf")

    fun helveticaNeueMediumTypeface(): Typeface =
        Typeface.createFromAsset(AppSettings.ApplicationContext.assets, "HelveticaNeue-Medium.otf")

    fun helveticaNeueTypeface(): Typeface =
        Typeface.createFromAsset(AppSettings.ApplicationContext.assets, "HelveticaNeue.otf")

    fun fontello(): Typeface =
        Typeface.createFromAsset(AppSettings.ApplicationContext.assets, "fontello.ttf")

}
