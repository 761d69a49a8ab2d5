/*
 * Presenter contract for the about screen, adding nothing beyond Destroyable.
 */
package cn.com.brivotia.mobileotp.ui.about;

import cn.com.brivotia.mobileotp.base.Destroyable;

interface AboutPresenter extends Destroyable {

}
