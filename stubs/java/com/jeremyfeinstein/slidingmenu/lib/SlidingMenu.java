// Stand-in for the SlidingMenu library: left and right menus laid over the activity's content, shown without sliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int behindOffset;
    private int behindWidth;
    private View menu;
    private View secondaryMenu;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFadeDegree(float degree) {
        // menus open at once, so there is no fade while sliding
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
    }

    /**
     * The slideStyle argument is ignored. The stub lays itself over the content view, unlike the
     * library, which moves the content aside with SLIDING_CONTENT.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        menu = addMenu(layoutId, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu = addMenu(layoutId, Gravity.RIGHT);
    }

    private View addMenu(int layoutId, int gravity) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // Behind width and offset are read only when a menu is added, so later setBehindWidth or
        // setBehindOffset calls leave it as it is. The library applies them at any time.
        LayoutParams params = new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, gravity);
        if (behindWidth <= 0) {
            params.setMargins(gravity == Gravity.RIGHT ? behindOffset : 0, 0,
                    gravity == Gravity.LEFT ? behindOffset : 0, 0);
        }
        view.setClickable(true);
        view.setVisibility(GONE);
        addView(view, params);
        return view;
    }

    private void show(View shown) {
        if (menu != null) {
            menu.setVisibility(menu == shown ? VISIBLE : GONE);
        }
        if (secondaryMenu != null) {
            secondaryMenu.setVisibility(secondaryMenu == shown ? VISIBLE : GONE);
        }
    }

    public void showMenu() {
        show(menu);
    }

    public void showSecondaryMenu() {
        if (mode == LEFT_RIGHT) {
            show(secondaryMenu);
        }
    }

    public void showContent() {
        show(null);
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu != null && secondaryMenu.getVisibility() == VISIBLE;
    }
}
