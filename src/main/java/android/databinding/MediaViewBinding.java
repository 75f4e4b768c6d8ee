package android.databinding;

import android.view.View;

/**
 * Plain binding of the media layouts (normally generated): it holds the root view and accepts the
 * playerController variable, which the layouts bind to no expression.
 */
class MediaViewBinding extends ViewDataBinding {
    static final int BR_PLAYER_CONTROLLER = 7;

    MediaViewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return variableId == BR_PLAYER_CONTROLLER;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
