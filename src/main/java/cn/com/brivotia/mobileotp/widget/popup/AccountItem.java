/*
 * Holds one account's fields as plain strings for the account list: values go in through the
 * setters and come back out unchanged through the getters, with no checking or conversion, so null
 * or any other string is kept exactly as given.
 */
package cn.com.brivotia.mobileotp.widget.popup;

/**
 * One stored account as listed in the account popup. isDefault is "1" for the default account
 * and "0" otherwise.
 */
public class AccountItem {
    private String serialNumber;
    private String activeCode;
    private String realName;
    private String productName;
    private String randomNumber;
    /**
     * The popup labels a row with realName alone when this is "0", and with "realName -
     * productName" for any other value.
     */
    private String userSeed;
    private String userTag;
    /**
     * The popup tests this with "1".equals, so null or any value other than "1" shows the row as
     * not default.
     */
    private String isDefault;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public String getUserSeed() {
        return userSeed;
    }

    public void setUserSeed(String userSeed) {
        this.userSeed = userSeed;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public String getDefault() {
        return isDefault;
    }

    public void setDefault(String isDefault) {
        this.isDefault = isDefault;
    }
}
