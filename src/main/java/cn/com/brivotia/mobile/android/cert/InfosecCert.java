/*
 * Declares an empty public class with no fields or methods.
 */
package cn.com.brivotia.mobile.android.cert;

public class InfosecCert {
}
