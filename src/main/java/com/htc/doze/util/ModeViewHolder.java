/*
 * Holds the child views of one RecyclerView row, looked up once when the holder is built. Binding
 * a row can then set its title, text, radio button and display area without searching the view
 * tree again. A field is null if the row layout lacks that id.
 */
package com.htc.doze.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.doze.R;

public class ModeViewHolder extends RecyclerView.ViewHolder {
    public View alwaysArea;
    public TextView titleView;
    public TextView textView;
    public RadioButton radioButton;
    public RelativeLayout displayView;

    public ModeViewHolder(View v) {


        super(v);
        this.alwaysArea = v.findViewById(R.id.always_area);
        this.titleView = v.findViewById(R.id.title_always);
        this.textView = v.findViewById(R.id.text_always);
        this.radioButton = v.findViewById(R.id.radioButton);
        this.displayView = v.findViewById(R.id.display_view);

    }
}
