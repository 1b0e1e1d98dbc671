/*
 * Hosts a horizontal list picker over a full-screen overlay. open sets the title, fills the
 * adapter, stores the caller's handler and fades the panel in. A tap on a row reports the item to
 * that handler and hides the panel, and a tap on the overlay hides it without reporting. The
 * stored handler doubles as the open flag, so hide clearing it is what permits the next open. open
 * uses views found in onCreateView, so the view must exist first.
 */
package com.dradetia.hyperZoom.app.activities.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradetia.hyperZoom.R;

public class PickerListFragment extends Fragment implements PickerListAdapter.PickerListClickedHandler {

    private PickerListAdapter _adapter;
    /**
     * Non-null exactly while the picker is open; isOpened and open's guard both read it.
     */
    private PickerListHandler _handler;
    private TextView _title;
    private View _container;

    public PickerListFragment() {
        super(R.layout.picker_list_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picker_list_fragment, container, false);

        _adapter = new PickerListAdapter();
        _adapter.setHandler(this);

        _container = view.findViewById(R.id.pickerListFragment);
        View overlay = view.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        _title = view.findViewById(R.id.pickerListTitle);
        RecyclerView recyclerView = view.findViewById(R.id.pickerListRecycler);
        recyclerView.setAdapter(_adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        return view;
    }

    public void open(boolean hasPro, int titleResId, PickerListItem[] items, PickerListHandler handler) {
        // A second open with no hide in between throws, so one caller can't replace another's
        // handler.
        if (_handler != null) {
            throw new IllegalStateException("Picker is already opened.");
        }

        _title.setText(titleResId);
        _adapter.set(hasPro, items);
        _handler = handler;
        show();
    }

    public boolean isOpened() {
        return _handler != null;
    }

    @Override
    public void onPickerItemClicked(PickerListItem item) {
        // The item is reported before hide runs, while the handler is still set; hide then clears
        // it.
        if (_handler != null) {
            _handler.onPicked(item);
        }

        hide();
    }

    private void show() {
        // Starting fully transparent makes every opening fade in over 400 ms.
        _container.setAlpha(0);
        _container.setVisibility(View.VISIBLE);
        _container.animate().alpha(1f).setDuration(400);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
        _handler = null;
    }


    public interface PickerListHandler {
        void onPicked(PickerListItem item);
    }
}
