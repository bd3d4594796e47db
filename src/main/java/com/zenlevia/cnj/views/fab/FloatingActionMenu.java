/*
 * Vertical, bottom-end aligned column of item views with a menu button that is built in code and
 * appended after inflation as the last child. The opened flag, item visibility and the button's
 * rotation are changed together by toggle and close. hideMenuButton closes the menu before it
 * hides the whole column, so the menu is closed when it shows again. A touch that reaches the
 * layout itself can close an open menu when closedOnTouchOutside is set.
 */
package com.zenlevia.cnj.views.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Column of FloatingActionButtons (its children in the layout) under a menu button that it adds
 * at the bottom: the items show while the menu is open.
 */
public class FloatingActionMenu extends LinearLayout {

    private final FloatingActionButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setContentDescription("Menu");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button is added only after the inflated children are in place, so it ends up last,
        // which is the bottom of the column. The items then start hidden, which matches opened
        // being false.
        addView(menuButton);
        showItems(false);
    }

    /**
     * Every child except the menu button is switched, so the button stays visible. GONE removes
     * hidden items from the layout, so the column shrinks to just the button.
     */
    private void showItems(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                child.setVisibility(show ? VISIBLE : GONE);
            }
        }
    }

    public void setOnMenuButtonClickListener(View.OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle(boolean animate) {
        if (opened) {
            close(animate);
        } else {
            opened = true;
            showItems(true);
            // A 45 degree turn of the add icon marks the open state; close sets it back to 0.
            menuButton.setRotation(45);
        }
    }

    public void close(boolean animate) {
        opened = false;
        showItems(false);
        menuButton.setRotation(0);
    }

    public void hideMenuButton(boolean animate) {
        close(animate);
        // INVISIBLE keeps the column's space in the parent's layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    public void showMenuButton(boolean animate) {
        setVisibility(VISIBLE);
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that a child does not handle reach this layout. While the menu is open and the
        // option is set, such a touch closes the menu and is consumed.
        if (closedOnTouchOutside && opened) {
            close(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
