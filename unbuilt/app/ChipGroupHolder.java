/*
 * Keeps one Material ChipGroup in a final field for ChipGroupAware code.
 */
package app;

import com.google.android.material.chip.ChipGroup;

public final class ChipGroupHolder implements ChipGroupAware {
  public final ChipGroup chipGroup;

  public ChipGroupHolder(ChipGroup group) {
    this.chipGroup = group;
  }
}
