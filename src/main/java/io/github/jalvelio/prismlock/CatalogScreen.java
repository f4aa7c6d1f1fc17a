/*
 * Builds an edge-to-edge, three-page browser inside the given activity: two list pages for picking
 * fingerprint icons and touch animations, and a settings page whose view comes from the caller.
 * The constructor sets up the window, backdrop, header, scroll container and tab bar, but it shows
 * no page until setSettings calls render. render is the one place that switches pages: it restyles
 * the tabs, toggles visibility, creates list pages on first visit and moves the settings view into
 * the scroll container. Picking a list row writes the choice to the "cfg" shared preferences and
 * then runs the change callback. The package-visible helpers (column, text, group and the setting
 * rows) let the caller build settings content in the same style.
 */
package io.github.jalvelio.prismlock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Full-screen collection browser with a tab bar for its pages. */
final class CatalogScreen {
    /**
     * Colors chosen once in the constructor for the current light or dark mode; they are
     * package-visible so the caller's settings rows can use them too.
     */
    final int foreground;
    final int muted;
    final int accent;
    private final Activity activity;
    private final boolean dark;
    private final Runnable selectionChanged;
    private final Typeface regular;
    private final Typeface medium;
    private final Typeface bold;
    /**
     * Panel color whose alpha byte is below 0xff, so cards and list rows stay slightly translucent
     * over the wallpaper backdrop.
     */
    private final int panel;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final TextView title;
    private final ImageView importAction;
    /**
     * One entry per tab, indexed 0 to 2. render reads each tab's icon at child 0 and its label at
     * child 1, so the build order in the constructor must stay the same.
     */
    private final LinearLayout[] tabs = new LinearLayout[3];
    /**
     * List pages for tabs 0 and 1. Each is null until its tab is first shown, then stays in pages
     * and is only hidden or shown.
     */
    private final ListView[] collections = new ListView[2];
    private final FrameLayout pages;
    /**
     * Only the settings entry (index 2) is written and read. The list pages keep their own scroll
     * because their views are never removed.
     */
    private final int[] scrollPositions = new int[3];
    private int selectedTab;
    /**
     * Set through setSettings. render reads it whenever tab 2 is selected.
     */
    private LinearLayout settings;

    CatalogScreen(final Activity activity, Runnable importRequested,
                  Runnable changed, int initialTab) {
        this.activity = activity;
        selectionChanged = changed;
        // Clamp the initial tab to the three available pages.
        selectedTab = Math.max(0, Math.min(2, initialTab));
        // Every color below depends on this flag, so the screen must be rebuilt (for example by
        // recreate) to follow a mode change.
        dark = Appearance.isDark(activity);
        Typeface family = Typeface.createFromAsset(
            activity.getAssets(), "fonts/OneUISans-VF.ttf");
        // The three weights come from one variable font. On older releases, weight() turns both
        // 600 and 700 into plain bold.
        regular = weight(family, 400);
        medium = weight(family, 600);
        bold = weight(family, 700);
        foreground = dark ? 0xfff7f8fc : 0xff191d25;
        muted = dark ? 0xffabb3c3 : 0xff566071;
        accent = dark ? 0xffa8c8ff : 0xff185fc1;
        panel = dark ? 0xe620252f : 0xedffffff;

        // Transparent bars plus the layout flags below let the wallpaper draw behind the status
        // and navigation bars. The insets listener then pads the content back out of their way.
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(false);
            activity.getWindow().setStatusBarContrastEnforced(false);
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // In light mode the light-bar flags make the system icons dark so they stay visible on a
        // pale backdrop.
        if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes =
                activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }

