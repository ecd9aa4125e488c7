// Stand-in for Plumillon's ChipView library (com.github.Plumillon:ChipView, JitPack), which no registry serves here:
// the chip model, as the app calls it.
package com.plumillonforge.android.chipview;

public interface Chip {
    String getText();
}
