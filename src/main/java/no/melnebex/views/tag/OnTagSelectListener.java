package no.melnebex.views.tag;

import java.util.List;

/**
 * Told the positions of all checked tags after each tap.
 */
public interface OnTagSelectListener {
    /**
     * Positions ascend; the list is empty when nothing is checked.
     */
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
