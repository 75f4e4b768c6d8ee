package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.trigger.TriggerItem;

/**
 * A dialog that will contain content with a potential call to action. The call to action can be customized by using a handler to set the current items
 * and/or mutating handler properties directly.  Content will fade and scale  it animates in.
 */
public class ShowcaseDialogFragment extends DialogFragment {
    private LayoutAnimationController layoutAnimation = null;
    private Context context = null;
    private TriggerItem trigger = null;
    private ShowcaseContentHandler contentHandler = null;
    private boolean animationStarted = false;
    private boolean itemsResolved = false;
    private ContentItem selectedItem = null;
    private ViewGroup contentView = null;

    public enum ShowcaseAction {NONE, PRIMARY, SECONDARY}

    /**
     * Default constructor. Required by Android.
     */
    public ShowcaseDialogFragment() {
        // Retaining the instance keeps trigger and handler across configuration changes, since
        // the constructors below store them only in fields; onAttach takes the new context.
        setRetainInstance(true);
    }

    /**
     * Android recreates fragments through the no-argument constructor, leaving these fields null;
     * onActivityCreated dismisses the dialog in that case.
     */
    public ShowcaseDialogFragment(Context context, TriggerItem trigger) {
        setRetainInstance(true);

        this.context = context;
        this.trigger = trigger;
    }

    public ShowcaseDialogFragment(Context context, ShowcaseContentHandler contentHandler) {
        setRetainInstance(true);

        this.context = context;
        this.contentHandler = contentHandler;
    }

    private void resolveItem(ShowcaseAction action) {
        // if items have not yet been resolved, proceed to process the action
        if (!itemsResolved) {
            // get the handler for the content and validate the selected action
            ShowcaseContentHandler handler = getHandler();
            if (handler != null && handler.items != null) {
                // attempt to interpret the action as a position
                int pos = -1;
                // PRIMARY maps to the first item and SECONDARY to the second. NONE leaves
                // selectedItem null, so dismissal navigates nowhere.
                if (action == ShowcaseAction.PRIMARY) {
                    pos = 0;
                } else if (action == ShowcaseAction.SECONDARY) {
                    pos = 1;
                }

                // if a valid position has been associated with the action and a content item can be
                // found at that position, store the content item
                if (pos >= 0 && handler.items.size() > pos) {
                    selectedItem = handler.items.get(pos);
                }
            }

            // begin the exit animation and flag the dialog as being resolved
            startExitAnimation();

            itemsResolved = true;
        }
    }

    private void startEnterAnimation() {
        // get the content view element
        final ViewGroup content = (ViewGroup) contentView.findViewById(R.id.showcase_content);
        if (content != null) {
            // since we are not animating with the root view, it needs to be hidden until the
            // time comes to actually start the entrance animation
            contentView.setVisibility(View.INVISIBLE);

            // start the animation once the message queue is idle
            // Looper.myQueue() is the calling thread's queue, so this must run on the UI thread
            // for the handler to touch views.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    // make the root view visible
                    contentView.setVisibility(View.VISIBLE);

                    // load the enter animation set and delay resolving its start by 3 frames to account for visibility change
                    // and to sync the halo and content, as the halo is not created during the IdleHandler
                    Animation show = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_enter);
                    // 33 ms is about one frame at 30 fps; the start is pushed 99 ms out. The child
                    // delay is a fraction of the duration: 33 / 330 ms gives 0.1, one frame
                    // between children.
                    show.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33 * 3);
                    float delay = 33.0f / show.getDuration();

                    // Associate the animation set with a layout animation controller and apply it to the dialog
                    // fragment's content element.
                    layoutAnimation = new LayoutAnimationController(show, delay);

                    content.setLayoutAnimation(layoutAnimation);
                    content.startLayoutAnimation();

                    // point the halo at the trigger's target view, if there is a trigger, and
                    // animate it in
                    ShowcaseHaloView halo = (ShowcaseHaloView) contentView.findViewById(R.id.halo);
                    if (halo != null) {
                        halo.targetRect = trigger != null ? trigger.targetViewRect : null;
                        halo.startShowAnimation();
                    }

