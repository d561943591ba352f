/*
 * Binds a layout whose one mapped view is a LinearLayout root, exposed as container. Values passed
 * to setVariable are kept in fields chosen by numeric variable id. The state that drives rebinding
 * is mDirtyFlags. It starts with all bits set, and invalidateAll replaces it with 0x200 and asks
 * for a rebind. onFieldChange ORs in one bit per observable slot 0 to 4, executeBindings zeroes
 * it, and hasPendingBindings reports whether it is nonzero.
 */
package com.E.L.I.lab.dev3939.andapps059.bindings;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.E.L.I.lab.dev3939.andapps059.ItemViewModel;
import com.E.L.I.lab.dev3939.andapps059.TrackItem;

public final class ListItemBinding extends ViewDataBinding {
    public final LinearLayout container;

    /**
     * Both tables are null, so mapBindings finds views only through their tags, with no included
     * layouts and no id lookups.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private ViewDataBinding childBinding;
    private int color;
    private ObservableInt countState;
    private ItemViewModel viewModel;
    private TrackItem item;
    private ObservableBoolean enabledState;
    private String title;
    private ObservableInt indexState;
    private int position;
    private long mDirtyFlags;

    public ListItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five observable slots, matching the localFieldId cases 0 to 4 in onFieldChange.
        super(bindingComponent, root, 5);
        // All bits stay set until invalidateAll below overwrites them with 0x200, so
        // hasPendingBindings is true from construction until the first executeBindings.
        mDirtyFlags = -1L;
        // The returned array has one entry; index 0 is the root LinearLayout.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.container = (LinearLayout) bindings[0];
        // Clears the tag that marked this view for mapping.
        this.container.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        invalidateAll();
    }

    // Marks all bindings dirty and schedules a rebind.
    @Override
    public final void invalidateAll() {
        synchronized (this) {
                // The flags are assigned rather than ORed, so any earlier field bits are replaced;
                // 0x200 lies outside the 0x1 to 0x10 bits set by the field handlers.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    // Reports whether any binding is still dirty.
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Variables are only stored; setting them does not trigger a rebind.
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Ids are checked one at a time. A value of the wrong type throws ClassCastException, and
        // a null for position (51) or color (42) throws NullPointerException on unboxing.
        if (30 == variableId) {
            this.viewModel = (ItemViewModel) variable;
        } else if (29 == variableId) {
            this.enabledState = (ObservableBoolean) variable;
        } else if (21 == variableId) {
            this.childBinding = (ViewDataBinding) variable;
        } else if (28 == variableId) {
            this.countState = (ObservableInt) variable;
        } else if (52 == variableId) {
            this.indexState = (ObservableInt) variable;
        } else if (54 == variableId) {
            this.title = (String) variable;
        } else if (51 == variableId) {
            this.position = (Integer) variable;
        } else if (42 == variableId) {
            this.color = (Integer) variable;
        } else if (26 == variableId) {
            this.item = (TrackItem) variable;
        } else {
            // An unknown id leaves every field as it was and reports false.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId names the observable slot; any slot outside 0 to 4 reports no change.
        switch (localFieldId) {
            case 0 :
                return onViewModelChanged(fieldId);
            case 1 :
                return onEnabledChanged(fieldId);
            case 2 :
                return onChildChanged(fieldId);
            case 3 :
                return onCountChanged(fieldId);
            case 4 :
                return onIndexChanged(fieldId);
        }
        return false;
    }
    private boolean onViewModelChanged(int fieldId) {
        // Only fieldId 0 marks the slot dirty; any other property id returns false and leaves the
        // flags untouched.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onEnabledChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChildChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onCountChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onIndexChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    // Nothing is bound from the variables; only the dirty flags are cleared.
    @Override
    protected final void executeBindings() {
        synchronized(this) {
            // Zeroing also drops the 0x200 bit, so hasPendingBindings stays false until the next
            // invalidation or field change.
            mDirtyFlags = 0;
        }
    }
}
