package com.dorsavia.android.driver;

import android.widget.TextView;

/**
 * Views of one row of the office extras spinner.
 */
class SpinnerViewHolder {
	TextView titleView;
	TextView priceView;
}
