/*
 * Guides the user through setting a gesture password by drawing it twice: the first drawing is
 * kept, the user taps next, draws again, and if both match taps confirm to save. The integer step
 * drives the flow. The pattern listener and button clicks change it and then call updateStep,
 * which alone adjusts the buttons, the hint text and whether the pattern view accepts input.
 * Saving goes through a PasswordManager, and on success onPasswordSet returns the password to the
 * caller and closes the screen.
 */
package cn.com.brivotia.mobileotp.ui.setpwd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.util.UiMessages;
import cn.com.brivotia.mobileotp.widget.LockPatternView;
import cn.com.brivotia.mobileotp.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码页面
 **/
public class SetPwdActivity extends BaseActivity implements View.OnClickListener, PasswordSetCallback {

    // 当前步骤为:
    // 绘制第一次手势:	step == 1 --> step == 2
    // 第一次绘制完成，等待点击下一步: 	step == 2 --> step == 3
    // 再次绘制确认: 	step == 3 --> step == 4
    // 两次一致，等待点击确认:			step == 4
    private int step;
    private LockPatternView lockPatternView;
    private Button leftButton;
    private Button rightButton;
    private TextView hintText;

    private PasswordManager passwordManager;
    // 第一次输入的图形
    private List<Cell> patternCells;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_pwd);
        setTitleText(R.string.setup_gesture_password);
        // The activity is also passed as an argument because it implements PasswordSetCallback,
        // and onPasswordSet is where a finished save is handled.
        passwordManager = PasswordManagerFactory.create(this, this);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        hintText = findViewById(R.id.tv_hint);
        lockPatternView = findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            // 手势绘制开始时回调
            @Override
            public void onPatternStart() {
            }

            // 手势绘制过程中新增一个点时回调
            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            // 手势绘制完成时回调
            @Override
            public void onPatternDetected(List<Cell> pattern) {
                // A drawing of fewer than four cells is rejected in any step. A three-cell drawing
                // shows a toast and the Wrong mode, and step is left unchanged so the user can
                // redraw.
                if (pattern.size() < 4) {
                    UiMessages.showToast(SetPwdActivity.this, R.string.password_too_short);
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    return;
                }
                // Only steps 1 and 3 react to a drawing, because in steps 2 and 4 updateStep has
                // disabled input.
                switch (step) {
                    case 1:
                        // 第一次绘制时的图形
                        patternCells = new ArrayList<>(pattern);
                        // The copy keeps the first drawing fixed for the later comparison. Step 2
                        // then shows the buttons and locks the view.
                        step = 2;
                        updateStep();
                        break;

                    case 3:
                        // 第二次绘制时的图形，如果与第一次一样，进入确认步骤
                        if (passwordManager.isSamePassword(LockPatternView.patternToString(patternCells), LockPatternView.patternToString(pattern))) {
                            // Both drawings are compared as strings from patternToString. On a
                            // match, step 4 turns the right button into confirm.
                            step = 4;
                        } else {
                            UiMessages.showToast(SetPwdActivity.this, getString(R.string.passwords_not_consistent));
                            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        }
                        // On a mismatch step is still 3, so updateStep reruns its case 3 branch.
                        // That clears the drawing and re-enables input while the first pattern is
                        // kept.
                        updateStep();
                        break;

                }
            }

            // 手势被清除时回调
            @Override
            public void onPatternCleared() {
            }
        });
        step = 1;
        updateStep();
    }

    /**
     * 当手势步骤变化时更新UI显示
     */
    private void updateStep() {
        switch (step) {
            case 1:
                // Entering step 1, at start or via the left button, hides both buttons and drops
                // the first pattern, so setup starts over.
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                patternCells = null;
                hintText.setText(R.string.please_setup_gesture_password);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case 2:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.nextStep);
                lockPatternView.disableInput();
                break;
            case 3:
                hintText.setText(R.string.please_input_password_again);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case 4:
                // The left button stays visible from step 2, so the user can still restart before
                // confirming.
                rightButton.setText(R.string.confirm);
                lockPatternView.disableInput();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never leaves this screen and a password must be set first.
        UiMessages.showToast(this, getString(R.string.need_a_login_password));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button restarts from step 1 whatever the current step.
            case R.id.left_btn:
                step = 1;
                updateStep();
                break;

            case R.id.right_btn:
                // The right button acts only in step 2, moving to the second drawing, and in step
                // 4, saving. Otherwise it does nothing.
                switch (step) {
                    case 2:
                        step = 3;
                        updateStep();
                        break;

                    case 4:
                        // The first pattern's string is saved because both drawings matched by
                        // now. Completion is reported later through onPasswordSet, not here.
                        passwordManager.savePassword(LockPatternView.patternToString(patternCells));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // 密码设置成功的回调
    @Override
    public void onPasswordSet(final String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.setup_password_succeed);
        // The activity finishes only when OK is tapped. It returns RESULT_OK with the password
        // under the key passWord.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                //将密码传送回去
                intent.putExtra("passWord", password);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is hidden again on each resume, guarded against a null headerLayout.
        if (headerLayout != null) {
            headerLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The password manager is released after the base class's own teardown.
        passwordManager.destroy();
    }

}
