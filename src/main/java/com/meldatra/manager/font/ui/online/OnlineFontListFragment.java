/*
 * Shows a browsable list of online fonts held by a FontLoader, and lets the user pick a category,
 * sort, filter and preview entries. onCreate builds the loader, registers ConnectionHandler with
 * it and chooses a starting category from the device locale; the handler then refreshes the
 * RecyclerView adapter or shows an inflated connection-error view. The list is refreshed only once
 * views exist and the fragment is visible, using the inherited created and visible flags. Display
 * options and sort order live in AppPrefs under "online_font_extra_info" (a bit set) and
 * "online_font_sort_by" (1 name, 2 size, 3 score); the action bar, both dialogs and onStart share
 * them. When ads are enabled, native ads are requested each time the view is built and handed to
 * the same adapter.
 */
package com.meldatra.manager.font.ui.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.font.ins.ads.R;
import com.meldatra.manager.font.collector.FontLoader;
import com.meldatra.manager.font.ad.FontManager;
import com.meldatra.manager.font.model.FontCategory;
import com.meldatra.manager.font.model.OnlineFontEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.service.DownloadEntry;
import com.meldatra.manager.font.task.CategoryLoader;
import com.meldatra.manager.font.ui.activity.LocalFontPreviewActivity;
import com.meldatra.manager.font.ui.activity.OnlineFontPreviewActivity;
import com.meldatra.manager.font.ui.dialog.AboutDialog;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineFontListFragment extends BaseFontFragment implements TextWatcher {
    private static final String TAG = OnlineFontListFragment.class.getSimpleName();
    private Context context;
    private Activity activity;
    private ActionBar actionBar;
    private EditText filterEditText;
    private RecyclerView recyclerView;
    FontListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private FontLoader fontLoader;
    private ViewStub connectErrorStub;
    private View networkErrorView;
    /**
     * A plain Handler binds to the Looper of the thread that constructs the fragment, so loader
     * messages are handled on that thread.
     */
    final ConnectionHandler loaderHandler = new ConnectionHandler();
    /**
     * Last sort order applied to the loader. applySortOrder compares the stored preference against
     * it and re-sorts only when the two differ.
     */
    private int sortOrder = 1;
    private FontManager adManager = FontManager.getInstance();
    /**
     * Ad views from the latest onADLoaded, kept alongside the copy handed to the adapter.
     */
    List<NativeExpressADView> adViews;

    /**
     * Only onADLoaded acts; every other callback is empty, so no-ad, render failures and clicks
     * leave the list as it is.
     */
    final NativeExpressAD.NativeExpressADListener nativeAdListener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            adViews = adList;
            // The adapter takes plain Views, so the ad list is copied into a List<View> before
            // notifyDataSetChanged redraws the rows with ads in place.
            ArrayList<View> views = new ArrayList<View>();
            views.addAll(adList);
            adapter.setAdViews(views);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onADClicked(NativeExpressADView adView) {
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView adView) {
        }

        @Override
        public void onADClosed(NativeExpressADView adView) {
        }

        @Override
        public void onADExposure(NativeExpressADView adView) {
        }

        @Override
        public void onADLeftApplication(NativeExpressADView adView) {
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView adView) {
        }

        @Override
        public void onNoAD(AdError error) {
        }

        @Override
        public void onRenderFail(NativeExpressADView adView) {
        }

        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Seeding sortOrder with the stored value means the first onStart finds the two equal and
        // does not re-sort.
        this.sortOrder = AppPrefs.getInt(this.context, "online_font_sort_by", 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fontLoader = new FontLoader(this.context);
        // After this, ConnectionHandler receives the loader's messages; it ignores any message
        // whose what is not 1.
        this.fontLoader.register(this.loaderHandler, 1);
        // Pick the initial category from the device locale.
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            // China and Taiwan are matched by country, since both use the zh language; Korea,
            // Japan and France are matched by language, so any country with that language counts.
            // For example, zh-CN selects 6, zh-TW selects 3, ko-KR and ko-US both select 4, and
            // en-US falls through to 1. If an exception is thrown, it is swallowed and select is
            // skipped.
            if (Locale.CHINA.getCountry().equals(country)) {
                this.fontLoader.select(6);
            } else if (Locale.TAIWAN.getCountry().equals(country)) {
                this.fontLoader.select(3);
            } else if (Locale.KOREA.getLanguage().equals(language)) {
                this.fontLoader.select(4);
            } else if (Locale.JAPAN.getLanguage().equals(language)) {
                this.fontLoader.select(5);
            } else if (Locale.FRANCE.getLanguage().equals(language)) {
                this.fontLoader.select(6);
            } else
                this.fontLoader.select(1);
        } catch (Exception e) {

        }
        // Built here rather than in onCreateView, so the same adapter, with its fonts and ads, is
        // reattached whenever the view is recreated.
        this.adapter = new FontListAdapter(this.context);
    }

    @Override
    public void onDestroy() {
        // The handler is unregistered before the loader is released, so no further messages reach
        // this fragment after it is destroyed.
        this.adManager.release();
        if (this.fontLoader != null) {
            this.fontLoader.unregister(this.loaderHandler);
            this.fontLoader.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.fragment_online_font_list, container, false);
        this.initViews(resultView);
        // Each new view resets the ad slot to position 0 and binds the ad manager to this fragment
        // and its new root view.
        this.adManager.setPosition(0);
        this.adManager.attach(this, resultView);
        // While ads are on, a few native ads are asked for; they come back through
        // nativeAdListener into the adapter.
        if (FontManager.isAdsEnabled(this.context)) {
            NativeExpressAD nativeAD = new NativeExpressAD(this.activity, "YOUR_APP_ID", "YOUR_NATIVE_POS_ID", this.nativeAdListener);
            // Requests three ads; they arrive through nativeAdListener.onADLoaded.
            nativeAD.loadAD(3);
        }
        // Set only after initViews, so markVisible never refreshes into unbuilt views.
        this.created = true;
        // If the fragment became visible before its view existed, markVisible skipped the refresh,
        // so the refresh happens here instead.
        if (this.visible) {
            this.markVisible();
        }
        return resultView;
    }

    @Override
    public void onDestroyView() {
        // Clearing created stops markVisible from refreshing into views that are being torn down.
        this.created = false;
        // The error view belongs to the old layout; the next one inflates its own stub.
        this.networkErrorView = null;
        super.onDestroyView();
    }

    @Override
    public void markVisible() {
        super.markVisible();
        if (this.created) {
            this.refreshFontList();
        }
    }

    @Override
    public void markHidden() {
        super.markHidden();
    }

    private void initViews(View view) {
        this.actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // The more button opens the about dialog. It does nothing if the fragment is detached and
        // getActivity returns null.
        this.actionBar.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AboutDialog.display(activity);
                }
            }
        });
        // The title button opens the category picker. The dialog is not shown while the activity
        // is finishing.
        this.actionBar.setTextButton(R.string.font_category_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                CategoryDialog dialog = new CategoryDialog(activity);
                if (!activity.isFinishing())
                    dialog.show();
            }
        });
        this.actionBar.addActionButton(R.drawable.ic_action_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles bit 0x20 of the stored flags. With the default 2 (0b10), the first tap
                // stores 34 (0x22) and shows the box; a second tap stores 2 again and hides it.
                int flags = AppPrefs.getInt(context, "online_font_extra_info", 2);
                if ((flags & 0x20) == 0)
                    AppPrefs.putInt(context, "online_font_extra_info", flags | 0x20);
                else
                    AppPrefs.putInt(context, "online_font_extra_info", flags & ~0x20);
                updateFilterVisibility();
            }
        });
        this.actionBar.addActionButton(R.drawable.ic_action_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                MoreMenuDialog moreMenuDialog = new MoreMenuDialog(activity);
                if (!activity.isFinishing())
                    moreMenuDialog.show();
            }
        });
        // Edits in the action bar's own text field also reach afterTextChanged and filter the
        // loader.
        this.actionBar.setEditChangeListener(this);

        this.filterEditText = (EditText) view.findViewById(R.id.filter_edit_text);
        // Applies the stored search-box bit at once, so the box starts in its saved state.
        this.updateFilterVisibility();

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.layoutManager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Passes the visible row range to the adapter on every scroll. When no row is
                // visible, the layout manager reports -1 and that value is passed through
                // unchanged.
                adapter.setLoaderParams(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
            }
        });
        this.adapter.setListener(new FontListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Assumes every clicked row carries an OnlineFontEntry in payload.
                OnlineFontEntry onlineEntry = (OnlineFontEntry) adapter.getItem(position).payload;
                // The conversion yields the entry's download state, which picks the preview
                // screen.
                DownloadEntry entry = onlineEntry.toDownloadEntry(context);
                // A finished download is previewed as a local font.
                if (entry.state == 4) {
                    Intent intent = new Intent(activity, LocalFontPreviewActivity.class);
                    // The local preview receives the downloaded entry's fontData directly as its
                    // extra.
                    intent.putExtra("extra_font_data", entry.fontData);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    Parcel p = Parcel.obtain();
                    // Otherwise the online entry is flattened into a Parcel and sent as raw bytes.
                    // OnlineFontPreviewActivity has to read them back in the same layout that
                    // writeToParcel wrote.
                    onlineEntry.writeToParcel(p);
                    // The position is rewound before marshall, and the parcel is recycled
                    // afterwards.
                    p.setDataPosition(0);
                    Intent intent = new Intent(activity, OnlineFontPreviewActivity.class);
                    intent.putExtra("extra_font_data", p.marshall());
                    p.recycle();
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

            }
        });
        // The stub is inflated only on the first connection error; see
        // ConnectionHandler.showConnectError.
        this.connectErrorStub = (ViewStub) view.findViewById(R.id.connect_error);
    }

    // Bit 0x20 of "online_font_extra_info" shows the search box.
    private void updateFilterVisibility() {
        // The default value 2 has bit 0x20 clear, so the search box stays hidden until one of the
        // toggles sets the bit.
        int flags = AppPrefs.getInt(context, "online_font_extra_info", 2);
        if ((flags & 0x20) != 0) {
            this.filterEditText.setVisibility(View.VISIBLE);
            // While visible, the box takes focus and sends every edit to afterTextChanged.
            this.filterEditText.requestFocus();
            this.filterEditText.addTextChangedListener(this);
        } else
            this.filterEditText.setVisibility(View.GONE);
    }

    /**
     * Pulls the loader's current list and redraws every row. It runs on loader messages, when the
     * fragment becomes visible, and after MoreMenuDialog changes a display bit.
     */
    public void refreshFontList() {
        ArrayList<OnlineFontEntry> fonts = this.fontLoader.getFonts();
        this.adapter.setFonts(fonts);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a sort order stored while the fragment was stopped is applied to
        // the loader.
        this.applySortOrder();
    }

    private void applySortOrder() {
        // Example: with stored 3 and sortOrder 3, nothing happens. With stored 1 and sortOrder 3,
        // sortOrder becomes 1 and sortByName runs. A stored value outside 1–3 updates sortOrder
        // but sorts nothing.
        int order = AppPrefs.getInt(this.context, "online_font_sort_by", 3);
        if (order == this.sortOrder)
            return;
        this.sortOrder = order;
        switch (order) {
            case 1:
                this.fontLoader.sortByName();
                break;
            case 2:
                this.fontLoader.sortBySize();
                break;
            case 3:
                this.fontLoader.sortByScore();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit re-filters the loader with the whole current text of the field.
        this.fontLoader.filter(s.toString());
    }

    /**
     * Dialog holding a two-level category list fed by CategoryLoader. Choosing a leaf points the
     * fragment's loader at that category, reloads it, sets the action bar title and closes the
     * dialog.
     */
    private class CategoryDialog extends Dialog implements DialogInterface.OnKeyListener,
            View.OnClickListener, ExpandableListView.OnChildClickListener,
            ExpandableListView.OnGroupClickListener {
        private boolean loading = false;
        private boolean loaded = false;
        private CategoryAdapter adapter;
        private ArrayList<FontCategory> categories = new ArrayList<FontCategory>();
        private CategoryLoader categoryLoader;
        private ExpandableListView categoryList;
        /**
         * Loader callbacks are posted through this handler, so the adapter is only touched on the
         * thread that built the dialog.
         */
        final Handler handler = new Handler();

        public CategoryDialog(Context context) {
            super(context, R.style.BaseDialog);
            this.setContentView(R.layout.dialog_menu_online_font_category);
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(true);
            // Key events go through onKey, which closes the dialog when the back key is released.
            this.setOnKeyListener(this);
            this.findViewById(R.id.btn_right).setOnClickListener(this);
            this.adapter = new CategoryAdapter(OnlineFontListFragment.this.context);
            this.categoryList = (ExpandableListView) this.findViewById(R.id.category_list);
            this.categoryList.setAdapter(this.adapter);
            this.categoryList.setOnChildClickListener(this);
            this.categoryList.setOnGroupClickListener(this);

            this.loadCategories();
        }

        private void loadCategories() {
            // Prevents a second load while one is still running; onCategoriesLoaded clears the
            // field.
            if (this.categoryLoader != null)
                return;
            this.categoryLoader = new CategoryLoader(context, new CategoryLoader.CategoryCallback() {
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onCachedCategoriesLoaded(final ArrayList<FontCategory> categories) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCategories(categories);
                        }
                    });
                }

                @Override
                public void onCategoriesLoaded(int error, final ArrayList<FontCategory> categories) {
                    // The loader is cleared whatever the error, so loadCategories can start again.
                    // On a non-zero error the list already shown, if any, stays.
                    categoryLoader = null;
                    if (error == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showCategories(categories);
                            }
                        });
                    }
                }
            });
            this.categoryLoader.start();
        }

        private void showCategories(ArrayList<FontCategory> categories) {
            // The dialog's own list is refilled and handed to the adapter, so the adapter never
            // holds the callback's list.
            this.categories.clear();
            this.categories.addAll(categories);
            this.loaded = true;
            this.adapter.setGroups(this.categories);
            this.adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Key-down and other actions are consumed, so back acts only once, on release. Other
            // keys pass through on release.
            if (event.getAction() != KeyEvent.ACTION_UP)
                return true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dismiss();
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            if (v == null)
                return;
            if (v.getId() == R.id.btn_right)
                this.dismiss();
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            FontCategory category = (FontCategory) this.adapter.getGroup(groupPosition);
            // A group with no children acts as a leaf and is selected directly. Returning false
            // keeps the list's default handling, so groups with children still expand and
            // collapse.
            if (category != null && category.children.size() == 0) {
                fontLoader.select(category.categoryId);
                fontLoader.reload();
                actionBar.titleView.setText(category.name);
                CategoryDialog.this.dismiss();
            }
            return false;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Child rows always select their category; a null child is ignored.
            FontCategory category = (FontCategory) this.adapter.getChild(groupPosition, childPosition);
            if (category != null) {
                fontLoader.select(category.categoryId);
                fontLoader.reload();
                actionBar.titleView.setText(category.name);
                CategoryDialog.this.dismiss();
            }
            return false;
        }
    }

    /**
     * Turns loader messages into UI changes. arg1 2 or 3 refreshes the list; arg1 4 ends a load,
     * which either refreshes the list or shows the error view, depending on arg2. Other arg1
     * values are ignored.
     */
    class ConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                this.dispatchArg(msg);
        }

        private void dispatchArg(Message msg) {
            switch (msg.arg1) {
                case 2:
                case 3:
                    OnlineFontListFragment.this.refreshFontList();
                    break;
                case 4:
                    this.handleLoadResult(msg);
                    break;
            }
        }

        // arg2 == 10 signals a connection failure.
        private void handleLoadResult(Message msg) {
            if (msg.arg2 != 10)
                OnlineFontListFragment.this.refreshFontList();
            else
                this.showConnectError();
        }

        private void showConnectError() {
            // The stub is inflated once per layout, and later errors only make the same view
            // visible again. onDestroyView nulls the view, so the next layout inflates its own
            // stub.
            if (OnlineFontListFragment.this.networkErrorView == null) {
                OnlineFontListFragment.this.networkErrorView = OnlineFontListFragment.this.connectErrorStub.inflate();
                OnlineFontListFragment.this.networkErrorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the error view hides it and reloads the currently selected
                        // category.
                        if (OnlineFontListFragment.this.networkErrorView != null)
                            OnlineFontListFragment.this.networkErrorView.setVisibility(View.GONE);
                        OnlineFontListFragment.this.fontLoader.reload();
                    }
                });
                OnlineFontListFragment.this.networkErrorView.findViewById(R.id.network_setting).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the system wireless settings. If starting that activity
                            // throws, the exception is swallowed.
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        } catch (Exception e) {

                        }
                    }
                });
            }
            OnlineFontListFragment.this.networkErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Side menu for the display bits and the sort order. Each checkbox re-reads the stored flags
     * before flipping its own bit, so bits set elsewhere, such as by the search button, are kept.
     */
    class MoreMenuDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
        public MoreMenuDialog(Context context) {
            super(context, R.style.BaseDialog);
            this.setContentView(R.layout.dialog_menu_online_font_more);
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(true);
            this.setOnKeyListener(this);
            Window window = this.getWindow();
            // Anchors the menu to the right edge, centred vertically, with its own window
            // animation.
            window.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            window.setWindowAnimations(R.style.menu_dailog_anim);
            // Bit 2 backs the size box, 8 the score box, 0x10 the uploader box and 0x20 the search
            // box; each box starts from its bit.
            int extraInfo = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_extra_info", 2);
            ((CheckBox) this.findViewById(R.id.extra_info_font_size)).setChecked((extraInfo & 2) != 0);
            ((CheckBox) this.findViewById(R.id.extra_info_font_size)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example: with stored 2, unchecking gives 2 & ~2 = 0 and checking again gives
                    // 0 | 2 = 2. The list is then redrawn so the adapter draws with the new flags.
                    int extraInfo = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_extra_info", 2);
                    if (isChecked)
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo | 2);
                    else
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo & ~2);
                    refreshFontList();
                }
            });
            ((CheckBox) this.findViewById(R.id.extra_info_font_score)).setChecked((extraInfo & 8) != 0);
            ((CheckBox) this.findViewById(R.id.extra_info_font_score)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same pattern for bit 8: with stored 2, checking gives 10 (0xA) and
                    // unchecking brings it back to 2.
                    int extraInfo = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_extra_info", 2);
                    if (isChecked)
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo | 8);
                    else
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo & ~8);
                    refreshFontList();
                }
            });
            ((CheckBox) this.findViewById(R.id.extra_info_font_uploader)).setChecked((extraInfo & 0x10) != 0);
            ((CheckBox) this.findViewById(R.id.extra_info_font_uploader)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same pattern for bit 0x10: with stored 10, checking gives 26 (0x1A).
                    int extraInfo = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_extra_info", 2);
                    if (isChecked)
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo | 0x10);
                    else
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo & ~0x10);
                    refreshFontList();
                }
            });
            ((CheckBox) this.findViewById(R.id.extra_info_serach_box)).setChecked((extraInfo & 0x20) != 0);
            ((CheckBox) this.findViewById(R.id.extra_info_serach_box)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This box shows or hides the search field rather than redrawing the list, and
                    // keeps the same bit as the action bar search button.
                    int extraInfo = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_extra_info", 2);
                    if (isChecked)
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo | 0x20);
                    else
                        AppPrefs.putInt(OnlineFontListFragment.this.context, "online_font_extra_info", extraInfo & ~0x20);
                    updateFilterVisibility();
                }
            });

            RadioButton nameRadioBtn = (RadioButton) this.findViewById(R.id.menu_sort_by_name);
            nameRadioBtn.setOnClickListener(this);
            RadioButton sizeRadioBtn = (RadioButton) this.findViewById(R.id.menu_sort_by_size);
            sizeRadioBtn.setOnClickListener(this);
            RadioButton scoreRadioBtn = (RadioButton) this.findViewById(R.id.menu_sort_by_score);
            scoreRadioBtn.setOnClickListener(this);
            // Any stored value outside 1–3 checks the name button.
            int order = AppPrefs.getInt(OnlineFontListFragment.this.context, "online_font_sort_by", 3);
            switch (order) {
                case 1:
                    nameRadioBtn.setChecked(true);
                    break;
                case 2:
                    sizeRadioBtn.setChecked(true);
                    break;
                case 3:
                    scoreRadioBtn.setChecked(true);
                    break;
                default:
                    nameRadioBtn.setChecked(true);
                    break;
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back closes the menu on release; key-down and other actions are consumed.
            if (event.getAction() != KeyEvent.ACTION_UP)
                return true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dismiss();
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // The chosen order is applied to the loader at once and stored, where onAttach and
            // applySortOrder read it later. The dialog stays open after a choice.
            if (v == null)
                return;
            switch (v.getId()) {
                case R.id.menu_sort_by_name:
                    OnlineFontListFragment.this.fontLoader.sortByName();
                    AppPrefs.putInt(context, "online_font_sort_by", 1);
                    break;
                case R.id.menu_sort_by_size:
                    OnlineFontListFragment.this.fontLoader.sortBySize();
                    AppPrefs.putInt(context, "online_font_sort_by", 2);
                    break;
                case R.id.menu_sort_by_score:
                    OnlineFontListFragment.this.fontLoader.sortByScore();
                    AppPrefs.putInt(context, "online_font_sort_by", 3);
                    break;
            }
        }
    }
}
