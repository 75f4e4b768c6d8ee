package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.Utils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

import in.uncod.android.bypass.Bypass;

/**
 * Note editor.
 */

public class NoteEditorFragment extends BrowserFragment {
    /**
     * Set only by the handler constructor, so it is null after the no-argument constructor; the
     * methods that use it check for null first.
     */
    private NoteHandler noteHandler = null;
    /**
     * Mirrors the editor's input state from the last note callback; while true, `setChromeVisible`
     * leaves the action bar alone.
     */
    private boolean inputActive = false;
    /**
     * Bound to the looper of the thread that creates the fragment. `onDestroyView` sets it to
     * null, and after that `scheduleAutoSave` does nothing.
     */
    private Handler autoSaveHandler = new Handler();
    /**
     * Created once and reused so that `removeCallbacks` can cancel an auto-save that is still
     * pending.
     */
    private Runnable autoSaveRunnable = null;

    public NoteEditorFragment() {
    }

    public NoteEditorFragment(NavigationHandler handler) {
        super(handler);
        noteHandler = (NoteHandler)handler;
    }

    /**
     * Builds a script that evaluates to `JSON.stringify({ "title" : markdownEditor.getTitle(),
     * "markdown" : markdownEditor.getMarkdown() })`. The result comes back under the "editedData"
     * type, and the listener from `createJsListener` passes it to `saveEditedData`.
     */
    private void requestEditedData() {
        String titleString = String.format("\"%s\" : markdownEditor.getTitle()", "title");
        String markdownString = String.format("\"%s\" : markdownEditor.getMarkdown()", "markdown");

        String jsonScript = String.format("(function(){ var json = { %s, %s }; return JSON.stringify(json); })()", titleString, markdownString);
        jsManager.evaluate(jsonScript, "editedData");
    }

    /**
     * Maps a setting's feature type to the matching toolbar button and passes the setting's value
     * to the toolbar. NONE, null settings, null values and feature types without a case are
     * ignored.
     */
    private void applySetting(NoteHandler.Setting setting) {
        if (setting == null || setting.featureType == NoteHandler.Setting.FeatureType.NONE) {
            return;
        }

        String value = setting.value;
        if (value == null) {
            return;
        }

        // Stays View.NO_ID for any feature type the switch does not list, so the toolbar is not
        // touched.
        int buttonId = View.NO_ID;
        switch (setting.featureType) {
            case EMPHASIS:
                buttonId = R.id.button_italic;
                break;
            case STRONG:
                buttonId = R.id.button_bold;
                break;
            case ORDERED_LIST:
                buttonId = R.id.button_numberedlist;
                break;
            case UNORDERED_LIST:
                buttonId = R.id.button_bulletedlist;
                break;
        }

        if (buttonId != View.NO_ID) {
            RichTextToolbar richTextToolbar = (RichTextToolbar)findView(R.id.richTextToolbar);
            richTextToolbar.applyFormat(buttonId, value);
        }
    }