        FrameLayout root = new FrameLayout(activity);
        ImageView backdrop = new ImageView(activity);
        WallpaperLoader.load(activity, backdrop, dark);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        final LinearLayout shell = column();
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Pads only the shell, so the backdrop still fills the whole window while the header,
        // pages and tab bar avoid the bars and the display cutout. The insets are returned as they
        // are, not consumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                shell.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                @SuppressWarnings("deprecation")
                int left = insets.getSystemWindowInsetLeft();
                @SuppressWarnings("deprecation")
                int top = insets.getSystemWindowInsetTop();
                @SuppressWarnings("deprecation")
                int right = insets.getSystemWindowInsetRight();
                @SuppressWarnings("deprecation")
                int bottom = insets.getSystemWindowInsetBottom();
                shell.setPadding(left, top, right, bottom);
            }
            return insets;
        });
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), 0, dp(16), 0);
        // Kept in a field so render can hide it on every tab except the first.
        importAction = action("add", "Import fingerprint",
            importRequested);
        header.addView(importAction, new LinearLayout.LayoutParams(
            dp(48), dp(48)));
        View spacer = new View(activity);
        // A zero-width view with weight 1 that takes up the leftover width, pushing the reload
        // action to the far end of the header.
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(action("refresh", "Reload collection",
            activity::recreate), new LinearLayout.LayoutParams(
            dp(48), dp(48)));
        shell.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = column();
        body.setPadding(0, 0, 0, dp(16));
        title = text("", 32, 700, foreground);
        heading(title);
        title.setPadding(dp(8), dp(8), dp(8), dp(16));
        body.addView(title);
        content = column();
        body.addView(content);
        scroll.addView(body);
        // Clips the scrolling content to a rounded 22dp outline. createCollection gives each list
        // the same provider so all pages share the corner shape.
        scroll.setClipToOutline(true);
        scroll.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                    dp(22));
            }
        });
        LinearLayout.LayoutParams bodyParams =
            new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        bodyParams.setMargins(dp(16), 0, dp(16), dp(12));
        pages = new FrameLayout(activity);
        pages.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        shell.addView(pages, bodyParams);

        LinearLayout nav = new LinearLayout(activity);
        nav.setPadding(dp(12), dp(5), dp(12), dp(4));
        nav.setBackground(round(dark ? 0xe6101920 : 0xe6f3f8fc, 26));
        String[] names = {"Fingerprints", "Animations", "Settings"};
        String[] icons = {"fingerprint", "animation", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            LinearLayout tab = column();
            tab.setGravity(Gravity.CENTER);
            tab.setContentDescription(names[i]);
            tab.setBackground(ripple(Color.TRANSPARENT, 20));
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(symbol(icons[i], muted));
            tab.addView(icon, new LinearLayout.LayoutParams(
                dp(25), dp(25)));
            TextView label = text(names[i], 11, 600, muted);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(4), 0, 0);
            tab.addView(label);
            final int destination = i;
            // Tapping the current tab does nothing. Before leaving the settings tab, its scroll
            // offset is saved so render can restore it when the user comes back.
            tab.setOnClickListener(view -> {
                if (selectedTab == destination) return;
                if (selectedTab == 2) scrollPositions[selectedTab] =
                    scroll.getScrollY();
                selectedTab = destination;
                render();
            });
            tabs[i] = tab;
            nav.addView(tab, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        LinearLayout.LayoutParams navParams =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        navParams.setMargins(dp(12), 0, dp(12), dp(6));
        shell.addView(nav, navParams);
        // Ends the constructor by installing the view tree. requestApplyInsets asks for a first
        // insets pass so the shell padding is set before the first frame.
        activity.setContentView(root);
        root.requestApplyInsets();
    }

    /**
     * Must be called before any page is shown, because the constructor never calls render. It
     * calls render at once, so the initial tab is drawn here.
     */
    void setSettings(LinearLayout view) {
        settings = view;
        render();
    }

    int currentTab() {
        return selectedTab;
    }

    /**
     * Background color for previews drawn by other code, chosen for the current mode.
     */
    int previewSurface() {
        return dark ? 0xff19222d : 0xffeaf1f8;
    }

    /**
     * Rounded 28dp background for dialogs, matching the cards.
     */
    Drawable dialogBackground() {
        return round(dark ? 0xff20252f : 0xfff7fafd, 28);
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Picks the typeface by threshold: 700 and up is bold, 600 to 699 is medium, anything lower is
     * regular. For example, 650 gives medium and 500 gives regular.
     */
    TextView text(String value, int sp, int weight, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTypeface(weight >= 700 ? bold
            : weight >= 600 ? medium : regular);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Adds a muted heading plus a rounded card to parent and returns the card, so the caller adds
     * its rows into the card and not into parent.
     */
    LinearLayout group(LinearLayout parent, String title) {
        TextView label = text(title, 13, 600, muted);
        heading(label);
        label.setPadding(dp(12), dp(16), dp(12), dp(10));
        parent.addView(label);
        LinearLayout card = column();
        card.setPadding(dp(18), dp(6), dp(18), dp(6));
        card.setBackground(round(panel, 24));
        card.setClipToOutline(true);
        parent.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return card;
    }

    /**
     * Builds a tappable row with icon, title, an optional summary line and a chevron. A null
     * summary leaves just the title.
     */
    void settingAction(LinearLayout parent, String title, String summary,
                       Runnable click) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(62));
        row.setPadding(0, dp(14), 0, dp(14));
        row.setBackground(ripple(Color.TRANSPARENT, 12));
        addSettingIcon(row, title);
        LinearLayout text = column();
        text.addView(text(title, 16, 600, foreground));
        if (summary != null) {
            TextView value = text(summary, 13, 400, muted);
            value.setPadding(0, dp(5), dp(12), 0);
            text.addView(value);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView chevron = new ImageView(activity);
        chevron.setImageDrawable(symbol("chevron", muted));
        row.addView(chevron, new LinearLayout.LayoutParams(
            dp(20), dp(20)));
        row.setOnClickListener(view -> click.run());
        parent.addView(row);
    }

    /**
     * Returns the summary TextView so the caller can change the shown value later without
     * rebuilding the row.
     */
    TextView settingValue(LinearLayout parent, String title,
                          String value, Runnable click) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(62));
        row.setPadding(0, dp(14), 0, dp(14));
        row.setBackground(ripple(Color.TRANSPARENT, 12));
        addSettingIcon(row, title);
        row.addView(text(title, 16, 600, foreground),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView summary = text(value, 14, 400, muted);
        summary.setPadding(dp(8), 0, dp(8), 0);
        row.addView(summary);
        ImageView chevron = new ImageView(activity);
        chevron.setImageDrawable(symbol("chevron", muted));
        row.addView(chevron, new LinearLayout.LayoutParams(
            dp(18), dp(18)));
        row.setOnClickListener(view -> click.run());
        parent.addView(row);
        return summary;
    }

    /**
     * Chooses the row icon from the exact title text, so a renamed title falls back to the "info"
     * icon. Both reset and updates use the refresh symbol.
     */
    private void addSettingIcon(LinearLayout row, String title) {
        String name;
        switch (title) {
            case "Theme": name = "theme"; break;
            case "Fingerprint size": name = "size"; break;
            case "Preview": name = "animation"; break;
            case "Custom icons": name = "import"; break;
            case "Reset customization":
            case "Updates": name = "refresh"; break;
            default: name = "info"; break;
        }
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(symbol(name, foreground));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            dp(22), dp(22));
        params.rightMargin = dp(14);
        row.addView(icon, params);
    }

    /**
     * Unlike the other rows, this one has no ripple or click listener of its own; only the Switch
     * reacts, and it reports changes through the given listener.
     */
    void settingToggle(LinearLayout parent, String title, String summary,
                       boolean value,
                       CompoundButton.OnCheckedChangeListener change) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(symbol("fingerprint", foreground));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dp(22), dp(22));
        iconParams.rightMargin = dp(14);
        row.addView(icon, iconParams);
        LinearLayout text = column();
        text.addView(text(title, 16, 600, foreground));
        TextView help = text(summary, 13, 400, muted);
        help.setPadding(0, dp(5), dp(12), 0);
        text.addView(help);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch control = new Switch(activity);
        control.setContentDescription(title);
        control.setChecked(value);
        control.setOnCheckedChangeListener(change);
        row.addView(control);
        parent.addView(row);
    }

    /**
     * Rebuilds what the selected tab shows. The settings view and the list pages are reused, not
     * rebuilt, so their state lives on across tab switches.
     */
    private void render() {
        content.removeAllViews();
        String[] names = {"Fingerprints", "Animations", "Settings"};
        title.setText(names[selectedTab]);
        importAction.setVisibility(selectedTab == 0 ? View.VISIBLE
            : View.INVISIBLE);
        String[] icons = {"fingerprint", "animation", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == selectedTab;
            tabs[i].setSelected(selected);
            ((ImageView) tabs[i].getChildAt(0)).setImageDrawable(
                symbol(icons[i], selected ? foreground : muted));
            ((TextView) tabs[i].getChildAt(1)).setTextColor(
                selected ? foreground : muted);
            // Unselected tabs are dimmed to 70% on top of their muted tint.
            tabs[i].setAlpha(selected ? 1 : 0.7f);
        }
        // The scroll view holds only the settings page; the list pages sit beside it in pages and
        // do their own scrolling.
        scroll.setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < collections.length; i++) {
            // Only lists that already exist are toggled. A list created further down starts as
            // visible by default, so it shows without another pass.
            if (collections[i] != null) collections[i].setVisibility(
                i == selectedTab ? View.VISIBLE : View.GONE);
        }
        if (selectedTab == 2) {
            // A view can have only one parent, and addView throws if it already has one. Detaching
            // first makes re-adding the same settings view safe after content was cleared.
            if (settings.getParent() instanceof ViewGroup) {
                ((ViewGroup) settings.getParent()).removeView(settings);
            }
            content.addView(settings);
            // Posted so the scroll runs after the re-added settings view is laid out. Done at
            // once, the offset could be clamped against stale content height.
            scroll.post(() -> scroll.scrollTo(0, scrollPositions[2]));
        } else {
            if (collections[selectedTab] == null) {
                collections[selectedTab] = createCollection(selectedTab);
                pages.addView(collections[selectedTab],
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        }
    }

    /**
     * Builds the list page for tab 0 (icons) or tab 1 (animations). The page title and labels are
     * a non-selectable header row, so adapter positions are shifted by the header count.
     */
    private ListView createCollection(final int pageIndex) {
        final ListView list = new ListView(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, dp(16));
        list.setClipToOutline(true);
        // Reuses the rounded outline of the settings scroll view so every page clips the same way.
        list.setOutlineProvider(scroll.getOutlineProvider());

        LinearLayout header = column();
        TextView pageTitle = text(pageIndex == 0 ? "Fingerprints" : "Animations",
            32, 700, foreground);
        heading(pageTitle);
        pageTitle.setPadding(dp(8), dp(8), dp(8), dp(16));
        header.addView(pageTitle);
        TextView label = text(pageIndex == 0 ? "Fingerprint collection"
            : "Touch effects", 13, 600, muted);
        label.setPadding(dp(12), 0, dp(12), dp(10));
        header.addView(label);
        if (pageIndex == 1) {
            TextView notice = text(
                "Turn off LockStar's fingerprint effect to avoid conflicts.",
                13, 400, muted);
            notice.setPadding(dp(12), 0, dp(12), dp(12));
            header.addView(notice);
        }
        // Passing false makes the header non-selectable, so taps on it give no selection.
        list.addHeaderView(header, null, false);

        final CatalogAdapter adapter = new CatalogAdapter(pageIndex);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Turns the list position into an adapter index. For example, with one header a tap at
            // position 3 gives index 2, and a negative index (the header) returns before the cast
            // to Row below.
            int index = position - list.getHeaderViewsCount();
            if (index < 0 || index >= adapter.getCount()) return;
            String tag = adapter.tags.get(index);
            SettingsStore.select(
                activity.getSharedPreferences("cfg",
                    Context.MODE_PRIVATE), adapter.key, tag);
            // Updates the adapter's copy of the choice too, so the check mark moves at once
            // without reading preferences again.
            adapter.selected = tag;
            adapter.notifyDataSetChanged();
            UiMotion.settle(((Row) view).thumbnail);
            // Runs after the choice is stored, so the callback already sees the new value in
            // preferences.
            selectionChanged.run();
        });
        return list;
    }

    /**
     * From Android P the exact numeric weight is requested. Before that only normal or bold exist,
     * so 600 and above map to bold.
     */
    private static Typeface weight(Typeface family, int requested) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? Typeface.create(family, requested, false)
            : Typeface.create(family, requested >= 600
                ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Marks the view as a heading for accessibility services, where the platform supports it.
     */
    private static void heading(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
    }

    /**
     * Builds a 48dp icon button with 12dp padding on each side, leaving a 24dp glyph. The label
     * becomes its content description.
     */
    private ImageView action(String name, String label, Runnable click) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(symbol(name, foreground));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setContentDescription(label);
        view.setBackground(ripple(Color.TRANSPARENT, 24));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The white layer is only the ripple mask, which keeps the ripple inside the same rounded
     * corners as the fill. Its color is never drawn.
     */
    private Drawable ripple(int fill, int radius) {
        int mask = dark ? 0x22ffffff : 0x18000000;
        return new RippleDrawable(ColorStateList.valueOf(mask),
            round(fill, radius), round(0xffffffff, radius));
    }

    /**
     * Converts dp to pixels, rounding to the nearest one. For example, at density 2.75, dp(16) is
     * 44.0 and gives 44, and dp(22) at 2.625 is 57.75 and gives 58.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources()
            .getDisplayMetrics().density);
    }

    /**
     * Maps a symbol name to a drawable and tints it. Any unknown name falls back to the
     * fingerprint glyph, and "refresh" uses the apply drawable.
     */
    private Drawable symbol(String name, int tint) {
        int resource;
        switch (name) {
            case "add": resource = R.drawable.ic_catalog_add; break;
            case "refresh": resource = R.drawable.ic_catalog_apply; break;
            case "animation": resource = R.drawable.ic_catalog_animation; break;
            case "settings": resource = R.drawable.ic_catalog_settings; break;
            case "theme": resource = R.drawable.ic_catalog_theme; break;
            case "info": resource = R.drawable.ic_catalog_info; break;
            case "size": resource = R.drawable.ic_catalog_size; break;
            case "import": resource = R.drawable.ic_catalog_import; break;
            case "check": resource = R.drawable.ic_catalog_check; break;
            case "chevron": resource = R.drawable.ic_catalog_chevron; break;
            default: resource = R.drawable.ic_catalog_fingerprint;
        }
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        Drawable drawable = activity.getDrawable(resource).mutate();
        drawable.setTint(tint);
        return drawable;
    }

    /**
     * Backs one list page. Entry 0 is always the empty tag, which stands for the default choice,
     * followed by the catalog tags for the page kind.
     */
    private final class CatalogAdapter extends BaseAdapter {
        final String kind;
        final String key;
        final List<String> tags = new ArrayList<>();
        String selected;

        CatalogAdapter(int page) {
            // kind names the catalog folder and the preview file prefix, while key is the
            // preferences entry the choice is stored under.
            kind = page == 0 ? "icons" : "animations";
            key = page == 0 ? "icon" : "animation";
            SharedPreferences prefs = activity.getSharedPreferences(
                "cfg", Context.MODE_PRIVATE);
            // With nothing stored, the default is the empty string, so the empty default entry
            // shows as selected.
            selected = prefs.getString(key, "");
            tags.add("");
            // If loading the catalog fails, the list keeps only the default entry and a toast
            // explains how to retry.
            try {
                tags.addAll(Catalog.tags(activity, kind));
            } catch (Exception e) {
                Toast.makeText(activity,
                    "Could not load the collection. Reopen the app to try again.",
                    Toast.LENGTH_LONG).show();
            }
        }

        @Override public int getCount() { return tags.size(); }
        @Override public Object getItem(int position) {
            return tags.get(position);
        }
        @Override public long getItemId(int position) { return position; }
        /**
         * Stable ids are the positions themselves, which holds because tags only change in the
         * constructor.
         */
        @Override public boolean hasStableIds() { return true; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled Row when one is passed in, so every field set below must be set
            // again on each call, for both branches.
            Row row = convertView instanceof Row ? (Row) convertView
                : new Row();
            String tag = tags.get(position);
            boolean selected = tag.equals(this.selected);
            String label = tag.isEmpty() ? "Samsung default" : Catalog.title(tag);
            row.label.setText(label);
            row.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            row.setSelected(selected);
            row.setContentDescription(label + (selected ? ", selected" : ""));

            // Only the first row gets rounded top corners and only the last gets rounded bottom
            // ones, so the rows together look like one card. A list with only the default entry
            // gets all four corners rounded.
            float top = position == 0 ? dp(24) : 0;
            float bottom = position == getCount() - 1 ? dp(24) : 0;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(panel);
            // The radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the first four values round the top and the last four round the bottom.
            shape.setCornerRadii(new float[] {top, top, top, top,
                bottom, bottom, bottom, bottom});
            row.setBackground(shape);

            if (tag.isEmpty()) {
                // Clears any tag left on a reused thumbnail before showing the local symbol.
                // Padding is set in both branches because recycled rows may carry either value.
                row.thumbnail.setTag(null);
                row.thumbnail.setImageDrawable(symbol(
                    "icons".equals(kind) ? "fingerprint" : "animation", foreground));
                row.thumbnail.setPadding(dp(9), dp(9), dp(9), dp(9));
            } else {
                row.thumbnail.setPadding(dp(4), dp(4), dp(4), dp(4));
                // Loads a preview named from the kind and tag. For example, kind "icons" with tag
                // "wave" gives "previews/icons_wave.png", requested at 36dp.
                ThumbnailLoader.load(activity,
                    "previews/" + kind + "_" + tag + ".png",
                    row.thumbnail, dp(36));
            }
            return row;
        }
    }

    /**
     * One list entry: a 44dp thumbnail, a label that takes the leftover width, and a check mark
     * shown only for the selected tag.
     */
    private final class Row extends LinearLayout {
        final ImageView thumbnail = new ImageView(activity);
        final TextView label = text("", 16, 600, foreground);
        final ImageView check = new ImageView(activity);

        Row() {
            super(CatalogScreen.this.activity);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(16), dp(12), dp(16), dp(12));
            setMinimumHeight(dp(76));
            // The ripple is set as a foreground so it does not replace the rounded background
            // shape that getView sets for each position.
            setForeground(ripple(Color.TRANSPARENT, 0));
            thumbnail.setBackground(round(
                dark ? 0xff3b4049 : 0xffe6ebf2, 14));
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setClipToOutline(true);
            addView(thumbnail, new LinearLayout.LayoutParams(dp(44), dp(44)));
            label.setPadding(dp(14), 0, dp(4), 0);
            addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            check.setImageDrawable(symbol("check", accent));
            addView(check, new LinearLayout.LayoutParams(dp(19), dp(19)));
        }
    }
}
