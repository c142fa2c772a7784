package com.wellavex.swap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellavex.swap.R;
import com.wellavex.swap.model.SimpleList1Item;

import java.util.ArrayList;

/**
 * Two-line rows (text1 over text2) over the caller's list. The adapter keeps that list itself, so
 * the caller refills it in place and calls notifyDataSetChanged.
 */
public class SimpleList1Adapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SimpleList1Item> mSimpleList1Items;

    public SimpleList1Adapter(Context context, ArrayList<SimpleList1Item> simpleList1Items) {
        mContext = context;
        mSimpleList1Items = simpleList1Items;
    }

    @Override
    public int getCount() {
        return mSimpleList1Items.size();
    }

    @Override
    public Object getItem(int i) {
        return mSimpleList1Items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The same row layout as the simple rows of the lead detail list.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_list_layout_1, null);
        }

        SimpleList1Item item = mSimpleList1Items.get(position);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        text1.setText(item.getText1());
        text2.setText(item.getText2());

        return view;
    }
}
