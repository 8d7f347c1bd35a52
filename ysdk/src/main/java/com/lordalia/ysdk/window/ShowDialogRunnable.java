/*
 * A Runnable that holds one LoadingView, built in its constructor. run() shows it and
 * dismissLoadingView() hides it; each skips when the view is already in that state, so repeated
 * calls do nothing.
 */
package com.lordalia.ysdk.window;

import android.content.Context;

public class ShowDialogRunnable implements Runnable {

    private LoadingView loadingView;
    private Context mContext;

    public ShowDialogRunnable(Context context) {
        mContext = context;
        loadingView = new LoadingView(context);
    }

    @Override
    public void run() {
        if (!loadingView.isShowing()) {
            loadingView.show();
        }
    }

    public void dismissLoadingView() {
        if (loadingView.isShowing()) {
            loadingView.dismiss();
        }
    }
}
