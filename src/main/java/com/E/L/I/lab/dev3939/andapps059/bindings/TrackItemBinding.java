/*
 * Binds one track row: a ConstraintLayout root holding a thumbnail, a divider and a title, driven
 * by an ItemViewModel, a TrackItem and another TrackItemBinding. setVariable registers the view
 * model in observable slot 0 and the other binding in slot 1, so their property changes come back
 * through onFieldChange, which ORs in one dirty bit per property. executeBindings takes and clears
 * the flags under the lock and computes each value whose mask is hit. It then applies each value
 * to its view only when that view's mask is set. Clicks and long clicks on the root are forwarded
 * to listeners held by the view model.
 */
package com.E.L.I.lab.dev3939.andapps059.bindings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.E.L.I.lab.dev3939.andapps059.ColorInfo;
import com.E.L.I.lab.dev3939.andapps059.ImageBindingAdapters;
import com.E.L.I.lab.dev3939.andapps059.ColorUtils;
import com.E.L.I.lab.dev3939.andapps059.ItemViewModel;
import com.E.L.I.lab.dev3939.andapps059.TrackItem;
import com.E.L.I.lab.dev3939.andapps059.ThemeUtils;

public class TrackItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {
    public final ImageView thumbnail;
    public final ConstraintLayout rootLayout;
    public final TextView titleText;
    public final View divider;

