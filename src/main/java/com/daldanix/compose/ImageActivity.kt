/*
 * Displays one image file: onCreate stores the path from the "mediaPath" extra, and onResume
 * decodes that file into a bitmap for the image view whenever the path is non-empty.
 */
package com.daldanix.compose

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity

class ImageActivity: AbstractActivity() {

    var mediaPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_activity)
        // The extra must be present, because a missing value makes this cast throw.
        mediaPath = intent.getStringExtra("mediaPath") as String
    }

    override fun onResume() {
        super.onResume()
        if (mediaPath.length > 0) {
            val imageBitmap = BitmapFactory.decodeFile(mediaPath)
            val imageView = findViewById<ImageView>(R.id.imageView)
            imageView.setImageBitmap(imageBitmap)
        }
    }

}
