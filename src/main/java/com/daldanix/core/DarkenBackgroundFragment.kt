/*
 * Inflates a layout whose darken_background frame passes each tap to the delegate's onTap. The
 * host supplies that delegate through setDelegate, and a tap while no delegate is set does
 * nothing.
 */
package com.daldanix.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.daldanix.beem.R

class DarkenBackgroundFragment : Fragment() {

    private var darkLayout: FrameLayout? = null

    /**
     * The delegate is read only when a tap happens, so it can be set before or after the view is
     * created.
     */
    internal var delegate: Delegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.darken_background_fragment, container, false)
        darkLayout = view.findViewById<View>(R.id.darken_background) as FrameLayout
        darkLayout?.setOnClickListener {
            delegate?.onTap()
        }
        return view
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    interface Delegate {
        fun onTap()
    }

}
