package com.E.L.I.lab.dev3939.andapps059;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets up the content and the action bar, Up to the parent screen,
 * the toolbar colours, and the analytics and ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	// Whether the screen is a detail screen: Up then goes back to the screen it came from.
	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	// Whether the status bar takes the toolbar colour.
	protected abstract boolean getHandleCustomWindowColor();

	// Sets the screen's layout; called by onCreate.
	protected abstract void setContentView();

	// The toolbar's background colour (-1 for none) and the colour of what is drawn on it.
	protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

	// The class names of the screens Up may lead to.
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the screen's onCreate, so that the views the screen colours are in place
		int toolbarColor = -1;
		int controlColor = -1;
		int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Resources.Theme theme = ThemeUtils.getThemeById(this, themeId);
			TypedValue value = new TypedValue();
			if (theme.resolveAttribute(R.attr.colorPrimary, value, true)) {
				toolbarColor = value.data;
			}
			controlColor = ThemeUtils.getForegroundColor(theme);
		}
		if (toolbarColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor, controlColor);
	}

	// Called once the screen is up; the screens override it to load their ads, calling this first.
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(@StringRes int titleId) {
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	// Finishes the screens' menus; the base adds no items of its own. showMenu tells whether
	// the menu is shown.
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent to go Up to: another activity of this app, named
	 * in the screen's getParentClassNamesArray().
	 */
	static class ParentChecker {

		// The style names the look of the screen; the parent is reachable in every style.
		boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}

		static String findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				if (!name.equals(activity.getClass().getName()) && isDeclared(activity, name)) {
					return name;
				}
			}
			return null;
		}

		private static boolean isDeclared(Activity activity, String className) {
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
