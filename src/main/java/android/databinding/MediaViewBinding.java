package android.databinding;

import android.view.View;

import com.lanmetra.thechurchapp.s_6G7TV3.BR;

/**
 * Plain binding of the media layouts (normally generated): it holds the root view and accepts the
 * playerController variable, which the layouts bind to no expression.
 */
class MediaViewBinding extends ViewDataBinding {
    MediaViewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return variableId == BR.playerController;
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
