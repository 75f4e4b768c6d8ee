package com.lanmetra.thechurchapp.handlers.user;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedManager;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.StringUtil;

import java.util.List;

/**
 * Handler of one account setting (email or password). The first navigate opens AuthChangeFragment;
 * once the fragment has put the entered value into settings.get(0).value, navigate sends the change
 * to the backend's "account" endpoint and broadcasts the reply as "AppUserHandlerEvent".
 */
public class AppUserHandler extends ContentHandler {
    public enum SettingType { EMAIL, PASSWORD, NONE }

    public static class Setting {
        @Expose
        public SettingType type;
        /** The value entered on the screen; set by AuthChangeFragment, never read from the feed. */
        public JsonElement value;
    }

    @Expose
    public List<Setting> settings;

    public SettingType getSettingType() {
        if (!StringUtil.hasItems(settings) || settings.get(0).type == null) {
            return SettingType.NONE;
        }
        return settings.get(0).type;
    }

    @Override
    public Fragment createFragment() {
        return new AuthChangeFragment(this);
    }

    @Override
    public void navigate(Context context) {
        Setting setting = StringUtil.hasItems(settings) ? settings.get(0) : null;
        if (setting == null || setting.value == null) {
            super.navigate(context);
            return;
        }
        final SettingType type = getSettingType();
        final JsonObject request = new JsonObject();
        request.addProperty("settingType", type.name());
        request.add("value", setting.value);
        setting.value = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] reply = FeedManager.post("account", request.toString());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("AppUserHandlerEvent").putExtra("settingType", type);
                        if (reply != null) {
                            intent.putExtra("settingChangeResponse", reply);
                        }
                        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }
}
