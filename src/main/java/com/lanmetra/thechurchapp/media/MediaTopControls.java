/*
 * Builds the top bar of the media screen: a cast route button, an action-menu button that opens a
 * popup of player options, and a close button that finishes the current activity. Everything it
 * shows is read from the PlayerController singleton when needed. On each open, showPopupMenu
 * rebuilds the popup and decides which entries exist; updateMenuItems then sets each entry's icon,
 * text and active flag through the configure methods. onItemClick performs the chosen action on
 * the controller. It returns true only for the toggles, and then refreshes the entries in place.
 * The owner calls updatePlayerState on state changes so the titles follow the player.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastHelper;
import com.lanmetra.util.storage.ResourceNames;
import com.lanmetra.widgets.PopupList;
import com.lanmetra.widgets.PopupListItem;

/**
 * Controls shown at the top of the media screen.
 * This class inflates its layout and then sets up the route, action menu and close buttons.
 */
public class MediaTopControls extends ConstraintLayout implements PopupList.Listener {
    /**
     * Last state seen by updatePlayerState. It starts at Idle, so the first call always refreshes
     * the titles.
     */
    private PlayerState playerState = PlayerState.Idle;
    /**
     * Created on the first open and reused afterwards. showPopupMenu empties and refills it each
     * time, and onDetachedFromWindow dismisses it.
     */
    private PopupList popupMenu;

    public MediaTopControls(Context context) {
        super(context);
        initViews();
    }

    public MediaTopControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MediaTopControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The entry names the mode to switch to, not the current one: in video mode it shows
     * switch-to-audio, otherwise switch-to-video.
     */
    private void configureAudioVideoSwitch(PopupListItem menuItem) {
        menuItem.setActive(true);
        final boolean isVideo = PlayerController.getInstance().videoMode;
        menuItem.setIconResId(isVideo ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video);
        menuItem.setTextResId(isVideo ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo);
    }

    /**
     * Only the active flag follows the controller's caption setting. Icon and text stay as created
     * in showPopupMenu.
     */
    private void configureClosedCaption(PopupListItem menuItem) {
        menuItem.setActive(PlayerController.getInstance().isClosedCaptionEnabled());
    }

    /**
     * Chooses icon and text from the current item's download state. A finished download shows
     * downloaded; pending or in-progress shows downloading; any other state, or no current item,
     * shows the plain download entry. The entry is always active.
     */
    private void configureDownload(PopupListItem menuItem) {
        int iconRes, textRes;
        final PlaylistItem item = PlayerController.getInstance().getCurrentItem();
        if (item != null) {
            if (item.isDownloadComplete()) {
                iconRes = R.drawable.icon_actionmenu_downloaded;
                textRes = R.string.nowplaying_button_downloaded;
            } else if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                iconRes = R.drawable.icon_actionmenu_downloading;
                textRes = R.string.nowplaying_button_downloading;
            } else {
                iconRes = R.drawable.icon_actionmenu_download;
                textRes = R.string.nowplaying_button_download;
            }
        } else {
            iconRes = R.drawable.icon_actionmenu_download;
            textRes = R.string.nowplaying_button_download;
        }

