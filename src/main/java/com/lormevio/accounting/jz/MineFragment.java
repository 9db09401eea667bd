/*
 * Builds the "mine" tab. Each entry view id is paired by index with the screen it opens, and a
 * click on the entry starts that screen.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

/**
 * The main screen's "mine" tab: the entries to the user's own screens.
 */
public class MineFragment extends BaseFragment {

    /**
     * Must match ENTRY_SCREENS in length and order, since index i of one goes with index i of the
     * other. An id without a screen would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] ENTRY_IDS = {R.id.mine_user_center, R.id.mine_bind_phone, R.id.mine_messages,
            R.id.mine_skins, R.id.mine_crown_tree, R.id.mine_merge};

    private static final Class<?>[] ENTRY_SCREENS = {UserCenterActivity.class, ChangeBindActivity.class,
            MessageListActivity.class, SkinManageActivity.class, CrownTreeActivity.class, MergeTypeActivity.class};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            // Captured in a final local on each pass, so each listener opens its own screen.
            final Class<?> screen = ENTRY_SCREENS[i];
            root.findViewById(ENTRY_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), screen));
                }
            });
        }
        return root;
    }
}
