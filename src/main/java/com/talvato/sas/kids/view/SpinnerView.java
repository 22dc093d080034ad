/*
 * Shows one value from an item array, with left and right buttons that step through it and wrap at
 * both ends. Every selection, including the one setItems makes, goes through switchTo. switchTo
 * records the index, updates the value text through the text provider when one is set, and
 * notifies the selection listener when one is set. Setting the provider to null lets text set
 * through setText survive a selection.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvato.sas.kids.R;
import com.talvato.sas.kids.util.UIUtil;

public class SpinnerView extends LinearLayout {

    private Object[] mItems;
    private ISelectionListener mListener;
    /**
     * Index of the item currently shown; scroll steps are relative to it.
     */
    private int mLastIndex;
    private TextView mValueText;
    private IValueTextProvider mTextProvider;

    public interface ISelectionListener {
        void onSelectionChanged(Object newSelection, int index);
    }
    
    public interface IValueTextProvider {
        String getValueText(Object newSelection, int index);
    }
    
    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SpinnerView(Context context) {
        super(context);

        init(context);
    }

    public void setItems(Object[] items) {
        setItems(items, 0);
    }

    /**
     * Selects the position at once, so the provider and listener in place at this moment are
     * called. The array needs at least one item, because switchTo reads it without the empty check
     * that scrollItem makes.
     */
    public void setItems(Object[] items, int position) {
        mItems = items;

        switchTo(position);
    }

    public void setListener(ISelectionListener listener) {
        mListener = listener;
    }
    
    public void setText(String text) {
        mValueText.setText(text);
    }
    
    public void setValueTextProvider(IValueTextProvider provider) {
        mTextProvider = provider;
    }

    private void init(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        View parent = li.inflate(R.layout.view_spinner, this);

        // By default, just treat every item as text
        mTextProvider = new IValueTextProvider() {
            @Override
            public String getValueText(Object newSelection, int index) {
                return newSelection.toString();
            }
        };

        mValueText = (TextView) findViewById(R.id.text_value);
        mValueText.setTypeface(UIUtil.getCustomFont(ctx));

        addSwitchItemListener(parent, R.id.button_left, -1);
        addSwitchItemListener(parent, R.id.button_right, 1);
    }

    private void addSwitchItemListener(View parent, int buttonId,
            final int diff) {
        parent.findViewById(buttonId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollItem(diff);
                    }
                });
    }

    private void scrollItem(int diff) {
        if (mItems == null || mItems.length == 0)
            return;

        switchTo(mLastIndex + diff);
    }

    /**
     * Any index past the end goes to 0 and any negative index goes to the last item. With four
     * items, 4 gives 0 and -1 gives 3, and setItems with position 7 also gives 0.
     */
    private void switchTo(int index) {
        if (index >= mItems.length) {
            index = 0;
        } else if (index < 0) {
            index = mItems.length - 1;
        }
        final Object item = mItems[index];

        mLastIndex = index;

        if (mTextProvider != null) {
            mValueText.setText(mTextProvider.getValueText(item, index));
        }

        if (mListener != null) {
            mListener.onSelectionChanged(item, index);
        }
    }
}
