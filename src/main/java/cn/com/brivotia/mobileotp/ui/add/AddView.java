/*
 * Empty view contract that AddActivity implements and passes to its presenter.
 */
package cn.com.brivotia.mobileotp.ui.add;

public interface AddView {

}
