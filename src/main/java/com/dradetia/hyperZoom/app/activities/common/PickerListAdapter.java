/*
 * Shows a list of PickerListItem entries in a RecyclerView, each row with an icon and a title, and
 * passes row taps to one registered handler. The owner fills the list through set, which replaces
 * the items and the pro flag together and redraws every row, and picks the tap receiver with
 * setHandler. Rows marked pro-only are dimmed and disabled unless the pro flag is set. Each holder
 * keeps the left margin its layout had when it was inflated, so binding can give it back to the
 * first row after a recycled holder was shaped for a later position.
 */
package com.dradetia.hyperZoom.app.activities.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradetia.hyperZoom.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PickerListAdapter extends RecyclerView.Adapter<PickerListAdapter.ViewHolder> {

    /**
     * Receives the tapped item; may be null, in which case taps do nothing.
     */
    private PickerListClickedHandler _handler;
    private final ArrayList<PickerListItem> _items = new ArrayList<>();
    /**
     * Changed only through set; when true, pro-only items look and behave like the others.
     */
    private boolean _hasPro;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View item;
        public ImageView itemIcon;
        public ImageView itemProIcon;
        public TextView itemTitle;
        /**
         * Read once from the freshly inflated layout, before any binding changes it, so it holds
         * the layout's own value that onBindViewHolder restores for position 0.
         */
        public int itemLeftMargin;

        public ViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item);
            itemIcon = itemView.findViewById(R.id.itemIcon);
            itemProIcon = itemView.findViewById(R.id.itemProIcon);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            itemLeftMargin = ((ViewGroup.MarginLayoutParams)item.getLayoutParams()).leftMargin;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View pickerListItem = inflater.inflate(R.layout.picker_list_item, parent, false);
        return new ViewHolder(pickerListItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)holder.item.getLayoutParams();
        // Every item after the first has its left margin set to zero, keeping the other margins
        // from the layout. The first gets the layout's left margin back, as its holder may have
        // been bound at a later position before.
        if (position > 0) {
            layoutParams.setMargins(0, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            holder.item.setLayoutParams(layoutParams);
        } else {
            layoutParams.leftMargin = holder.itemLeftMargin;
            holder.item.setLayoutParams(layoutParams);
        }

        final PickerListItem item = _items.get(position);

        holder.itemIcon.setImageResource(item.iconResourceId);
        holder.itemTitle.setText(item.title);

        // An item is usable when the user has pro or the item is not pro-only. For example, hasPro
        // false and proOnly true takes the else branch: badge shown, icon and title at 35%
        // opacity, row disabled. Both branches set all four properties because holders are reused
        // for other items.
        if (_hasPro || !item.proOnly) {
            holder.itemProIcon.setVisibility(View.GONE);
            holder.itemIcon.setAlpha(1f);
            holder.itemTitle.setAlpha(1f);
            holder.item.setEnabled(true);
        } else {
            holder.itemProIcon.setVisibility(View.VISIBLE);
            // Raises the badge above its siblings so it draws over the icon.
            holder.itemProIcon.bringToFront();
            holder.itemIcon.setAlpha(0.35f);
            holder.itemTitle.setAlpha(0.35f);
            holder.item.setEnabled(false);
        }

        // The listener captures this binding's item, and each rebind replaces it, so a recycled
        // row reports the item it currently shows.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_handler != null) {
                    _handler.onPickerItemClicked(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * addAll copies the array's references into the adapter's own list. notifyDataSetChanged
     * redraws every row, because no per-item changes are worked out.
     */
    public void set(boolean hasPro, PickerListItem[] items) {
        _hasPro = hasPro;
        _items.clear();
        _items.addAll(Arrays.asList(items));
        notifyDataSetChanged();
    }

    public void setHandler(PickerListClickedHandler handler) {
        _handler = handler;
    }

    public interface PickerListClickedHandler {
        void onPickerItemClicked(PickerListItem item);
    }
}
