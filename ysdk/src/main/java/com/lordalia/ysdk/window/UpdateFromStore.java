/*
 * A full-screen, non-cancelable dialog that shows an update note with one OK button. The
 * constructor inflates the layout and wires the button through initView. setUpdateInfo stores the
 * info that decides what the button does and fills in the note text. Unless isForce is exactly
 * "1", OK runs the callback and then dismisses; with "1" it dismisses and ends the process.
 */
package com.lordalia.ysdk.window;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lordalia.ysdk.R;
import com.lordalia.ysdk.model.UpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UpdateFromStore extends Dialog {

    private UpdateFormStoreCallback callback;
    private Button btn_ok;
    private TextView tv_update_info;
    private UpdateInfo updateInfo;

    public UpdateFromStore(@NonNull Context context, UpdateFormStoreCallback callback) {
        super(context, R.style.zxing_CaptureDialogTheme);
        this.callback = callback;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        this.getWindow().setWindowAnimations(-1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        View contentView = View.inflate(context, R.layout.layout_update_from_store, null);
        this.setContentView(contentView);
        // This must follow setContentView, because findViewById searches the content view that was
        // just set.
        initView();
    }

    private void initView() {
        btn_ok = (Button) findViewById(R.id.btn_ok);
        tv_update_info = (TextView) findViewById(R.id.tv_update_info);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If updateInfo is null or isForce is null, "" or "0", the normal path runs. Only
                // the exact string "1" takes the exit branch.
                if (updateInfo == null || TextUtils.isEmpty(updateInfo.getIsForce()) || !updateInfo.getIsForce().equals("1")) {
                    if (callback != null) {
                        callback.ok();
                    }
                    dismiss();
                } else {
                    // Forced update: the app may not keep running
                    dismiss();
                    // This ends the whole process, and the callback is never called on this path.
                    System.exit(0);
                }
            }
        });
        btn_ok.setFocusable(true);
        // Being focusable in touch mode lets requestFocus give the button initial focus even on
        // touch screens.
        btn_ok.setFocusableInTouchMode(true);
        btn_ok.requestFocus();
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
        if (updateInfo != null) {
            String note = "";
            try {
                if (!TextUtils.isEmpty(updateInfo.getNote())) {
                    // The note is treated as URL-encoded UTF-8; for example, "a+b%20c" decodes to
                    // "a b c".
                    note = URLDecoder.decode(updateInfo.getNote(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, note keeps its empty value and the text view shows nothing.
                e.printStackTrace();
            }
            tv_update_info.setText(TextUtils.isEmpty(updateInfo.getNote()) ? "" : note);
        }
    }

    /**
     * ok() is called only on the non-forced path, just before the dialog dismisses.
     */
    public interface UpdateFormStoreCallback {
        void ok();
    }
}
