/*
 * Screen callbacks the password presenter drives after each check or save.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd;

public interface PasswordView{

	void showWrongPattern();

	void resetState();

	void closeScreen();

	void showSuccessDialog();

}
