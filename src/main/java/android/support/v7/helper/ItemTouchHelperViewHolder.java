/*
 * Hooks that let a row restyle itself while it is being dragged or swiped.
 */
package android.support.v7.helper;

/**
 * A row that is told when a drag or swipe on it starts and ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
