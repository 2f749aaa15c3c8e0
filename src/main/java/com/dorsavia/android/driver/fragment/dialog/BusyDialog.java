/*
 * Shows a modal, undimmed dialog that cannot be cancelled, with a spinning image above a "please
 * wait" text, all built in code. The owning BusySpinnerFragment supplies the activity, the
 * resources and delayMillis. The constructor sets up the window and the layout. show() starts an
 * endless 3-second rotation and, when a delay is set, fades the whole container in so it becomes
 * fully visible when the delay ends.
 */
package com.dorsavia.android.driver.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fabe.android.driver.R;

/**
 * Custom busy dialog
 * 
 */
class BusyDialog extends Dialog {

	/**
	 * Read again in show() for delayMillis, so the owner must outlive the dialog.
	 */
	final BusySpinnerFragment owner;
	private ImageView busyImage;
	private LinearLayout container;
	
	public BusyDialog(BusySpinnerFragment owner, Context context) {
		super(context, R.style.TransparentProgressDialog);
		this.owner = owner;
		WindowManager.LayoutParams wmlp = getWindow()
				.getAttributes();
		wmlp.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wmlp);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setTitle(null);		
		// With back and outside touches disabled and no cancel listener, the dialog closes only
		// through code.
		setCancelable(false);
        setCanceledOnTouchOutside(false);
		setOnCancelListener(null);
		// container
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams generalLp = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);
		// busy image view
		busyImage = new ImageView(context);
		busyImage.setImageResource(R.drawable.busy);
		container.addView(busyImage, generalLp);
		// text view
		TextView text = new TextView(owner.getActivity());
		text.setText(R.string.lockui_please_wait);
		text.setTextColor(owner.getResources().getColor(R.color.buttonWhite));
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		container.addView(text);
		addContentView(container, generalLp);
	}

	@Override
	public void show() {
		super.show();
		// Pivot at 0.5 of the view's own size, so the image spins about its centre.
		final RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(3000);
		busyImage.setAnimation(animation);	
		busyImage.startAnimation(animation);
		
		// With no delay the container shows at once and only the image animates.
		if (owner.delayMillis > 0) {
			AlphaAnimation textAnimation = new AlphaAnimation(0.0f, 1.0f);        
			// Fade starts 250 ms before the delay ends, e.g. delayMillis 1000 gives offset 750 and
			// full opacity at 1000; delayMillis 100 clamps to offset 0 and the fade ends at 250.
			textAnimation.setStartOffset( ((owner.delayMillis > 250L) ? (owner.delayMillis - 250L) : 0L) );
			textAnimation.setDuration(250L);			
			container.setAnimation(textAnimation);	
			container.startAnimation(textAnimation);
		}
	}
}