    /**
     * Both callbacks are created in the constructor with source ids 2 and 1. They are attached to
     * rootLayout only when the 0x400 bit is set.
     */
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;
    private int position;
    private TrackItemBinding itemBinding;
    private ItemViewModel viewModel;
    private TrackItem item;
    // Dirty bits: 0x1 view model, 0x2 item binding, 0x8 item, 0x10-0x200 view model
    // properties, 0x400 full rebind.
    private long dirtyFlags = -1L;


    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        viewsWithIds = null;
    }

    public TrackItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 for the view model, 1 for the item binding.
        super(bindingComponent, root, 2);
        // Four views at indices 0 to 3: root, thumbnail, divider, title.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, viewsWithIds);
        this.thumbnail = (ImageView) bindings[1];
        this.thumbnail.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        this.divider = (View) bindings[2];
        this.divider.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new android.databinding.generated.callback.OnLongClickListener(this, 2);
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // dirtyFlags starts at -1 from its initializer, and invalidateAll narrows it to 0x400.
        // Every mask in executeBindings includes 0x400, so the first pass computes and applies
        // everything.
        invalidateAll();
    }

    // Marks all bindings dirty and schedules a rebind.
    @Override
    public final void invalidateAll() {
        synchronized (this) {
                // This is the only place that sets 0x400, the bit that attaches the click
                // listeners; setVariable and the field handlers set bits no higher than 0x200.
                dirtyFlags = 0x400L;
        }
        requestRebind();
    }

    // Reports whether any binding is still dirty.
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (30 == variableId) {
            ItemViewModel viewModel = (ItemViewModel) variable;
            // Moves the slot 0 listener from the previous view model to this one, with null just
            // unregistering it. Later view model changes then arrive as localFieldId 0.
            updateRegistration(0, viewModel);
            this.viewModel = viewModel;
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            notifyPropertyChanged(30);
        } else if (21 == variableId) {
            TrackItemBinding itemBinding = (TrackItemBinding) variable;
            updateRegistration(1, itemBinding);
            this.itemBinding = itemBinding;
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            notifyPropertyChanged(21);
        } else if (42 == variableId) {
            // The position is stored without a dirty bit, a notification or a rebind request; it
            // returns before the shared requestRebind below.
            this.position = (Integer) variable;
            return true;
        } else if (26 == variableId) {
            // The item is not registered as an observable; the click callback reads it at the
            // moment of the click.
            this.item = (TrackItem) variable;
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(26);
        } else {
            return false;
        }
        // Reached for ids 30, 21 and 26, and schedules executeBindings for the bits just set.
        super.requestRebind();
        return true;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the view model and slot 1 the item binding; any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onFieldChangeMask(fieldId);
            case 1 :
                return onItemBindingChanged(fieldId);
        }
        return false;
    }
    // Maps a changed view model property to its dirty bit.
    private boolean onFieldChangeMask(int fieldId) {
        // fieldId 0 stands for the whole view model and sets 0x1, which is in every view's mask.
        // Each other property id marks only the view that depends on it: 17 root background, 44
        // icon, 3 thumbnail color, 32 divider, 50 title text, 2 title colors. Unlisted ids return
        // false.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 44) {
            synchronized(this) {
                    dirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 32) {
            synchronized(this) {
                    dirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized(this) {
                    dirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onItemBindingChanged(int fieldId) {
        // A whole-object change of the item binding sets 0x2, which is in the root background,
        // title color and divider masks, the three values built with itemBinding.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }


    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        // Copying and zeroing in one locked step means a change arriving during this pass sets
        // fresh bits for the next pass instead of being erased by it.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Both variables are read once into locals, so the whole pass works from the same pair
        // even if setVariable runs meanwhile.
        ItemViewModel viewModel = this.viewModel;
        TrackItemBinding itemBinding = this.itemBinding;
        ColorInfo imageColor;
        ColorInfo backgroundColor;
        ColorInfo dividerColor;
        ColorInfo titleColor;
        CharSequence title;
        ItemViewModel.TrackStyle.Builder iconBuilder;
        // 0x7f3 is the union of the six masks below (0x441, 0x501, 0x421, 0x413, 0x603, 0x483).
        // For example, if only the title property (50) changed, the flags are 0x100. Then 0x100 &
        // 0x501 is nonzero and the title is read, while every other mask gives 0 and its value
        // stays null.
        if ((dirtyFlags & 0x7f3L) != 0) {
            if ((dirtyFlags & 0x441L) != 0 && viewModel != null) {
                imageColor = viewModel.getColorInfo(1);
            } else {
                imageColor = null;
            }
            if ((dirtyFlags & 0x501L) != 0 && viewModel != null) {
                title = viewModel.getTitle();
            } else {
                title = null;
            }
            if ((dirtyFlags & 0x421L) != 0) {
                int iconBackground;
                ItemViewModel.TrackStyle.Builder builder;
                if (viewModel != null) {
                    viewModel.prepareIcon();
                    builder = viewModel.getIconBuilder();
                    // Without a view model the background is 0 and the tint null, but the builder
                    // is also null, so no icon builder results.
                    iconBackground = viewModel.backgroundColor;
                } else {
                    builder = null;
                    iconBackground = 0;
                }
                if (builder != null) {
                    builder.mode = 1;
                }
                ColorStateList iconTint;
                if (viewModel != null) {
                    Context context = getRoot().getContext();
                    // White on dark backgrounds, black otherwise.
                    int baseColor = ColorUtils.resolveColor(ColorUtils.isDark(iconBackground) ? -1 : -16777216);
                    // The state list pairs the chosen base color with the color
                    // ThemeUtils.disabledColor gives for that base.
                    iconTint = ColorUtils.createStateList(baseColor, ThemeUtils.disabledColor(context, baseColor));
                } else {
                    iconTint = null;
                }
                if (builder != null) {
                    builder.backgroundColor = iconBackground;
                    // The thumbnail later receives the object tint returns, after mode 1 and the
                    // icon background have been set on the builder.
                    iconBuilder = builder.tint(iconTint);
                } else {
                    iconBuilder = null;
                }
            } else {
                iconBuilder = null;
            }
            if ((dirtyFlags & 0x413L) != 0 && viewModel != null) {
                backgroundColor = viewModel.getBackgroundColorInfo();
            } else {
                backgroundColor = null;
            }
            if ((dirtyFlags & 0x603L) != 0 && viewModel != null) {
                titleColor = viewModel.getColorInfo(0);
            } else {
                titleColor = null;
            }
            if ((dirtyFlags & 0x483L) != 0) {
                android.support.v7.graphics.Palette palette = viewModel != null ? viewModel.getPalette() : null;
                if (viewModel != null) {
                    // The palette is fetched only when the divider mask is hit, and is handed to
                    // getDividerColorInfo.
                    dividerColor = viewModel.getDividerColorInfo(palette);
                } else {
                    dividerColor = null;
                }
            } else {
                dividerColor = null;
            }
        } else {
            imageColor = null;
            backgroundColor = null;
            dividerColor = null;
            titleColor = null;
            title = null;
            iconBuilder = null;
        }
        Drawable background;
        ColorStateList titleTextColors;
        Drawable dividerBackground;
        // 0x693 is the union of the background, title color and divider masks, the three values
        // that need view objects built from the colors computed above.
        if ((dirtyFlags & 0x693L) != 0) {
            if ((dirtyFlags & 0x413L) != 0 && viewModel != null) {
                // Both backgrounds come from createBackground with the root layout and the item
                // binding, so a change of the item binding (0x2) rebuilds them.
                background = viewModel.createBackground(backgroundColor, this.rootLayout, itemBinding);
            } else {
                background = null;
            }
            if ((dirtyFlags & 0x603L) != 0 && viewModel != null) {
                TextView titleText = this.titleText;
                Context context = titleText != null ? titleText.getContext() : null;
                int textColor;
                if (titleColor != null) {
                    titleColor.ensureTextColor();
                    textColor = titleColor.textColor;
                } else {
                    textColor = 0;
                }
                // An opaque text color gets ItemViewModel.textAlpha applied. The alpha of
                // 0xFF202020 is 255, so applyAlpha runs, while 0x80202020 has alpha 128 and is
                // used as is. A dark title color selects 0.3 for the last argument, otherwise
                // 0.26.
                titleTextColors = ThemeUtils.textColorStateList(context,
                        Color.alpha(textColor) == 255 ? ColorUtils.applyAlpha(textColor, ItemViewModel.textAlpha) : textColor,
                        titleColor != null && ColorUtils.isDark(titleColor.color) ? 0.3F : 0.26F);
                // When no state list is produced, default colors come from the item binding, or
                // from the view model's fallbackBinding if there is none; viewModel cannot be null
                // here because of the check above.
                if (titleTextColors == null) {
                    if (itemBinding != null) {
                        titleTextColors = ThemeUtils.defaultTextColors(titleText, itemBinding);
                    } else {
                        titleTextColors = ThemeUtils.defaultTextColors(titleText, viewModel.fallbackBinding);
                    }
                }
            } else {
                titleTextColors = null;
            }
            if ((dirtyFlags & 0x483L) != 0 && viewModel != null) {
                dividerBackground = viewModel.createBackground(dividerColor, this.rootLayout, itemBinding);
            } else {
                dividerBackground = null;
            }
        } else {
            background = null;
            titleTextColors = null;
            dividerBackground = null;
        }
            // From here each view is touched only when its own mask is set, so unchanged views
            // keep what they had.
            if ((dirtyFlags & 0x421L) != 0) {
                ItemViewModel.bindIcon(this.thumbnail, iconBuilder);
            }
            if ((dirtyFlags & 0x441L) != 0) {
                ImageView thumbnail = this.thumbnail;
                // A color of 0 is treated as no color and clears the drawable.
                if (imageColor != null && imageColor.color != 0) {
                    ImageBindingAdapters.setDrawable(thumbnail, new ColorDrawable(imageColor.color));
                } else {
                    ImageBindingAdapters.setDrawable(thumbnail, null);
                }
            }
            if ((dirtyFlags & 0x400L) != 0) {
                // Listeners are attached only on a full rebind; field changes never reach this
                // branch.
                this.rootLayout.setOnClickListener(mCallback1);
                this.rootLayout.setOnLongClickListener(mCallback2);
            }
            if ((dirtyFlags & 0x413L) != 0) {
                android.databinding.adapters.ViewBindingAdapter.setBackground(this.rootLayout, background);
            }
            if ((dirtyFlags & 0x501L) != 0) {
                android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
            }
            if ((dirtyFlags & 0x603L) != 0) {
                TextView titleText = this.titleText;
                // A null state list leaves the current text color in place.
                if (titleText != null && titleTextColors != null) {
                        titleText.setTextColor(titleTextColors);
                    }
            }
            if ((dirtyFlags & 0x483L) != 0) {
                android.databinding.adapters.ViewBindingAdapter.setBackground(divider, dividerBackground);
            }
    }

    // Click callback: forwards the item to the view model's listener.
    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        ItemViewModel viewModel = this.viewModel;
        // The item is read when the click happens, so the listener gets whichever item was set
        // last.
        TrackItem item = this.item;
        boolean viewModelJavaLangObjectNull = false;
        boolean viewModelOnClickListenerJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Without a view model or a click listener the click is ignored; sourceId is not checked,
        // since this binding creates one click callback.
        if (viewModelJavaLangObjectNull) {


            viewModelOnClickListenerJavaLangObjectNull = (viewModel.onItemClickListener) != (null);
            if (viewModelOnClickListenerJavaLangObjectNull) {


                viewModel.onItemClickListener.onItemClick(callbackArg_0, item);
            }
        }
    }

    // Long-click callback: delegates to the view model's long-click listener.
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        ItemViewModel viewModel = this.viewModel;
        boolean callbackViewModelhandleLongClick = false;
        boolean viewModelJavaLangObjectNull = false;
        boolean viewModelOnLongClickListenerJavaLangObjectNull = false;




        viewModelJavaLangObjectNull = (viewModel) != (null);
        // With no view model or no long-click listener the result stays false, reporting the long
        // click as unhandled; otherwise the listener's own answer is returned.
        if (viewModelJavaLangObjectNull) {


            viewModelOnLongClickListenerJavaLangObjectNull = (viewModel.onItemLongClickListener) != (null);
            if (viewModelOnLongClickListenerJavaLangObjectNull) {



                callbackViewModelhandleLongClick = viewModel.onItemLongClickListener.onItemLongClick();
            }
        }
        return callbackViewModelhandleLongClick;
    }
}
