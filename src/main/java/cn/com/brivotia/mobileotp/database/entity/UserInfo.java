/*
 * Plain holder for one stored user record: the constructor takes every column value and the
 * getters only read them back, so nothing in this class changes a field after it is built.
 */
package cn.com.brivotia.mobileotp.database.entity;

/**
 * One row of the user table, with its columns in table order.
 */
public class UserInfo {

	/**
	 * Row id, taken by the constructor but not read by any getter here.
	 */
	private int id;
	private String serialNumber;
	private String realName;
	private String activeCode;
	private String productName;
	private String randomNumber;
	private String userSeed;
	private String userTag;
	/**
	 * Marks the default record among the stored users.
	 */
	private boolean isDefault;

	public UserInfo(int id, String serialNumber, String realName, String activeCode,
			String productName, String randomNumber, String userSeed, String userTag,
			boolean isDefault) {
		this.id = id;
		this.serialNumber = serialNumber;
		this.realName = realName;
		this.activeCode = activeCode;
		this.productName = productName;
		this.randomNumber = randomNumber;
		this.userSeed = userSeed;
		this.userTag = userTag;
		this.isDefault = isDefault;
	}

	/**
	 * Names one row: the realName, productName and userTag triple that the table keeps unique.
	 */
	public String getKey() {
		// Joins the three columns with a bar, so realName a, productName b and userTag c give the
		// key a|b|c; a null column joins as the text null.
		return realName + "|" + productName + "|" + userTag;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getRealName() {
		return realName;
	}

	public String getActiveCode() {
		return activeCode;
	}

	public String getProductName() {
		return productName;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	public String getUserSeed() {
		return userSeed;
	}

	public String getUserTag() {
		return userTag;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
