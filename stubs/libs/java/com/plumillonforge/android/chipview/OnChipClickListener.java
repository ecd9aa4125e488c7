// Stand-in for Plumillon's ChipView library (com.github.Plumillon:ChipView, JitPack), which no registry serves here:
// the tap callback of a ChipView.
package com.plumillonforge.android.chipview;

public interface OnChipClickListener {
    void onChipClick(Chip chip);
}
