package cn.com.brivotia.mobileotp.ui.setpwd;

import android.content.Context;

import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;

public class PasswordManagerFactory {

    /**
     * Each call returns a new manager bound to the given context and callback.
     */
    public static PasswordManager create(Context context, PasswordSetCallback callback) {
        return new PasswordManagerImpl(context, callback);
    }

    private static class PasswordManagerImpl implements PasswordManager {
        private Context context;
        private PasswordSetCallback callback;

        PasswordManagerImpl(Context context, PasswordSetCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public boolean isSamePassword(String p1, String p2) {
            return p1.equals(p2);
        }

        /**
         * Stores the pattern under "passWord", the key read at login, then reports it to the
         * callback.
         */
        @Override
        public void savePassword(String password) {
            PreferenceStore.getInstance(context).put("passWord", password);
            callback.onPasswordSet(password);
        }

        @Override
        public void destroy() {
            context = null;
            callback = null;
        }
    }
}
