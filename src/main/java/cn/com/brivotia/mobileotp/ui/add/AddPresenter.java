/*
 * Operations the add screen uses to store an entry, check whether any users exist, and generate an
 * active code and serial number pair.
 */
package cn.com.brivotia.mobileotp.ui.add;

import cn.com.brivotia.mobileotp.base.Destroyable;

public interface AddPresenter extends Destroyable {

	public void saveEntry(String username, String registerNetworkTime, String isQRRegister);

	public boolean addUser(String username, String serialNumber, String activeCode, String registerNetworkTime, String registerLocalTime, String osType, String isQRRegister);

	public boolean hasUsers();

	public String[] generateCredentials();
}