    /**
     * Passes the JSON text from the editor through unparsed; nothing is uploaded without a
     * handler. The menu is rebuilt so that share sends the saved note.
     */
    private void saveEditedData(String json) {
        if (noteHandler == null) {
            return;
        }

        noteHandler.uploadEditedData(json);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns null when there is no handler or both title and markdown are null.
     */
    private SharingData buildShareData() {
        if (noteHandler == null) {
            return null;
        }

        if (noteHandler.currentTitle == null && noteHandler.currentMarkdown == null) {
            return null;
        }

        // A null markdown counts as an empty body.
        String text = noteHandler.currentMarkdown != null ? noteHandler.currentMarkdown : "";
        // A non-empty title becomes a level-1 markdown heading: title "Sunday" and markdown
        // "Notes" give "# Sunday\nNotes".
        if (!StringUtil.isEmpty(noteHandler.currentTitle)) {
            text = String.format("# %s\n%s", noteHandler.currentTitle, text);
        }

        final Bypass bypass = new Bypass(getActivity());
        // Bypass renders the markdown so the share carries plain text from the spannable and HTML
        // only when the result is a `Spanned`.
        CharSequence spannable = bypass.markdownToSpannable(text);
        String html = spannable instanceof Spanned ? Html.toHtml((Spanned)spannable) : null;
        return new SharingData(spannable.toString(), null, html);
    }

    /**
     * Debounces saves: each call cancels any pending run and posts a new one, so the save happens
     * 5000 ms after the last formatting callback. Below KitKat, and after `onDestroyView`, it does
     * nothing.
     */
    private void scheduleAutoSave() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (autoSaveHandler == null) {
            return;
        }

        if (autoSaveRunnable != null) {
            // override any previously scheduled auto save attempts
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }
        else {
            autoSaveRunnable = new Runnable() {
                @Override
                public void run() {
                    NoteEditorFragment.this.requestEditedData();
                }
            };
        }

        final int AUTO_SAVE_DELAY = 5000;
        autoSaveHandler.postDelayed(autoSaveRunnable, AUTO_SAVE_DELAY);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.note;
    }

    @Override
    protected Class resolveCallbackClass(Uri callbackUrl) {
        // Only URLs with scheme "note" and host "callback" are parsed as note callbacks; all
        // others use the browser's own resolution.
        if (callbackUrl != null && "note".equals(callbackUrl.getScheme()) && "callback".equals(callbackUrl.getHost())) {
            return NoteHandler.CallbackContent.class;
        }
        else {
            return super.resolveCallbackClass(callbackUrl);
        }
    }

    @Override
    public void setChromeVisible(boolean visible) {
        super.setChromeVisible(visible);

        // While input is active the action bar stays as it is, so hiding the chrome does not hide
        // it.
        if (!inputActive) {
            FragmentHostActivity activity = ((FragmentHostActivity)getActivity());
            activity.setActionBarVisible(visible);
        }
    }

    /**
     * Returns the superclass result when that fails or when the content is not a note callback.
     * For note callbacks it applies toolbar visibility and input state first, then returns true
     * only when there are callback items. An empty or null item list returns false, but the state
     * changes above are already applied.
     */
    @Override
    protected boolean handleCallbackContent(BrowserHandler.CallbackContent callbackContent) {
        boolean success = super.handleCallbackContent(callbackContent);
        if (!success) {
            return success;
        }

        if (!(callbackContent instanceof NoteHandler.CallbackContent)) {
            return success;
        }

        NoteHandler.CallbackContent content = (NoteHandler.CallbackContent)callbackContent;

        View toolbarView = findView(R.id.richTextToolbar);
        ViewUtil.setVisible(toolbarView, content.richFormattingEnabled);
        inputActive = content.inputActive;
        FragmentHostActivity activity = (FragmentHostActivity)getActivity();
        // Starting input forces the action bar back on screen if it was hidden.
        if (inputActive && activity != null && !activity.getSupportActionBar().isShowing()) {
            activity.setActionBarVisible(true);
        }

        if (content.callbackItems != null && content.callbackItems.size() > 0) {
            for (NoteHandler.CallbackItem callbackItem : content.callbackItems) {
                applySetting(callbackItem.setting);
            }

            // Every callback that carries items restarts the auto-save delay.
            scheduleAutoSave();

            success = true;
        }
        else {
            success = false;
        }

        return success;
    }

