/*
 * A full-screen, transparent, untitled dialog that shows a centered loading image and cannot be
 * cancelled by the user. The constructor does all setup. The show listener starts the animation
 * and the dismiss listener stops it, so frames run only while the dialog is visible. If the
 * drawable is not an AnimationDrawable, it is shown as a static image and animDrawable stays null,
 * which both listeners check.
 */
package com.lordalia.ysdk.window;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lordalia.ysdk.R;

public class LoadingView extends Dialog {

    private Context mContext;
    private AnimationDrawable animDrawable;

    public LoadingView(Context context) {
        super(context, R.style.plugin_login_dialog_library);
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With this off, the back key and outside touches do nothing; only a dismiss() call from
        // code closes the dialog.
        setCancelable(false);
        this.getWindow().setWindowAnimations(-1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Matching the parent in both directions lets the transparent window cover the whole
        // screen; the changes take effect only once they are written back with setAttributes.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        View contentView = View.inflate(mContext, R.layout.plugin_loading_ui, null);
        ImageView mAnimImageView = (ImageView) contentView
                .findViewById(R.id.loading_anim);
        Drawable mLoadingAnimDrawable = context.getResources().getDrawable(R.drawable.plugin_anim_loading_white);
        try {
            // The cast throws ClassCastException when the drawable is not an animation list;
            // animDrawable then keeps its null default.
            animDrawable = (AnimationDrawable) mLoadingAnimDrawable;
            mAnimImageView.setImageDrawable(animDrawable);
        } catch (Exception e) {
            // Not an animation: show the drawable as a static image
            if (e instanceof ClassCastException) {
                mAnimImageView.setImageDrawable(mLoadingAnimDrawable);
            }
        }
        this.setContentView(contentView);
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A null check is needed because the static-image fallback leaves no animation to
                // start.
                if (animDrawable != null) {
                    animDrawable.start();
                }
            }
        });
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (animDrawable != null) {
                    animDrawable.stop();
                }
            }
        });
    }
}
