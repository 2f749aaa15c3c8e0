package com.dorsavia.android.driver;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views of one row of the booking's extras list.
 */
class ExtrasViewHolder {
	TextView titleView;
	TextView priceView;
	ImageButton removeButton;
	View rowView;
}
