package com.ixrerix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A spinner-looking field for choosing several items: a tap opens a multi-choice dialog of the
 * adapter's items, and after OK the field shows the chosen ones joined by ", " and the listener
 * gets the selection array (the live one, which getSelected also returns).
 */
public class MultiSpinner extends TextView {

    private SpinnerAdapter mAdapter;
    private boolean[] mSelected;
    private MultiSpinnerListener mListener;

    public MultiSpinner(Context context) {
        super(context);
        setClickable(true);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        // Passes spinnerStyle as the default style attribute, so the text field takes the spinner
        // look from the theme.
        super(context, attrs, R.attr.spinnerStyle);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Runs the normal click handling (listeners, sound) before opening the dialog; returning
        // true reports the click as handled.
        super.performClick();

        // Needs setAdapter to have run first: the labels come from mAdapter and the dialog state
        // from mSelected. Each label is the item's toString, the same text refreshText shows.
        CharSequence[] items = new CharSequence[mAdapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = mAdapter.getItem(i).toString();
        }
        // The dialog works on a copy, so cancelling leaves the selection as it was.
        final boolean[] checked = mSelected.clone();

        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies into the existing array rather than replacing it, so arrays
                        // already handed out by getSelected see the new choice.
                        System.arraycopy(checked, 0, mSelected, 0, mSelected.length);
                        mListener.onItemsSelected(mSelected);
                        refreshText();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        return true;
    }

    public void setAdapter(SpinnerAdapter adapter, boolean allSelected, MultiSpinnerListener listener) {
        mAdapter = adapter;
        mListener = listener;
        // A new array replaces the old one, so every item starts as allSelected and arrays
        // returned earlier by getSelected no longer follow the field.
        mSelected = new boolean[adapter.getCount()];
        for (int i = 0; i < mSelected.length; i++) {
            mSelected[i] = allSelected;
        }
        refreshText();
    }

    public boolean[] getSelected() {
        return mSelected;
    }

    /**
     * Copies the given flags into the selection; an array of another length is ignored.
     */
    public void setSelected(boolean[] selected) {
        if (selected.length != mSelected.length) {
            return;
        }
        // Copied into place, so the array from getSelected stays the live one.
        System.arraycopy(selected, 0, mSelected, 0, selected.length);
        refreshText();
    }

    private void refreshText() {
        StringBuilder sb = new StringBuilder();
        // Joins the labels of checked items in adapter order: with items A, B, C and A and C
        // checked the text is "A, C"; with none checked it is empty.
        for (int i = 0; i < mSelected.length; i++) {
            if (mSelected[i]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(mAdapter.getItem(i).toString());
            }
        }
        setText(sb.toString());
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