        menuItem.setActive(true);
        menuItem.setIconResId(iconRes);
        menuItem.setTextResId(textRes);
    }

    /**
     * Keep all the common init code in a single method to be called from the constructors.
     */
    private void initViews() {
        // The layout is inflated before the edit-mode check, so the layout preview still shows the
        // views.
        ViewUtil.inflate(R.layout.media_top_controls, this, getContext());

        // In the layout editor only the inflated layout is shown. Cast setup and the click
        // handlers need the running app and are skipped.
        if (isInEditMode()) return;

        ActionMenuView routeMenuView = (ActionMenuView) findViewById(R.id.media_route_action_menu_view);
        // Each view may be missing from the layout, so each setup step is skipped on its own when
        // its view is absent.
        if (routeMenuView != null) {
            CastHelper.setUpMediaRouteButton(routeMenuView.getMenu(), getContext());
        }

        ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
        if (actionMenuButton != null) {
            actionMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entries are rebuilt on every tap so they match the current item.
                    // popupMenu stays null if showPopupMenu returned before creating it.
                    showPopupMenu();
                    if (popupMenu != null) {
                        popupMenu.showAt(view);
                    }
                }
            });
        }

        ImageButton closeButton = findViewById(R.id.media_close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity to finish is looked up on each tap, not taken from this view's
                    // context.
                    if (TheChurchApp.getCurrentActivity() != null) {
                        TheChurchApp.getCurrentActivity().finish();
                    }
                }
            });
        }

        // Since playerState starts at Idle, this call at construction always reaches updateTitles.
        updatePlayerState();
    }

    /**
     * Active unless repeat is off. Example: REPEAT_ONE shows the repeat-one icon and text;
     * REPEAT_ALL shows the repeat icon with repeat-all text; REPEAT_NONE keeps the repeat icon
     * with the plain repeat text.
     */
    private void configureRepeat(PopupListItem menuItem) {
        PlayerController.RepeatMode repeatMode = PlayerController.getInstance().getRepeatMode();
        menuItem.setActive(repeatMode != PlayerController.RepeatMode.REPEAT_NONE);

        int iconResId = R.drawable.nowplaying_actionmenu_repeat;
        int textResId = R.string.nowplaying_button_repeat;
        if (repeatMode == PlayerController.RepeatMode.REPEAT_ONE) {
            iconResId = R.drawable.icon_actionmenu_repeatone;
            textResId = R.string.nowplaying_button_repeat_one;
        } else if (repeatMode == PlayerController.RepeatMode.REPEAT_ALL) {
            iconResId = R.drawable.nowplaying_actionmenu_repeat;
            textResId = R.string.nowplaying_button_repeat_all;
        }

        menuItem.setIconResId(iconResId);
        menuItem.setTextResId(textResId);
    }

    /**
     * Reuses the popup by dismissing and emptying it, or creates it once with the popuplist width,
     * aligned to END and shifted up by one button size. Entries are added in a fixed order and
     * only when they apply. An icon of 0 marks entries whose icon a configure method picks later.
     */
    private void showPopupMenu() {
        if (findViewById(R.id.media_action_menu_button) == null) return;

        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
            this.popupMenu.clearItems();
        } else {
            int width = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.popuplist_width);
            this.popupMenu = new PopupList(getContext(), width, Gravity.END);
            this.popupMenu.setListener(this);
            this.popupMenu.setVerticalOffset(-TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.nowplaying_ui_button_size));
        }

        PlaylistItem item = PlayerController.getInstance().getCurrentItem();
        // Switching is offered only when the item has both an audio and a video media item, and
        // video can be shown locally or CastHelper.supportsMediaType(1) is true.
        if (item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null && (PlayerController.getInstance().canShowVideo() || CastHelper.supportsMediaType(1))) {
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio, R.drawable.icon_actionmenu_switch_audio));
        }

        // Shuffle and repeat are offered only when the controller holds more than one item.
        if (PlayerController.getInstance().getItemCount() > 1) {
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_actionmenu_shuffle));
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
        }

        if (PlayerController.getInstance().isShareable()) {
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));
        }

        if (PlayerController.getInstance().isDownloadable()) {
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
        }

        boolean hasClosedCaptions = false;
        // Captions are offered when any of the player's track selections has a format whose MIME
        // type is text/vtt. A null trackSelections gives length 0, so the loop does not run, and
        // the loop stops at the first match.
        TrackSelectionArray trackSelections = PlayerController.getInstance().getPlayer().getCurrentTrackSelections();
        for (int i = 0, length = trackSelections != null ? trackSelections.length : 0; i < length && !hasClosedCaptions; i++) {
            TrackSelection trackSelection = trackSelections.get(i);
            Format format = trackSelection != null ? trackSelection.getSelectedFormat() : null;
            String mimeType = format != null ? format.sampleMimeType : null;
            if ("text/vtt".equals(mimeType)) {
                hasClosedCaptions = true;
            }
        }
        if (hasClosedCaptions) {
            this.popupMenu.addItem(new PopupListItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption, R.drawable.icon_actionmenu_closedcaption));
        }

        // Applies the current controller state to the new entries before the click handler shows
        // the popup.
        updateMenuItems();
    }

    private void configureShuffle(PopupListItem menuItem) {
        menuItem.setActive(PlayerController.getInstance().isShuffleEnabled());
    }

    /**
     * Re-applies state to every entry by its id. Share is simply made active, and unknown ids are
     * left unchanged. It runs after each rebuild and after each toggle, so the open popup shows
     * the new state.
     */
    private void updateMenuItems() {
        if (this.popupMenu != null) {
            for (int i = 0, length = this.popupMenu.getItemCount(); i < length; i++) {
                PopupListItem menuItem = this.popupMenu.getItem(i);
                switch (menuItem.getId()) {
                    case R.id.menuitem_audiovideoswitch:
                        configureAudioVideoSwitch(menuItem);
                        break;
                    case R.id.menuitem_closedcaption:
                        configureClosedCaption(menuItem);
                        break;
                    case R.id.menuitem_download:
                        configureDownload(menuItem);
                        break;
                    case R.id.menuitem_repeat:
                        configureRepeat(menuItem);
                        break;
                    case R.id.menuitem_shuffle:
                        configureShuffle(menuItem);
                        break;
                    case R.id.menuitem_share:
                        menuItem.setActive(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Titles are shown only in video mode; in audio mode both are forced to null.
     */
    private void updateTitles() {
        PlaylistItem item = PlayerController.getInstance().getCurrentItem();

        String title = item != null ? item.title : null;
        String subtitle = item != null ? item.getSubtitle() : null;

        if (!PlayerController.getInstance().videoMode) {
            title = null;
            subtitle = null;
        }

        ViewUtil.setText((TextView) findViewById(R.id.title), title, true);
        ViewUtil.setText((TextView) findViewById(R.id.subtitle), subtitle, true);
    }

    /**
     * Three outcomes. If there is an item but downloads are unavailable, the item shows a toast.
     * An item that is only online is queued for download within the current playlist. In every
     * other case, including no item or one already downloaded or downloading, it opens the
     * mediaDownloads screen and finishes the hosting activity when the context is one.
     */
    private void onDownloadClicked() {
        PlaylistItem item = PlayerController.getInstance().getCurrentItem();
        if (item != null && !ResourceNames.isDownloadAvailable()) {
            item.showToastUnableToDownload();
        } else if (item != null && item.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
            PlaylistLibrary.downloadItem(item, PlayerController.getInstance().getCurrentPlaylist());
        } else {
            NavigationHandler.navigate("mediaDownloads", null, getContext());
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    @Override
    public boolean onItemClick(PopupList popupList, PopupListItem item) {
        // In offline mode, download and share clicks return false before any action runs.
        if (PlayerController.getInstance().offlineMode) {
            switch (item.getId()) {
                case R.id.menuitem_download:
                case R.id.menuitem_share:
                    return false;
                default:
                    break;
            }
        }

        // result is true only for the in-place toggles (captions, repeat and shuffle), which then
        // refresh the entries. Switch, download and share return false.
        boolean result;
        switch (item.getId()) {
            case R.id.menuitem_audiovideoswitch:
                PlayerController.getInstance().toggleAudioVideo();
                result = false;
                break;
            case R.id.menuitem_closedcaption:
                PlayerController.getInstance().setClosedCaptionEnabled(!PlayerController.getInstance().isClosedCaptionEnabled());
                result = true;
                break;
            case R.id.menuitem_download:
                onDownloadClicked();
                result = false;
                break;
            case R.id.menuitem_repeat:
                PlayerController.getInstance().cycleRepeatMode();
                result = true;
                break;
            case R.id.menuitem_share:
                shareItem();
                result = false;
                break;
            case R.id.menuitem_shuffle:
                PlayerController.getInstance().setShuffleEnabled(!PlayerController.getInstance().isShuffleEnabled());
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (result) updateMenuItems();

        return result;
    }

    /**
     * Refreshes the titles on the first update after Idle and whenever the new state is Preparing;
     * other transitions only record the state. Example: Idle to Started refreshes the titles,
     * Started to Paused does not.
     */
    public void updatePlayerState() {
        PlayerState oldState = this.playerState;
        this.playerState = PlayerController.getInstance().getPlayerState();
        if (oldState == PlayerState.Idle || this.playerState == PlayerState.Preparing) {
            updateTitles();
        }
    }

    public void shareItem() {
        // getCurrentPlaylist's result is used directly, so a current playlist must exist when
        // share is chosen.
        Intent intent = Intent.createChooser(PlayerController.getInstance().getCurrentPlaylist().getShareIntent(), "Share via");
        getContext().startActivity(intent);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dismisses an open popup so it is not left on screen after this view leaves the window.
        if (isInEditMode()) return;

        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
        }
    }
}
