/*
 * Stand-in for the maker's COUI widget library: a popup window listing PopupListItems; disabled
 * items show disabled, and a tap reaches the item click listener.
 */
package com.coui.appcompat.poplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class COUIPopupListWindow extends COUIPopupWindow {
    private final ListView listView;
    private List<PopupListItem> itemList = new ArrayList<>();
    private View anchorView;

    public COUIPopupListWindow(Context context) {
        super(context);
        listView = new ListView(context);
        setContentView(listView);
        setWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public List<PopupListItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<PopupListItem> items) {
        itemList = items;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public void show() {
        show(anchorView);
    }

    public void show(View anchor) {
        listView.setAdapter(new ArrayAdapter<PopupListItem>(listView.getContext(),
                android.R.layout.simple_list_item_1, itemList) {
            @Override
            public boolean isEnabled(int position) {
                return getItem(position).isEnable();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getTitle());
                view.setEnabled(isEnabled(position));
                return view;
            }
        });
        showAsDropDown(anchor);
    }
}
