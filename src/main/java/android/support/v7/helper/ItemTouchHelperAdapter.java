/*
 * Callbacks that SimpleItemTouchHelperCallback uses to hand each drag step and each swipe to the
 * adapter, as adapter positions.
 */
package android.support.v7.helper;

/**
 * An adapter whose rows SimpleItemTouchHelperCallback moves and swipes away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * False when the row may not go there.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
