/*
 * A single shared presenter that keeps the gesture pattern under "passWord" and counts wrong
 * attempts. The first getInstance call fixes the context and view; later calls return the same
 * object and ignore their arguments until destroy clears it. verifyPassword compares against the
 * pattern cached at construction or by savePassword. A match resets the counter; the fifth miss in
 * a row closes the screen.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd;

import android.content.Context;

import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.util.UiMessages;

public class PasswordPresenterImpl implements PasswordPresenter{
	private static PasswordPresenterImpl instance;
	private Context context;
	private PasswordView view;
	private String savedPassword;
	private KeyValueStore store;
	private int failCount = 0;

	private PasswordPresenterImpl(Context context, PasswordView view){
		this.context = context;
		this.view = view;
		store = PreferenceStore.getInstance(context);
		savedPassword = (String) store.get("passWord", "");
	}

	public static PasswordPresenterImpl getInstance(Context context, PasswordView view){
		if(instance == null){
			instance = new PasswordPresenterImpl(context, view);
		}
		return instance;
	}

	private void onWrongPassword(){
		if(++failCount>=5){
			view.closeScreen();
		}else{
			// After two misses the toast reads part1, then 2, then part2, then 3, then part3.
			UiMessages.showToast(context, context.getString(R.string.wrong_passwd_part1)+failCount+context.getString(R.string.wrong_passwd_part2)+(5-failCount)+context.getString(R.string.wrong_passwd_part3));
		}
		// Runs on every miss, the fifth included, after closeScreen.
		view.showWrongPattern();
	}

	private void onPasswordCorrect(){
		failCount=0;
		view.resetState();
	}

	@Override
	public void savePassword(String passWord){
		savedPassword = passWord;
		store.put("passWord", passWord);
		view.showSuccessDialog();
	}

	@Override
	public boolean matches(String p1, String p2){
		// Throws if p1 is null.
		return p1.equals(p2);
	}

	@Override
	public void verifyPassword(String pattern){
		if(pattern.equals(savedPassword)){
			onPasswordCorrect();
		}else{
			onWrongPassword();
		}
	}

	@Override
	public void destroy(){
		store = null;
		view = null;
		context = null;
		savedPassword = null;
		// Clearing the static lets the next getInstance build a fresh presenter that rereads the
		// pattern and starts failCount at zero.
		instance = null;
	}
}
