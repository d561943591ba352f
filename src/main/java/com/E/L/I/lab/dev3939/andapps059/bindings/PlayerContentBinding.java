package com.E.L.I.lab.dev3939.andapps059.bindings;

import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.E.L.I.lab.dev3939.andapps059.R;

public final class PlayerContentBinding extends ViewDataBinding {
    public final android.databinding.m appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final android.databinding.m musicControlsStub;

    private static final ViewDataBinding.b sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    private long mDirtyFlags;

    public PlayerContentBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 0);
        mDirtyFlags = -1L;
        final Object[] bindings = a(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new android.databinding.m((ViewStub) bindings[3]);
        this.appBarStub.e = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new android.databinding.m((ViewStub) bindings[4]);
        this.musicControlsStub.e = this;
        b_(root);
        d();
    }

    // Marks all bindings dirty and schedules a rebind.
    @Override
    public final void d() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        f();
    }

    // Reports whether any binding is still dirty.
    @Override
    public final boolean e() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Every variable id is reported as handled.
    @Override
    public final boolean a(int variableId, Object variable) {
            return true;
    }

    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        return false;
    }

    // Clears the dirty flags and rebinds the inflated stubs.
    @Override
    protected final void c() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        if (this.appBarStub.b != null) {
            a(this.appBarStub.b);
        }
        if (this.musicControlsStub.b != null) {
            a(this.musicControlsStub.b);
        }
    }
}
