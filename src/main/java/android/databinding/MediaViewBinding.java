package android.databinding;

import android.view.View;

/**
 * Plain binding of the media layouts (normally generated): it holds the root view and the
 * playerController variable; the layouts bind no expressions.
 */
class MediaViewBinding extends ViewDataBinding {
    static final int BR_PLAYER_CONTROLLER = 7;

    private Object playerController;

    MediaViewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != BR_PLAYER_CONTROLLER) return false;
        playerController = value;
        return true;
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
