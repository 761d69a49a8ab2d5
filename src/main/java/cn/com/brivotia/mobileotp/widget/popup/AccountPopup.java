package cn.com.brivotia.mobileotp.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.brivotia.mobileotp.R;

import java.util.ArrayList;

/**
 * Drop-down list of the stored accounts below the title, used to switch the default account.
 */
public final class AccountPopup {
    // The window currently open, or null; isShowing reads it.
    private static PopupWindow popupWindow;

    private AccountPopup() {
    }

    public static boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Opens the list below the anchor. Each open and close is reported to toggleListener.
     */
    public static void show(Activity activity, View anchor, ArrayList<AccountItem> accounts,
                            final OnAccountSelectedListener selectedListener,
                            final OnPopupToggleListener toggleListener) {
        // A row reads realName when userSeed is "0", otherwise "realName - productName", as on
        // the manage screen; the default account is marked.
        ArrayList<String> labels = new ArrayList<>(accounts.size());
        for (AccountItem item : accounts) {
            String label = "0".equals(item.getUserSeed()) ? item.getRealName()
                    : item.getRealName() + " - " + item.getProductName();
            if ("1".equals(item.getDefault())) {
                label += activity.getString(R.string.account_popup_default);
            }
            labels.add(label);
        }

        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.view_account_item, labels));

        int width = Math.max(anchor.getWidth(),
                (int) (240 * activity.getResources().getDisplayMetrics().density));
        final PopupWindow window = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(() -> {
            if (popupWindow == window) {
                popupWindow = null;
            }
            toggleListener.onPopupToggle();
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            window.dismiss();
            selectedListener.onAccountSelected(position);
        });

        popupWindow = window;
        window.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
        toggleListener.onPopupToggle();
    }

    public interface OnAccountSelectedListener {
        void onAccountSelected(int position);
    }

    public interface OnPopupToggleListener {
        void onPopupToggle();
    }
}
