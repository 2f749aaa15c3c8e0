/*
 * Lets the driver rate a booking with a RatingBar whose value is shown as a text label, and an OK
 * button that asks BookingManager for a phase change of the booking. The booking is read from the
 * "booking" argument in onCreate. The label is set once in setupViews and again on every rating
 * change.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingManager;

public final class RateFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    protected BookingData bookingData;


    public static RateFragment newInstance(BookingData bookingData) {
        RateFragment f = new RateFragment();

        Bundle args = new Bundle();
        args.putParcelable("booking", bookingData);
        f.setArguments(args);

        return f;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookingData = getArguments().getParcelable("booking");
    }


    @Override
    /**
     * {@inheritDoc}
     */
    protected int getLayoutResId() {
        return R.layout.booking_active_rate_fragment;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected void setupViews(View layout) {
        int[] toLink = new int[] {
        	R.id.button_ok,
        };
        for (int id : toLink) {
            layout.findViewById(id).setOnClickListener(this);
        }
        
        
		final RatingBar rb = (RatingBar) layout.findViewById(R.id.ratingbar);
		rb.setOnRatingBarChangeListener(this);
		// Passes the layout directly because this first label is drawn while the view is being set
		// up.
		showRatingText(layout, rb.getRating());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        	case R.id.button_ok:
        		BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(bookingData, 100, null);
	            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    	// getView is the fragment's created layout, so the label updates on the view on screen.
    	showRatingText(getView(), rating);
    }
    
    
    protected void showRatingText(View view, float rating) {
		// Update Rating Text
		String ratingText = "???";
        // The float is truncated, so 3.5 picks the rating 3 text; 0, or any value outside 1 to 5,
        // leaves the "???" placeholder.
        switch ((int) rating) {
		case 1:
			ratingText = getString(R.string.active_booking_rate_rating_1);
			break;
		case 2:
			ratingText = getString(R.string.active_booking_rate_rating_2);
			break;
		case 3:
			ratingText = getString(R.string.active_booking_rate_rating_3);
			break;
		case 4:
			ratingText = getString(R.string.active_booking_rate_rating_4);
			break;
		case 5:
			ratingText = getString(R.string.active_booking_rate_rating_5);
			break;
		default:
			break;
		}
        
        TextView ratingView = (TextView)view.findViewById(R.id.rating);
        ratingView.setText(ratingText);
    }
}
