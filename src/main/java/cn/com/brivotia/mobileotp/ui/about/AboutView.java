/*
 * Empty view contract implemented by the about screen activity.
 */
package cn.com.brivotia.mobileotp.ui.about;

interface AboutView {

}
