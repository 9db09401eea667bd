/*
 * Inflates the intro layout and handles both of its buttons in onClick. The handler records that
 * the guide was seen, then tells the host which button was pressed.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.SpUtils;

/**
 * The guide of a new install, shown once over the start screen: start keeping accounts, or
 * import data first. Either choice marks the guide as seen (StartActivity.INTRO_VERSION_KEY).
 */
public class IntroFragment extends BaseFragment implements View.OnClickListener {

    public interface OnIntroFinishListener {
        void onIntroFinish(boolean importData);
    }

    /**
     * Set by the host. When it is null, a click still marks the guide as seen but nothing else
     * happens.
     */
    private OnIntroFinishListener listener;

    public void setOnIntroFinishListener(OnIntroFinishListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.intro_start).setOnClickListener(this);
        view.findViewById(R.id.intro_import).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The same constant is stored as both key and value. It is written before the listener
        // runs, so the guide counts as seen whatever the host does next.
        SpUtils.putString(getContext(), StartActivity.INTRO_VERSION_KEY, StartActivity.INTRO_VERSION_KEY);
        if (listener != null) {
            // importData is true only for the import button; the start button passes false.
            listener.onIntroFinish(v.getId() == R.id.intro_import);
        }
    }
}
