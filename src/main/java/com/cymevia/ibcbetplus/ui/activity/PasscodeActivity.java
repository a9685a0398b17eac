/*
 * Shows a four-digit passcode keypad and compares the entry with the passcode read from
 * SharedPreferenceUtil during onCreate. Keypad presses go through onBtnClicked to
 * ChangePasscodeShowField, which builds the hidden entry string and masks it with asterisks in
 * four EditTexts. The fourth digit schedules checkPasscode after 200 ms. On a match the static
 * ispass flag is set and the screen finishes, first opening MainActivity when it was not started
 * from there. On a mismatch the keypad frame shakes and the entry resets. onResume clears ispass
 * each time this screen comes to the front.
 */
package com.cymevia.ibcbetplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

public class PasscodeActivity extends Activity {
	// static var
	private static String onResume = "";
	/**
	 * Static, so it is shared by every instance and readable from other classes; set to true just
	 * before finish() on a correct passcode.
	 */
	public static boolean ispass = false;
	// log tag
	private final String TAG = "PasscodeActivity";
	// text view
	private TextView textPasscodeTitle, textPasscodeMessage;
	// edit text
	private EditText t1, t2, t3, t4;
	private String passcodeTitle, passcodeMsg, passcodeErrorMsg;
	// hidden field
	private String hidPasscodeField = "", savedPasscode = "";
	// save from intent data
	private boolean fromMainActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		
		t1 = (EditText) findViewById(R.id.editText1);
		t2 = (EditText) findViewById(R.id.editText2);
		t3 = (EditText) findViewById(R.id.editText3);
		t4 = (EditText) findViewById(R.id.editText4);
		
		textPasscodeTitle = (TextView) findViewById(R.id.textView1);
		textPasscodeMessage = (TextView) findViewById(R.id.textView2);
		
		passcodeTitle = ConstantUtil.getTransString(this, getString(R.string.msg_enterpassword));
		passcodeMsg = getString(R.string.title_passcode_message);
		passcodeErrorMsg = getString(R.string.title_passcodeerror_message);
		
		textPasscodeTitle.setText(passcodeTitle);
		textPasscodeMessage.setText(passcodeMsg);
		
		// get saved passcode
		savedPasscode = SharedPreferenceUtil.getInstance(this).getPassword();
		
		// When true, a correct passcode only closes this screen; otherwise checkPasscode also
		// starts MainActivity.
		fromMainActivity = getIntent().getBooleanExtra("KEY_FROM_MAINACTIVITY", false);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning without calling super skips the default back-key handling, so this screen
		// cannot be dismissed with back.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // disable back button
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps each keypad button to one character: button11 gives 0 and button12 gives the delete
	 * marker x.
	 */
	public void onBtnClicked(View v) {
		switch (v.getId()) {
		case R.id.button1:
			this.ChangePasscodeShowField("1");
			break;
		case R.id.button2:
			this.ChangePasscodeShowField("2");
			break;
		case R.id.button3:
			this.ChangePasscodeShowField("3");
			break;
		case R.id.button4:
			this.ChangePasscodeShowField("4");
			break;
		case R.id.button5:
			this.ChangePasscodeShowField("5");
			break;
		case R.id.button6:
			this.ChangePasscodeShowField("6");
			break;
		case R.id.button7:
			this.ChangePasscodeShowField("7");
			break;
		case R.id.button8:
			this.ChangePasscodeShowField("8");
			break;
		case R.id.button9:
			this.ChangePasscodeShowField("9");
			break;
		case R.id.button11:
			this.ChangePasscodeShowField("0");
			break;
		case R.id.button12:
			this.ChangePasscodeShowField("x");
			break;
		}
	}
	
	private void ChangePasscodeShowField(String txt) {
		// Once four digits are held, every press is ignored, including delete, until checkPasscode
		// clears the entry after its delay.
		if (hidPasscodeField.length() == 4) {
			return;
		}
		// Delete removes the last digit; with an empty entry it does nothing.
		if (txt.equals("x")) {
			if (hidPasscodeField.length() > 0) {
				hidPasscodeField = hidPasscodeField.substring(0, hidPasscodeField.length() - 1);
			}
		}
		// Example: entry 12 plus digit 3 becomes 123, and the switch below masks the first three
		// fields.
		if (hidPasscodeField.length() < 4) {
			if (!txt.equals("x")) {
				hidPasscodeField = hidPasscodeField + txt;
			}
		}
		
		CommonOperationUtil.log(TAG, "hidPasscodeField length : " + hidPasscodeField.length());

		switch (hidPasscodeField.length()) {
		case 0:
			t1.setText("");
			t2.setText("");
			t3.setText("");
			t4.setText("");
			break;
		case 1:
			t1.setText("*");
			t2.setText("");
			t3.setText("");
			t4.setText("");
			break;
		case 2:
			t1.setText("*");
			t2.setText("*");
			t3.setText("");
			t4.setText("");
			break;
		case 3:
			t1.setText("*");
			t2.setText("*");
			t3.setText("*");
			t4.setText("");
			break;
		case 4:
			t1.setText("*");
			t2.setText("*");
			t3.setText("*");
			t4.setText("*");
			break;
		}
		
		// The 200 ms delay lets the fourth asterisk appear before the check runs. The Handler is
		// created on the UI thread, so checkPasscode also runs there.
		if (hidPasscodeField.length() == 4) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					super.handleMessage(msg);
					checkPasscode();
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
		
	}
	
	private void checkPasscode() {
		CommonOperationUtil.log(TAG, "checking passcode");
		
		if (savedPasscode.equals(hidPasscodeField)) {
			if (fromMainActivity) {

				ispass = true;

				finish();
			}
			else{
				// With onResume empty, MainActivity is started with this intent's extras.
				// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task rather
				// than stacking a new one.
				if (onResume.equals("")) {
					
					Intent intent = new Intent();
					intent.setClass(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					
					startActivity(intent);
					CommonOperationUtil.log(TAG, "finish and open new : ");
					
					ispass = true;
					
					finish();
				}
				else {
					CommonOperationUtil.log(TAG, "only finish : ");
					
					ispass = true;
					finish();
				}
			}
			
		}
		else {
			
			// wrong passcode
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			// The rest of this branch clears the masks and the entry, so ChangePasscodeShowField
			// accepts digits again.
			findViewById(R.id.frame_pass).startAnimation(shake);
			
			t1.setText("");
			t2.setText("");
			t3.setText("");
			t4.setText("");
			hidPasscodeField = "";
			textPasscodeMessage.setText(passcodeErrorMsg);
			
			// Toast to show error message
			Toast.makeText(this, ConstantUtil.getTransString(this, getString(R.string.msg_passwordincorrect)), Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onResume(){
		// Cleared on every resume, so ispass only becomes true again after a new correct entry.
		ispass = false;
		super.onResume();
	}

}
