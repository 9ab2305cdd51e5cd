// Stand-in for the Android support library: a bar with one item (icon over title) for each item of its app:menu; a tap
// calls the listener and, when it agrees, checks the item. The items follow every change made through getMenu().
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.android.internal.view.menu.MenuPresenter;
import com.android.internal.view.menu.MenuView;
import com.android.internal.view.menu.SubMenuBuilder;

public class BottomNavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final MenuBuilder mMenu;
    /** Told of every change to the menu's items; the menu keeps it only weakly. */
    private final MenuPresenter mPresenter = new ItemsPresenter();
    private OnNavigationItemSelectedListener mListener;

    /**
     * Only this two-argument constructor exists here; the support library class also has one
     * taking just a Context and one taking a style attribute.
     */
    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mMenu = new MenuBuilder(context);
        int menuAttr = context.getResources().getIdentifier("menu", "attr", context.getPackageName());
        if (menuAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{menuAttr});
            int menuRes = a.getResourceId(0, 0);
            a.recycle();
            if (menuRes != 0) {
                new MenuInflater(context).inflate(menuRes, mMenu);
            }
        }
        mMenu.setGroupCheckable(0, true, true);
        if (mMenu.size() > 0) {
            mMenu.getItem(0).setChecked(true);
        }
        mMenu.addMenuPresenter(mPresenter);
        updateItems();
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    private void updateItems() {
        // Any number of items is accepted here; the support library throws an
        // IllegalArgumentException once the menu gets a sixth item.
        if (getChildCount() != mMenu.size()) {
            removeAllViews();
            for (int i = 0; i < mMenu.size(); i++) {
                addView(new ItemView(getContext()), new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        for (int i = 0; i < mMenu.size(); i++) {
            ((ItemView) getChildAt(i)).bind(mMenu.getItem(i));
        }
    }

    /** One item: its icon and title take the checked state, so state_checked selectors show the selection. */
    private class ItemView extends LinearLayout implements View.OnClickListener {
        private final ImageView mIcon;
        private final TextView mTitle;
        private MenuItem mItem;
        private boolean mChecked;

        ItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setOnClickListener(this);
            int iconSize = (int) (24 * context.getResources().getDisplayMetrics().density);
            mIcon = new ImageView(context);
            mIcon.setDuplicateParentStateEnabled(true);
            addView(mIcon, new LayoutParams(iconSize, iconSize));
            mTitle = new TextView(context);
            mTitle.setDuplicateParentStateEnabled(true);
            mTitle.setTextSize(12);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setSingleLine(true);
            // Title colours are fixed here and icons are left untinted; the support library reads
            // app:itemTextColor and app:itemIconTint and tints icons by default.
            mTitle.setTextColor(new ColorStateList(new int[][]{CHECKED_STATE_SET, {}}, new int[]{0xFF212121, 0xFF9E9E9E}));
            addView(mTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(MenuItem item) {
            mItem = item;
            setId(item.getItemId());
            if (mIcon.getDrawable() != item.getIcon()) {
                mIcon.setImageDrawable(item.getIcon());
            }
            mTitle.setText(item.getTitle());
            setContentDescription(item.getTitle());
            setEnabled(item.isEnabled());
            setVisibility(item.isVisible() ? VISIBLE : GONE);
            if (mChecked != item.isChecked()) {
                mChecked = item.isChecked();
                refreshDrawableState();
            }
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] state = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(state, CHECKED_STATE_SET);
            }
            return state;
        }

        @Override
        public void onClick(View v) {
            if (mListener == null || mListener.onNavigationItemSelected(mItem)) {
                mItem.setChecked(true);
            }
        }
    }

    private class ItemsPresenter implements MenuPresenter {
        @Override
        public void initForMenu(Context context, MenuBuilder menu) {
        }

        @Override
        public MenuView getMenuView(ViewGroup root) {
            return null;
        }

        @Override
        public void updateMenuView(boolean cleared) {
            updateItems();
        }

        @Override
        public void setCallback(Callback cb) {
        }

        @Override
        public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
            return false;
        }

        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        }

        @Override
        public boolean flagActionItems() {
            return false;
        }

        @Override
        public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
            return false;
        }

        @Override
        public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
            return false;
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public Parcelable onSaveInstanceState() {
            return null;
        }

        @Override
        public void onRestoreInstanceState(Parcelable state) {
        }
    }
}
