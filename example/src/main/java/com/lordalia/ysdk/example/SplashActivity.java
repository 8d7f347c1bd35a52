/*
 * Supplies the two hooks SplashScreenActivity needs: where to go after the splash (MainActivity)
 * and the app id as text, read through ApiConstant.getAppid.
 */
package com.lordalia.ysdk.example;

import android.content.Intent;

import com.lordalia.ysdk.activity.SplashScreenActivity;
import com.lordalia.ysdk.constant.ApiConstant;

/**
 * The game's launcher activity: the SDK's splash screen, then the game.
 */
public class SplashActivity extends SplashScreenActivity {
    @Override
    public void toMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public String getAppId() {
        return String.valueOf(ApiConstant.getAppid(this));
    }
}
