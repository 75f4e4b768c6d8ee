package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment of a handler's screen: inflates getLayoutResId(), paints getBackgroundColorResId();
 * subclasses fill the views in populate().
 */
public class BaseFragment extends Fragment {
    protected NavigationHandler navigationHandler;
    protected View rootView;
    private ProgressDialog progress;

    public BaseFragment() {
    }

    @SuppressLint("ValidFragment")
    public BaseFragment(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public int getLayoutResId() {
        return 0;
    }

    public int getBackgroundColorResId() {
        return 0;
    }

    public void populate() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        applyBackgroundColor(getBackgroundColorResId());
        return rootView;
    }

    public View findView(int id) {
        return rootView != null ? rootView.findViewById(id) : null;
    }

    public void applyBackgroundColor(int colorResId) {
        if (rootView != null && colorResId != 0) {
            rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), colorResId));
        }
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Shows a progress dialog over the screen until refreshState().
     */
    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
        }
        progress.show();
    }

    /**
     * Brings the screen back to its idle state after showProgress().
     */
    public void refreshState() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Called by the host on back; true when the fragment handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called by the host on every touch or key of the user.
     */
    public void onUserInteraction() {
    }

    @Override
    public void onDestroy() {
        refreshState();
        super.onDestroy();
    }
}