                    // Returning false removes the idle handler after this single run.
                    return false;
                }
            });
        }
    }

    private void startExitAnimation() {
        // get the content view element
        final ViewGroup viewGroup = (ViewGroup) this.getView().findViewById(R.id.showcase_content);
        if (viewGroup != null) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    Animation hide = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_exit);
                    // fillAfter holds the children in their exit end state until the dialog is
                    // dismissed, so they don't flash back.
                    hide.setFillAfter(true);

                    // delay the animation set start by a frame in order to guarantee we catch the halo animation
                    // in the air
                    hide.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33);
                    float delay = 33.0f / hide.getDuration();

                    layoutAnimation = new LayoutAnimationController(hide, delay);
                    // Reverse order makes the last child leave first, mirroring the entry.
                    layoutAnimation.setOrder(LayoutAnimationController.ORDER_REVERSE);

                    // clear the existing animations before resolving the content handler
                    viewGroup.clearAnimation();
                    viewGroup.setLayoutAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // dismiss the dialog on the next pass through the runloop to ensure the
                            // animation has completely finished up

                            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                @Override
                                public boolean queueIdle() {
                                    dismiss();

                                    return false;
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    // when the content of the dialog is leaving, we play the halo animation
                    ShowcaseHaloView halo = (ShowcaseHaloView) ShowcaseDialogFragment.this.getView().findViewById(R.id.halo);
                    if (halo != null) {
                        halo.startHideAnimation();
                    }

                    // assign the layout animation controller and start the content animation
                    viewGroup.setLayoutAnimation(layoutAnimation);
                    viewGroup.startLayoutAnimation();

                    return false;
                }
            });
        }
    }

    /**
     * Retrieves this fragment's content handler, as assigned through construction.  If the handler is not explicitly assigned,
     * this is used to get the handler from the trigger.
     *
     * @return the content handler associated with the fragment
     */
    public ShowcaseContentHandler getHandler() {
        // if the content handler is explicitly associated to the fragment, use it
        if (contentHandler != null) {
            return contentHandler;
        }

        // otherwise, get the handler from the trigger
        return trigger != null ? (ShowcaseContentHandler) trigger.getHandler() : null;
    }

    /**
     * Adds the dialog fragment to the fragment manager of the context window associated at
     * construction time.
     */
    public void show() {
        // add this dialog to the activity as a fragment
        if (context instanceof FragmentActivity) {
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(this, "ShowcaseDialog");
            // Allowing state loss lets show() run after the activity has saved its state; in that
            // case the dialog may not return after restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The retained dialog follows its new activity, so the destroyed one is not kept.
        this.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // if this dialog fragment is being recreated after app initialization and has no initialization data, close itself
        if (trigger == null && contentHandler == null) {
            this.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window animations are turned off because the content animates itself.
        return new Dialog(this.getActivity(), R.style.TransparentTheme_NoWindowAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ShowcaseContentHandler handler = getHandler();

        int layout = R.layout.showcase;
        if (handler != null && handler.getStyle() == ShowcaseContentHandler.ContentStyle.PROMPT) {
            layout = R.layout.prompt;
        }

        contentView = (ViewGroup) ViewUtil.inflate(layout, null, this.getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // no content to populate
        if (handler == null)
            return contentView;

        // on Lollipop and later, don't clip the prompt's card to its outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && layout == R.layout.prompt) {
            View cardView = contentView.findViewById(R.id.card);
            if (cardView != null)
                cardView.setClipToOutline(false);
        }

        ViewUtil.setText(contentView, R.id.title, handler.title, true);
        ViewUtil.setText(contentView, R.id.body, handler.body, true);

        // if there is an image for this showcase, make it visible and include it
        ImageView imageView = (ImageView) contentView.findViewById(R.id.image);
        if (imageView != null) {
            imageView.setImageBitmap(handler.bitmap);
        }

        View imageContainer = contentView.findViewById(R.id.image_container);
        ViewUtil.setVisible(imageContainer, handler.bitmap != null);

        ShowcaseHaloView halo = (ShowcaseHaloView) contentView.findViewById(R.id.halo);

        // when restored, update the halo's target once the trigger's target view is prepared
        if (savedInstanceState != null && trigger != null && halo != null) {
            trigger.setActionForOnPreparedTargetView(this.getActivity(), new TriggerItem.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    ShowcaseHaloView halo = (ShowcaseHaloView) contentView.findViewById(R.id.halo);
                    if (halo != null) {
                        halo.targetRect = trigger.targetViewRect;
                        halo.invalidate();
                    }
                }
            });
        }

        // setup the default content button
        Button button = (Button) contentView.findViewById(R.id.button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resolveItem(ShowcaseAction.NONE);
                }
            });
        }

        // setup the primary content button
        Button primaryButton = (Button) contentView.findViewById(R.id.button_primary);
        boolean primaryButtonVisible = false;
        if (primaryButton != null && handler.items != null && handler.items.size() > 0) {
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resolveItem(ShowcaseAction.PRIMARY);
                }
            });

            primaryButton.setText(handler.items.get(0).getName());

            String primaryColor = null;

            if (handler.displayOptions != null) {
                primaryColor = handler.displayOptions.getPalette("brand").primary;
            }

            int color = ColorUtils.parseColor(primaryColor);
            // A zero color, or one that does not contrast with white, is replaced by the fixed
            // dark fallback.
            if (color == 0 || !ColorUtils.hasContrast(color, Color.WHITE)) {
                color = ColorUtils.parseColor("#323233");
            }

            ViewUtil.tintBackground(primaryButton, color);

            primaryButtonVisible = true;
        }
        ViewUtil.setVisible(primaryButton, primaryButtonVisible);

        // setup the secondary content button
        Button secondaryButton = (Button) contentView.findViewById(R.id.button_secondary);
        boolean secondaryButtonVisible = false;
        if (secondaryButton != null && handler.items != null && handler.items.size() > 1) {
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resolveItem(ShowcaseAction.SECONDARY);
                }
            });

            secondaryButton.setText(handler.items.get(1).getName());

            secondaryButtonVisible = true;
        }
        ViewUtil.setVisible(secondaryButton, secondaryButtonVisible);

        // The retained fragment may recreate its view; the flag keeps the enter animation from
        // replaying.
        if (!animationStarted) {
            animationStarted = true;

            startEnterAnimation();
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed along with its view
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // if this dialog was originally associated with a trigger, remove it from the pending
        // list as it is no longer needed
        if (this.trigger != null) {
            ApplicationInstance.getCurrentInstance().getTriggerManager().removeTrigger(this.trigger);
        }

        // null out the current showcase active handler so that it is available for future triggers
        ApplicationInstance.getRootInstance().activeShowcaseHandler = null;

        // perform navigation after dismissal
        if (selectedItem != null) {
            NavigationHandler navHandler = selectedItem.getNavigationHandler();
            if (navHandler != null) {
                navHandler.navigate(this.getContext());
            }

            selectedItem = null;
        }
    }
}
