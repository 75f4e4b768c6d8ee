/*
 * Keeps a private copy of the trigger list. showTriggers registers a layout watch for each
 * eligible trigger, and each callback goes through show, which checks the root instance's
 * activeShowcaseHandler and whether the trigger is still listed before loading the showcase. A
 * failed load drops the trigger and watches the rest again.
 */
package com.lanmetra.util.trigger;

import android.support.v4.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the showcase triggers of the root feed. When a screen shows a trigger's target view and
 * no showcase is active, the trigger's showcase is loaded and then shown in a dialog.
 */
public class TriggerManager {
    private final List<TriggerItem> triggers = new ArrayList<>();

    /**
     * Copies the items so later changes to the caller's list do not alter the pending triggers;
     * null gives an empty manager.
     */
    public TriggerManager(List<TriggerItem> items) {
        if (items != null) {
            triggers.addAll(items);
        }
    }

    /**
     * Watches the activity's views for the targets of the pending triggers.
     */
    public void showTriggers(final FragmentActivity activity) {
        // Iterates over a snapshot, because a callback fired during the loop can load, fail,
        // remove a trigger and call back into this method.
        for (final TriggerItem trigger : new ArrayList<>(triggers)) {
            // Only triggers with a showcase handler and a target view name are watched, which the
            // cast in show relies on.
            if (!(trigger.getHandler() instanceof ShowcaseContentHandler) || trigger.targetView == null) {
                continue;
            }
            trigger.setActionForOnPreparedTargetView(activity, new TriggerItem.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    show(activity, trigger);
                }
            });
        }
    }

    private void show(final FragmentActivity activity, final TriggerItem trigger) {
        final ApplicationInstance root = ApplicationInstance.getRootInstance();
        // Skips when another showcase is active, when the trigger was removed after it was
        // watched, or when the activity is closing.
        if (root.activeShowcaseHandler != null || !triggers.contains(trigger) || activity.isFinishing()) {
            return;
        }
        ShowcaseContentHandler showcase = (ShowcaseContentHandler) trigger.getHandler();
        showcase.loadListener = new ContentHandler.LoadListener() {
            @Override
            public void onLoadFinished(ContentHandler handler, boolean success) {
                if (success && !activity.isFinishing()) {
                    new ShowcaseDialogFragment(activity, trigger).show();
                } else {
                    // Clears the active showcase on failure or when the activity is closing; only
                    // a failure removes the trigger and watches the remaining ones again.
                    root.activeShowcaseHandler = null;
                    if (!success) {
                        removeTrigger(trigger);
                        showTriggers(activity);
                    }
                }
            }
        };
        showcase.loadData();
    }

    public void removeTrigger(TriggerItem trigger) {
        triggers.remove(trigger);
    }
}