    @Override
    public void populate() {
        // The flag is set before `super.populate()` runs.
        configured = true;
        super.populate();

        initViews();

        FadingTextView titleView = (FadingTextView)getActivity().findViewById(R.id.actionbar_title);
        if (titleView != null) {
            // The action bar title is centred and given the note title size on each populate.
            final float textSize = ViewUtil.getDimension(getActivity(), R.dimen.note_title_text_size);
            titleView.setTextSize(textSize);
            titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        RichTextToolbar richTextToolbar = (RichTextToolbar)findView(R.id.richTextToolbar);
        // Each formatting button runs its toggle script in the editor without asking for a result;
        // ids not listed produce no script.
        richTextToolbar.setDelegate(new RichTextToolbar.Delegate() {
            @Override
            public void onButtonClick(int buttonId) {
                String script = null;
                switch(buttonId) {
                    case R.id.button_italic:
                        script = "markdownEditor.toggleItalic()";
                        break;
                    case R.id.button_bold:
                        script = "markdownEditor.toggleBold()";
                        break;
                    case R.id.button_numberedlist:
                        script = "markdownEditor.toggleNumberedList()";
                        break;
                    case R.id.button_bulletedlist:
                        script = "markdownEditor.toggleBulletedList()";
                        break;
                }
                if (script != null) {
                    jsManager.evaluate(script, null);
                }
            }
        });
    }

    /**
     * Registers only the "editedData" type, the one `requestEditedData` uses, and sends those
     * messages to `saveEditedData`.
     */
    @Override
    protected JsManagerCompat.JsMessageListener createJsListener() {
        return new JsManagerCompat.JsMessageListener() {
            @Override
            public void onMessage(String message, String messageType) {
                if ("editedData".equals(messageType)) {
                    saveEditedData(message);
                }
            }
            @Override
            public String[] getTypes() {
                return new String[] {
                        "editedData"
                };
            }
        };
    }

    @Override
    protected String getSubtitle() {
        // There is no subtitle while creating a note or when there is no created date.
        if (noteHandler == null || noteHandler.createdDate == null || "create".equals(noteHandler.command)) {
            return null;
        }

        // Equal created and updated dates select the "created" format; any later edit selects the
        // "edited" format. Both are filled with the formatted updated date.
        int formatResId = noteHandler.createdDate.equals(noteHandler.updatedDate) ? R.string.note_title_format_created : R.string.note_title_format_edited;
        TheChurchApp app = TheChurchApp.getInstance();
        String mask = app.getResources().getString(formatResId);
        // The second argument is true on phones and false on tablets.
        String dateString = Utils.formatDate(noteHandler.updatedDate, !DeviceUtil.isTablet());
        return String.format(mask, dateString);
    }

    @Override
    protected void onEditorClosed() {
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before the superclass builds the menu.
        menuPrepared = false;
        super.onCreateOptionsMenu(menu, inflater);

        if (noteHandler == null) {
            return;
        }

        // Delete and share are added only when the handler allows actions.
        if (!noteHandler.actionsEnabled()) {
            return;
        }

        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.note_actions_overflow, menu);

        MenuItem deleteItem = menu.findItem(R.id.menuitem_delete);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Only "yes" deletes the note, shows a toast and finishes the host activity; "no"
                // just closes the dialog.
                builder.setMessage(R.string.note_delete_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noteHandler.deleteItem();
                        final Resources resources = getActivity().getResources();
                        Toast toast = Toast.makeText(getActivity(), resources.getString(R.string.notes_delete_one), Toast.LENGTH_SHORT);
                        toast.show();
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.no, null).create().show();
                return true;
            }
        });

        final SharingData shareData = buildShareData();
        // Share stays hidden when there is no share data or it has no content, and it is set up
        // only when it will be shown.
        boolean hasShareData = shareData != null && shareData.hasContent();
        MenuItem shareItem = menu.findItem(R.id.menuitem_share);
        if (hasShareData) {
            TCAShareActionProvider.setupMenuItem(getActivity(), shareItem, shareData, null);
        }
        shareItem.setVisible(hasShareData);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a pending auto-save and then drops both references, so later `scheduleAutoSave`
        // calls return early.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }

        autoSaveHandler = null;
        autoSaveRunnable = null;
    }

    @Override
    public void onPause() {
        // request the latest content so that pending edits get saved
        requestEditedData();
        super.onPause();
    }
}
