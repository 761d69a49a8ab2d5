/*
 * Screen for changing the gesture password in three steps kept in step: draw the old pattern,
 * which goes to the presenter for checking, draw a new one, then draw it again to confirm. The
 * activity hands itself to PasswordPresenterImpl as both context and view, and the presenter's
 * side reaches the screen through the PasswordView methods here: showWrongPattern, resetState,
 * closeScreen and showSuccessDialog. Outside onResume, which always returns to step 0, step leaves
 * 0 only through resetState or the repaint button. A confirmed pattern is saved through the
 * presenter, as is a string returned by another screen in onActivityResult.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.util.UiMessages;
import cn.com.brivotia.mobileotp.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class ChangeGesturePwdActivity
		extends BaseActivity implements PasswordView{

	/**
	 * Only results carrying this request code are handled in onActivityResult.
	 */
	private final static int REQUEST_CODE = 2;

	private LockPatternView lockPatternView;
	private TextView repaintButton;
	private TextView hintText;

	// 0：验证原密码 1：输入新密码 2：再次输入新密码
	private int step;
	/**
	 * The first new pattern, kept so step 2 can compare the confirmation with it; null until step
	 * 1 completes and again after resetState.
	 */
	private List<LockPatternView.Cell> firstPattern;

	private PasswordPresenter presenter;

	@Override
	public void showWrongPattern(){
		// Leaves step as it is, so the user redraws for the same step.
		lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		lockPatternView.clearPattern();
	}

	@Override
	public void resetState(){
		// Moves to drawing a new pattern and drops any earlier first pattern, so the old pattern
		// is not asked for again.
		step = 1;
		firstPattern = null;
		hintText.setText(R.string.please_input_new_password);
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
	}

	@Override
	public void closeScreen(){
		finish();
	}

	@Override
	public void showSuccessDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ChangeGesturePwdActivity.this);
		builder.setMessage(R.string.update_password_succeed);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				// The screen finishes only when OK is tapped.
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The string under the passWord extra goes to the presenter to be stored.
		if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){
			String passWord = data.getStringExtra("passWord");
			presenter.savePassword(passWord);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_gesture_pwd);

		// The presenter is released in onDestroy and must not be used after that.
		presenter = PasswordPresenterImpl.getInstance(this, this);

		RepaintClickListener rc = new RepaintClickListener();
		repaintButton = findViewById(R.id.pwd_manage_activity_repaint);
		repaintButton.setOnClickListener(rc);

		// hintText and lockPatternView must be found here, before onResume writes to both.
		hintText = findViewById(R.id.hint);

		lockPatternView = findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(new PatternListener());
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		presenter.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if(NavUtils.shouldUpRecreateTask(this, upIntent)){
					// This activity is NOT part of this app's task, so create a new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addNextIntentWithParentStack(upIntent);
					stackBuilder.startActivities();
				}else{
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Every resume, the first one included, restarts at verifying the old pattern;
		// firstPattern keeps its value but step 1 overwrites it before step 2 reads it.
		step = 0;
		hintText.setText(R.string.please_input_original_password);
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
	}

	private final class PatternListener
			implements LockPatternView.OnPatternListener{

		@Override
		public void onPatternStart(){

		}

		@Override
		public void onPatternCleared(){

		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern){

		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern){
			// Patterns of fewer than four cells are refused in every step; step does not change
			// and the drawing is cleared after one second.
			if(pattern.size() < 4){
				UiMessages.showToast(ChangeGesturePwdActivity.this, R.string.password_too_short);
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				new Handler().postDelayed(() -> lockPatternView.clearPattern(), 1000);
				return;
			}

			switch(step){
				case 0:
					// Only the digit string reaches the presenter; step stays 0 here.
					presenter.verifyPassword(LockPatternView.patternToString(pattern));
					break;
				case 1:
					// Copied so the list kept for step 2 does not depend on the one passed in.
					firstPattern = new ArrayList<>(pattern);
					step = 2;
					lockPatternView.enableInput();
					hintText.setText(R.string.please_input_new_password_again);
					// The repaint button appears once a first pattern exists, letting the user go
					// back to step 1.
					repaintButton.setVisibility(View.VISIBLE);
					new Handler().postDelayed(() -> lockPatternView.clearPattern(), 1000);
					break;
				case 2:
					// 两次密码输入
					String p1 = LockPatternView.patternToString(firstPattern);
					String p2 = LockPatternView.patternToString(pattern);
					// Drawing 1235 twice gives equal strings; step returns to 0 before the save,
					// so a further draw would be checked as the old pattern.
					if(presenter.matches(p1, p2)){
						step = 0;
						presenter.savePassword(LockPatternView.patternToString(firstPattern));
						new Handler().postDelayed(() -> lockPatternView.clearPattern(), 1000);
					}else{
						// On a mismatch step stays 2 and firstPattern is kept, so the next draw is
						// compared with the same first pattern.
						UiMessages.showToast(ChangeGesturePwdActivity.this, getString(R.string.passwords_not_consistent));
						lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						new Handler().postDelayed(() -> lockPatternView.clearPattern(), 1000);
					}

					break;
				default:
					break;
			}
		}
	}

	private final class RepaintClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			switch(v.getId()){
				case R.id.pwd_manage_activity_repaint:
					// firstPattern is emptied in place rather than set to null; step 1 replaces it
					// with a fresh copy before it is read.
					step = 1;
					if(firstPattern != null){
						firstPattern.clear();
					}
					hintText.setText(R.string.please_input_new_password);
					UiMessages.showToast(ChangeGesturePwdActivity.this, getString(R.string.reset_successfully));
					lockPatternView.enableInput();
					break;
				default:
					break;
			}

		}
	}
}
