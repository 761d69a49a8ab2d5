package cn.com.brivotia.mobileotp.ui.manage;

/**
 * 用来管理用户的显示对应的抽象层次.
 */
public interface ManageView {
}
