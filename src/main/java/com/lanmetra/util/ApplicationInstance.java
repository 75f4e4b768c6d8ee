/*
 * Holds one static instance, which getRootInstance, getCurrentInstance and getInstanceForTheming
 * all return, and which setRootInstance replaces. The @Expose fields are the ones Gson fills when
 * it is set up to honour that annotation. Palettes are looked up by name in displayOptions. The
 * trigger manager is built lazily from the trigger list.
 */
package com.lanmetra.util;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.trigger.TriggerItem;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.List;

/**
 * The app-wide settings the root feed gives (tint colour, palettes "theme" and "sideMenu", menu
 * rows, showcase triggers), read from the root feed's top-level keys.
 */
public class ApplicationInstance {
    /**
     * Starts as an empty instance, so the getters work before any feed is set; until then both
     * palettes are fresh defaults.
     */
    private static ApplicationInstance root = new ApplicationInstance();

    @Expose
    public String tintColor;
    @Expose
    public DisplayOptions displayOptions;
    @Expose
    public List<TableRow> menuRows;
    @Expose
    public List<TriggerItem> triggers;

    /** The showcase being loaded or shown; at most one at a time. */
    public ShowcaseContentHandler activeShowcaseHandler;

    private TriggerManager triggerManager;

    public static ApplicationInstance getRootInstance() {
        return root;
    }

    public static ApplicationInstance getCurrentInstance() {
        return root;
    }

    public static ApplicationInstance getInstanceForTheming() {
        return root;
    }

    /**
     * The old instance's cached trigger manager goes with it, so the next getTriggerManager builds
     * one from the new triggers.
     */
    public static void setRootInstance(ApplicationInstance instance) {
        root = instance;
    }

    private ColorPalette getPalette(String name) {
        // Without displayOptions, each call returns a new default palette rather than a shared
        // one.
        return displayOptions != null ? displayOptions.getPalette(name) : new ColorPalette();
    }

    public static ColorPalette getThemePalette() {
        return root.getPalette("theme");
    }

    public static ColorPalette getSideMenuThemePalette() {
        return root.getPalette("sideMenu");
    }

    public int getTintColor() {
        // A null or unreadable tint gives 0.
        return ColorUtils.parseColor(tintColor);
    }

    public TriggerManager getTriggerManager() {
        // Built once from the list as it stands at the first call; later changes to triggers on
        // this instance do not rebuild it.
        if (triggerManager == null) {
            triggerManager = new TriggerManager(triggers);
        }
        return triggerManager;
    }
}
