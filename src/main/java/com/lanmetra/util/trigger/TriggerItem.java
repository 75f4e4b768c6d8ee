package com.lanmetra.util.trigger;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A showcase waiting for a view of a screen: "targetView" is the view's id name, "handler" the
 * showcase to show around it.
 */
public class TriggerItem {
    public interface OnPreparedListener {
        void onPrepared();
    }

    @Expose
    public String targetView;
    @Expose
    public NavigationHandler handler;

    /** Where the target view is on the screen, set once it is laid out. */
    public Rect targetViewRect;

    public NavigationHandler getHandler() {
        return handler;
    }

    /**
     * Calls the listener once the activity shows the target view laid out, with targetViewRect
     * filled; never when the activity does not show it.
     */
    public void setActionForOnPreparedTargetView(Activity activity, final OnPreparedListener listener) {
        final int id = activity.getResources().getIdentifier(targetView, "id", activity.getPackageName());
        final View decor = activity.getWindow().getDecorView();
        if (id == 0 || prepare(decor.findViewById(id), listener)) {
            return;
        }
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (prepare(decor.findViewById(id), null)) {
                    decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    listener.onPrepared();
                }
            }
        });
    }

    private boolean prepare(View view, OnPreparedListener listener) {
        if (view == null || !view.isShown() || view.getWidth() == 0) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        targetViewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        if (listener != null) {
            listener.onPrepared();
        }
        return true;
    }
}
