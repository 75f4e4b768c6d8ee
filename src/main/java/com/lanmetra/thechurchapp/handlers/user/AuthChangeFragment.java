/*
 * Lets the user change their email address or password on a screen chosen by the handler's setting
 * type. A button tap gathers the non-empty edit-text values and writes them as JSON into the
 * handler's first setting. It then registers a local broadcast receiver and asks the handler to
 * navigate. On an "AppUserHandlerEvent" broadcast, the receiver unregisters itself, reads the
 * response bytes, finishes the activity on success or refreshes state on failure, and shows a
 * toast. The setting type comes only from the handler given to the constructor, so a fragment
 * built with the no-argument constructor gets the error layout and is never populated.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.DisplayUtil;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthChangeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set only by the handler constructor; it stays null when the no-argument constructor is used.
     */
    private AppUserHandler userHandler = null;

    public AuthChangeFragment() {
    }

    public AuthChangeFragment(NavigationHandler handler) {
        super(handler);
        this.userHandler = (AppUserHandler) navigationHandler;
    }

    /**
     * Picks the cached graphic and its size dimension for the current setting type; any other type
     * yields null, so the image view shows no bitmap.
     */
    private Bitmap getBackgroundBitmap() {
        String filename;
        int dimenId;

        switch (userHandler.getSettingType()) {
            case EMAIL:
                filename = "graphic_mail";
                dimenId = R.dimen.graphic_mail_size;
                break;
            case PASSWORD:
                filename = "graphic_lock";
                dimenId = R.dimen.graphic_lock_size;
                break;
            default:
                return null;
        }

        // The dimension is converted to pixels and truncated to an int before it is passed as the
        // bitmap size.
        return (filename == null || dimenId == -1) ? null : LocalCache.getCachedBitmap(filename, (int) getResources().getDimension(dimenId));
    }

    /**
     * Registered just before each change request is sent and unregistered on its first delivery,
     * so each request has its response handled once.
     */
    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterSettingReceiver();

            AppUserHandler.SettingType type = (AppUserHandler.SettingType) intent.getSerializableExtra("settingType");

            // A NONE type ends handling with no state change and no toast.
            if (type == AppUserHandler.SettingType.NONE) return;

            boolean success = false;
            String toastText = null;

            // get user data changed response and reload controls
            byte[] responseBytes = intent.getByteArrayExtra("settingChangeResponse");
            // Any response at all counts as success unless its JSON carries "success". For
            // example, response bytes that fail to parse as JSON leave success true, so the
            // activity finishes and the success toast is shown.
            success = (responseBytes != null);

            if (responseBytes != null) {
                try {
                    JSONObject responseObject = new JSONObject(new String(responseBytes));

                    if (responseObject.has("success")) {
                        success = responseObject.getBoolean("success");
                    }

                    // The server's error text is kept only on failure, and it replaces the fixed
                    // failure message below.
                    if (!success && responseObject.has("error_description")) {
                        toastText = responseObject.getString("error_description");
                    }
                } catch (JSONException ignored) {
                }
            }

            // With no activity attached, only the toast step still runs.
            if (getActivity() != null) {
                if (success) {
                    getActivity().finish();
                } else {
                    AuthChangeFragment.this.refreshState();
                }
            }

            // -1 means no fixed message; only EMAIL and PASSWORD set one.
            int resId = -1;
            switch (type) {
                case EMAIL: {
                    if (success) {
                        resId = R.string.toast_email_verification_sent;
                    } else {
                        resId = R.string.toast_email_change_fail;
                    }
                    break;
                }
                case PASSWORD: {
                    if (success) {
                        resId = R.string.toast_password_change_success;
                    } else {
                        resId = R.string.toast_password_change_fail;
                    }
                    break;
                }
            }

            Toast toast;

            // if there's an error msg, display that; otherwise display based on resId
            if (toastText != null) {
                // The application context is used because the activity may have just been finished
                // above.
                toast = Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), toastText, Toast.LENGTH_SHORT);
            } else if (resId != -1) {
                toast = Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), resId, Toast.LENGTH_SHORT);
            } else {
                return;
            }

            // display toast
            toast.show();
        }
    };

    private void registerSettingReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(settingReceiver,
                new IntentFilter("AppUserHandlerEvent"));
    }

    private void unregisterSettingReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(settingReceiver);
    }

    @Override
    public int getLayoutResId() {
        // A fragment that the system re-created has no handler and shows the error layout.
        switch (userHandler != null ? userHandler.getSettingType() : AppUserHandler.SettingType.NONE) {
            case EMAIL:
                return R.layout.auth_change_email;
            case PASSWORD:
                return R.layout.auth_change_password;
            default:
                return R.layout.error;
        }
    }

    /**
     * Hides the graphic when the screen size's y value is 600 or less, and zeroes the title's top
     * margin so the form starts at the top. It then wires the button and refreshes the state.
     */
    @Override
    public void populate() {
        ImageView imageView = (ImageView) findView(R.id.imageView);

        if (DisplayUtil.getScreenSize().y > 600) {
            // set the graphic
            imageView.setImageBitmap(getBackgroundBitmap());
        } else {
            imageView.setVisibility(View.GONE);

            // align other views to top
            View view = findView(R.id.auth_change_title);
            if (view != null) {
                // The cast requires the title's parent layout to give it margin layout params.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.topMargin = 0;
                view.setLayoutParams(params);
            }
        }

        Button button = (Button) findView(R.id.button);
        button.setOnClickListener(this);

        refreshState();
    }

    /**
     * Missing fields and fields without text are skipped, so the list holds 0 to 2 strings. EMAIL
     * sends the first one, which may be the second field's text if the first is empty. PASSWORD
     * needs both fields. For example, if only one password field is filled, the list holds one
     * item, userInfo stays null, and the tap does nothing.
     */
    @Override
    public void onClick(View view) {
        List<String> strings = new ArrayList<>();

        int[] editTextIds = new int[]{R.id.editText0, R.id.editText1};

        for (int i = 0; i < editTextIds.length; i++) {
            int id = editTextIds[i];
            EditText editText = (EditText) findView(id);
            String text = editText == null ? null : editText.getText().toString();
            if (StringUtil.hasText(text)) {
                strings.add(text);
            }
        }

        Object userInfo = null;
        switch (userHandler.getSettingType()) {
            case EMAIL:
                userInfo = strings.size() < 1 ? null : strings.get(0);
                break;
            case PASSWORD:
                userInfo = strings.size() < 2 ? null : strings;
                break;
        }

        // Without enough input nothing is sent and no message is shown.
        if (userInfo != null) {
            // show progress
            showProgress();

            // The receiver is registered before navigate, so a response broadcast cannot arrive
            // before it is listening.
            registerSettingReceiver();

            // notify server of data change
            userHandler.settings.get(0).value = userHandler.createGsonBuilder().create().toJsonTree(userInfo);
            userHandler.navigate(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        applyBackgroundColor(getBackgroundColorResId());

        // Populating needs a handler with settings; otherwise the layout is left as inflated, with
        // no listeners.
        if (userHandler != null && StringUtil.hasItems(userHandler.settings)) {
            populate();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also unregisters here for a request whose response never arrived before the fragment was
        // destroyed.
        unregisterSettingReceiver();
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.white;
    }
}
