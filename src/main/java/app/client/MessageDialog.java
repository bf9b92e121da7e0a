/*
 * Builds and shows a styled alert dialog with one, two or three choice buttons and reports the
 * user's choice through ResultListener. The caller sets the public fields (gravity, button texts,
 * cancelable, resultListener) after construction and then calls show. Each call to show builds a
 * fresh MessageView and AlertDialog and keeps the dialog in the dialog field. Each button's
 * listener gets the MessageView, reaches back to this object through owner, dismisses dialog and
 * calls resultListener; a cancel also reports 0.
 */
package app.client;

import app.util.AppUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrefen.powerbiz.ExTextView;
import com.evrefen.powerbiz.R;

public class MessageDialog {
	public Activity activity;
	public AlertDialog dialog;
	public int gravity;
	/**
	 * Read when a MessageView is built, so a change must come before show.
	 */
	public int messageGravity = Gravity.START | Gravity.CENTER_VERTICAL;
	public int gravityOffset;
	public String okText;
	public String noText;
	public String yesText;
	public boolean cancelable;
	/**
	 * May stay null; show and the button listeners here check it before calling.
	 */
	public ResultListener resultListener = null;
	public class MessageView extends LinearLayout
	{
		public MessageDialog owner;
		public TextView titleView;
		public ExTextView messageText;
		public TextView actionView;
		public RelativeLayout oneChoiceView;
		public RelativeLayout twoChoiceView;
		public RelativeLayout threeChoiceView;
		public TextView okButton;
		public TextView noButton;
		public TextView yesButton;
		public TextView firstButton;
		public TextView secondButton;
		public TextView thirdButton;
		public MessageView(Context context)
		{
			super(context);
			owner = MessageDialog.this;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_dlg_message, this, true);

			LinearLayout mesgView = (LinearLayout) findViewById(R.id.mesgView);
			titleView = (TextView) findViewById(R.id.titleText);
			messageText = (ExTextView) findViewById(R.id.mesgText);
			actionView = (TextView) findViewById(R.id.actionText);
			actionView.setVisibility(GONE);
			actionView.setGravity(Gravity.START);
			messageText.setGravity(messageGravity);
			// Message and action text use one dp less than DisplaySizes.textMaxSize and the title
			// two more, so a textMaxSize of 16 gives 15 and 18.
			int minSize = DisplaySizes.textMaxSize - 1;
			actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, minSize);
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, minSize);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize + 2);
			messageText.setTextColor(0xFF4F4F4F);

			oneChoiceView = (RelativeLayout) findViewById(R.id.oneChoiceView);
			twoChoiceView = (RelativeLayout) findViewById(R.id.twoChoiceView);
			threeChoiceView = (RelativeLayout) findViewById(R.id.threeChoiceView);
			// All three button rows start hidden; show makes one of them visible.
			oneChoiceView.setVisibility(GONE);
			twoChoiceView.setVisibility(GONE);
			threeChoiceView.setVisibility(GONE);

			okButton = (TextView) findViewById(R.id.okBtn);
			okButton.setOnClickListener(new OkClickListener(this));
			
			noButton = (TextView) findViewById(R.id.noBtn);
			noButton.setOnClickListener(new NoClickListener(this));
			
			yesButton = (TextView) findViewById(R.id.yesBtn);
			yesButton.setOnClickListener(new YesClickListener(this));
			
			// The first, second and third buttons repeat okText, noText and yesText, which show
			// sets.
			firstButton = (TextView) findViewById(R.id.firstBtn);
			firstButton.setOnClickListener(new FirstClickListener(this));
			
			secondButton = (TextView) findViewById(R.id.secondBtn);
			secondButton.setOnClickListener(new SecondClickListener(this));
			
			thirdButton = (TextView) findViewById(R.id.thirdBtn);
			thirdButton.setOnClickListener(new DismissClickListener(this));
		}
	}
	
	public void show(int buttons, String title, String message, String actions) {
		// When the activity is finishing, no dialog is shown and 0 is reported at once, so the
		// caller still gets a result.
		if (activity.isFinishing()) {
			if (resultListener != null) {
				resultListener.onResult(0, null);
			}
			return;
		}
		// A new view and dialog are made on each call; dialog then refers to the latest one, which
		// the button listeners dismiss.
		MessageView messageView = new MessageView(activity.getApplicationContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(messageView);
		dialog = builder.create();
		// cancelable only sets whether a touch outside cancels the dialog.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setGravity(gravity);
		}
		dialog.show();
		// A cancel, such as a touch outside when cancelable is true, reports 0 like the no button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (resultListener != null) {
					resultListener.onResult(0, null);
				}
			}
		});

		// The window takes the smaller of the two widths. For example, an x of 1080 gives 972,
		// which is used if AppUtil.dpToPx(activity, 400) is larger.
		int maxWidth = (int)(AppUtil.getScreenSize(activity).x * 0.9f);
		int capWidth = AppUtil.dpToPx(activity, 400);
		int windowWidth = Math.min(maxWidth, capWidth);
		if (dialog.getWindow() != null) {
			// The window background is made transparent so only the inflated layout's own
			// background shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dialog.getWindow().setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		messageView.oneChoiceView.setVisibility(View.GONE);
		messageView.twoChoiceView.setVisibility(View.GONE);
		messageView.threeChoiceView.setVisibility(View.GONE);
		// 400 shows the three-choice row, 100 the two-choice row, and any other value the
		// one-choice row.
		switch (buttons) {
		case 400 :
			messageView.threeChoiceView.setVisibility(View.VISIBLE);
			break;
		case 100 :
			messageView.twoChoiceView.setVisibility(View.VISIBLE);
			break;
		default :
			messageView.oneChoiceView.setVisibility(View.VISIBLE);
			break;
		}
		// A title containing this word gets an orange-red title color.
		if (title.contains("삭제")) {
			messageView.titleView.setTextColor(0xFFFF5722);
		}
		messageView.titleView.setText(title);
		// A null message leaves the layout's text in place.
		if (message != null) {
			messageView.messageText.setText(message);
		}
		// actions must not be null; a non-empty one makes the action line visible.
		messageView.actionView.setText(actions);
		if (actions.length() > 0) {
			messageView.actionView.setVisibility(View.VISIBLE);
		}
		// A null text leaves the layout's own button label.
		if (okText != null) {
			messageView.okButton.setText(okText);
			messageView.firstButton.setText(okText);
		}
		if (noText != null) {
			messageView.noButton.setText(noText);
			messageView.secondButton.setText(noText);
		}
		if (yesText != null) {
			messageView.yesButton.setText(yesText);
			messageView.thirdButton.setText(yesText);
		}
	}

	/**
	 * Defaults are a centered window, the layout's button labels, and no cancel on an outside
	 * touch.
	 */
	public MessageDialog(Activity activity) {
		this.activity = activity;
		gravity = Gravity.CENTER;
		okText = null;
		noText = null;
		yesText = null;
		cancelable = false;
	}

	/**
	 * which is 1 from the ok, yes and second buttons, and 0 from the first and no buttons and from
	 * a cancel; text is null on all these paths.
	 */
	public interface ResultListener {
		void onResult(int which, String text);
	}
}
