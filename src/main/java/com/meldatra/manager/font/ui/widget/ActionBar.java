package com.meldatra.manager.font.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.ui.dialog.AboutDialog;

/**
 * The app's title bar: the home button, the title, action buttons and the more button in one row,
 * and under it the filter box filter_edit_text, hidden until a fragment shows it.
 */
public class ActionBar extends LinearLayout {
    public View homeButton;
    public TextView titleView;
    public View moreButton;
    private LinearLayout actionContainer;
    private EditText filterEditText;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        // The layout is inflated into this view, so findViewById below searches it directly.
        LayoutInflater.from(context).inflate(R.layout.widget_action_bar, this, true);
        this.homeButton = this.findViewById(R.id.home_button);
        this.titleView = (TextView) this.findViewById(R.id.title_view);
        this.moreButton = this.findViewById(R.id.more_button);
        this.actionContainer = (LinearLayout) this.findViewById(R.id.action_button_container);
        this.filterEditText = (EditText) this.findViewById(R.id.filter_edit_text);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // AboutDialog.display needs an Activity, so any other context does nothing.
                if (getContext() instanceof Activity) {
                    AboutDialog.display((Activity) getContext());
                }
            }
        });
    }

    /**
     * The image shows above its word, "Search" for the search image and "Menu" for any other, in
     * small text so that the title keeps room.
     */
    public void addActionButton(int drawableRes, View.OnClickListener listener) {
        Button button = new Button(this.getContext());
        button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        button.setText(drawableRes == R.drawable.ic_action_search ? R.string.action_bar_search : R.string.action_bar_menu);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setTextColor(this.getResources().getColor(R.color.white));
        // addButton resets the padding, so the top padding below must be set after this call.
        this.addButton(button, listener);
        // A top image is drawn right below the top padding, so the button gets one as wide as its sides.
        button.setPadding(button.getPaddingLeft(), button.getPaddingLeft(), button.getPaddingRight(), 0);
    }

    /**
     * Text only, with no image, and padded like the image buttons.
     */
    public void setTextButton(int textRes, View.OnClickListener listener) {
        Button button = new Button(this.getContext());
        button.setText(textRes);
        button.setTextColor(this.getResources().getColor(R.color.white));
        this.addButton(button, listener);
    }

    private void addButton(View button, View.OnClickListener listener) {
        // 6 dp in pixels. For example, a density of 2.0 gives 12 px.
        int padding = (int) (6 * this.getResources().getDisplayMetrics().density);
        button.setBackgroundResource(R.drawable.action_bar_btn_bg);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(listener);
        // Buttons fill the bar's height and line up in the order they are added.
        this.actionContainer.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setEditChangeListener(TextWatcher watcher) {
        // Adds another watcher; repeated calls stack and do not replace the earlier ones.
        this.filterEditText.addTextChangedListener(watcher);
    }
}
