/*
 * Shows the landscape organizer: a vertical RecyclerView of category rows, where most rows hold
 * their own horizontal list (or two-row grid) of landscape thumbnails, next to loading, error,
 * stub, random and banner rows. The fragment keeps no model data itself. It observes LiveData and
 * signals from LandscapeOrganizerViewModel and turns them into adapter notifications, scrolls,
 * dialogs, permission requests and activity launches. Clicks, drags, back presses and results go
 * back to the view model. Inner lists are indexed by category id and by adapter position as rows
 * bind, so later item changes and thumbnail results can reach the right list. onCreate must run
 * before doCreateView, because the navigation helper it builds is set up there.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.android.DeviceInfo;
import lib.core.AppLog;
import kit.android.collections.CollectionUtils;
import kit.android.geometry.IntSize;
import lib.android.ui.util.FragmentUtil;
import lib.android.ui.util.view.ViewUtil;
import core.android.platform.utils.DisplayUtils;
import kit.android.ui.util.DrawableUtils;
import kit.android.ui.util.GalleryIntents;

import kotlin.Unit;

import app.styles.ActivityResultController;
import app.styles.PermissionCallback;
import app.styles.PermissionUiController;
import app.ui.BaseFragment;
import lib.ui.animation.view.ButtonAnimator;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.locale.Localization;
import rs.lib.util.MiscUtils;
import rs.lib.util.ScreenUtils;

import yo.app.R;
import yo.app.view.ads.NativeBannerViewController;
import yo.host.Restorer;
import yo.host.features.Features;
import yo.host.photo.PhotoPicker;
import yo.host.ui.landscape.card.CardFragment;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.choice.CategoryChoiceDialog;
import yo.host.ui.landscape.common.LandscapeChooserIntents;
import yo.host.ui.landscape.common.ThumbnailLoader;
import yo.host.ui.landscape.common.size.ThumbnailSizeCalculator;
import yo.host.ui.landscape.thumbnail.ImageViewThumbnailLoader;
import yo.host.ui.landscape.navigation.NavigationHelper;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.DialogState;
import yo.host.ui.landscape.organizer.state.ChoiceDialogState;
import yo.host.ui.landscape.organizer.model.EditorState;
import yo.host.ui.landscape.organizer.state.ItemScrollState;
import yo.host.ui.landscape.organizer.model.LoadState;
import yo.host.ui.landscape.organizer.model.ActivityRequest;
import yo.host.ui.landscape.organizer.state.PermissionState;
import yo.host.ui.landscape.organizer.state.ProgressState;
import yo.host.ui.landscape.organizer.state.ToastMessage;
import yo.host.ui.landscape.organizer.model.list.CategoryState;
import yo.host.ui.landscape.organizer.model.list.ItemListChange;
import yo.host.ui.landscape.view.BannerCategoryViewHolder;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.ErrorLoadingViewHolder;
import yo.host.ui.landscape.view.LandscapeItemListener;
import yo.host.ui.landscape.view.LandscapeItemViewHolder;
import yo.host.ui.landscape.view.LandscapeViewHolder;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.host.ui.landscape.view.LoadingViewHolder;
import yo.host.ui.landscape.view.RandomLandscapeCategoryViewHolder;
import yo.host.ui.landscape.view.ThumbnailViewHolder;
import yo.host.ui.landscape.view.ThumbnailsCategoryViewHolder;
import yo.host.ui.landscape.view.ThumbnailsItemViewHolder;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

/**
 * Landscape organizer fragment that uses view model and implements view.
 * <p>
 * It uses the view model to observe data model events, it does not use model directly.
 */
public class LandscapeOrganizerFragment extends BaseFragment {
    static {
        // Runs once when the class is loaded, before any instance inflates layouts, so vector
        // drawables referenced from resources can be used by AppCompat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Container above the content that hosts the card fragment; it is made visible only when a
     * card is shown.
     */
    private ViewGroup topSection;

    /**
     * Views that are enabled again in onResume.
     */
    private List<View> pendingViews = new ArrayList<>();
    /**
     * One pool shared by every category row's inner list. A thumbnail holder scrolled out of one
     * row can be reused by another, because all inner lists use ThumbnailsAdapter and its two view
     * types.
     */
    private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Created in doCreateView and nulled in doDestroy; onHiddenChanged checks for null because it
     * can be called outside that window.
     */
    private LandscapeOrganizerViewModel viewModel;
    private CategoryAdapter categoriesAdapter;
    private RecyclerView categoriesList;
    private ProgressView progressView;
    private ImageViewThumbnailLoader thumbnailLoader;
    /**
     * Choice dialog that is currently shown; cleared when it is dismissed or when the choice state
     * turns invisible.
     */
    private AlertDialog currentDialog;
    /**
     * Set only when restoration starts; onActivityResult offers each result to it before the view
     * model.
     */
    private ActivityResultController activityResultHandler;
    private Drawable keyIcon;
    /**
     * Becomes true once an item scroll has been attempted or found unnecessary, which stops
     * bindCategory from retrying the pending item scroll. Nothing here sets it back to false.
     */
    private boolean scrollPending;
    private View contentSection;
    /**
     * Vertical manager of the categories list, kept so that scrollToPositionWithOffset can place a
     * row at a pixel offset.
     */
    private LinearLayoutManager categoriesLayoutManager;
    /**
     * Arrow drawable used as the "more" indicator in each category header; it is tinted in
     * doCreateView before any category holder is created.
     */
    private Drawable backIcon;
    /**
     * Built lazily by getItemListener and shared by every landscape item holder.
     */
    private LandscapeItemListener itemListener;
    /**
     * Maps a category id to the inner list currently bound to it. It is filled in bindCategory and
     * read when item changes, thumbnail results and category updates arrive.
     */
    private Map<String, RecyclerView> categoryLists = new HashMap<>();
    /**
     * Maps an adapter position of the outer list to the inner list last bound there; scrollToItem
     * uses it to find a row by position.
     */
    private SparseArray<RecyclerView> categoryListsByPosition = new SparseArray<>();
    private Button actionButton;
    private Drawable clockIcon;
    /**
     * Owns the permission request flow; callbacks for request codes 123 and 124 are registered in
     * doCreateView.
     */
    private PermissionUiController permissionHelper;
    /**
     * True while the card activity is on top. onStart and onStop then skip the banner refresh and
     * stop, so banners are not restarted around that round trip. onResume and hiding the fragment
     * reset it.
     */
    private boolean cardOpened;
    /**
     * Built in onCreate from the "enable_personalized_ads" argument and handed to every banner row
     * holder; stopBanners stops all of its banners.
     */
    private NativeBannerViewController bannerController;
    private SparseArray<BannerCategoryViewHolder> bannerViewHolders = new SparseArray<>();
    private Restorer restorer;
    /**
     * Edge length in pixels of a square thumbnail, computed once in doCreateView. It sizes item
     * views, the thumbnail loader, row height estimates and scroll offsets.
     */
    private int thumbnailSize;
    private NavigationHelper navigationHelper;

    /**
     * Grid layout manager used for two-row category lists. Returning false from
     * supportsPredictiveItemAnimations makes RecyclerView skip the pre-layout pass it would run
     * for predictive animations.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        /**
         * Constructor with this signature lets the manager be named as a layout manager in an XML
         * layout.
         */
        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Adapter of one category's inner list. It keeps references to the category and its item list,
     * and update swaps both when the row is rebound to another category or the category's items
     * change.
     */
    private class ThumbnailsAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
        /**
         * Items whose isPlaceholder flag is set use view type 1, a bare thumbnail view sized by
         * thumbnailSize; all other items use type 0, the inflated landscape card.
         */
        private int normalViewType = 0;
        private int thumbnailViewType = 1;
        private CategoryViewItem category;
        private List<LandscapeViewItem> items;

        public ThumbnailsAdapter(CategoryViewItem category, List<LandscapeViewItem> items) {
            this.category = category;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
            // The holder receives the category as well as the item, so one holder class can render
            // items of any category.
            holder.bind(position, category, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            LandscapeViewItem item = items.get(position);
            return item.isPlaceholder ? thumbnailViewType : normalViewType;
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Placeholder items get a plain square view built by ThumbnailsCategoryViewHolder,
            // wrapped in a ThumbnailsItemViewHolder.
            if (viewType == thumbnailViewType) {
                View view = ThumbnailsCategoryViewHolder.Companion.createThumbnailView(thumbnailSize, parent);
                return new ThumbnailsItemViewHolder(view);
            }
            // The full card is inflated without attaching, so the parent's layout params are
            // created but the view is added by RecyclerView later.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            // here we fix card layout and its children to item size
            ViewGroup.LayoutParams params = itemView.findViewById(R.id.thumbnail_section).getLayoutParams();
            params.width = thumbnailSize;
            params.height = thumbnailSize;

            // Only the width of the outer item view is fixed; its height comes from the layout,
            // and the thumbnail section inside is forced square.
            itemView.getLayoutParams().width = thumbnailSize;

            // focusable in touch mode on TV
            if (DeviceInfo.isTv) {
                itemView.setFocusableInTouchMode(true);
            }

            // Every card holder gets the same listener, so clicks, long clicks and thumbnail
            // requests from all rows end up in this fragment and then the view model.
            LandscapeItemViewHolder holder = new LandscapeItemViewHolder(itemView, getItemListener());
            holder.setKeyIcon(keyIcon);

            return holder;
        }

        /**
         * Replaces both references and calls notifyDataSetChanged, so every visible item of this
         * inner list is rebound; positions from before the call are not kept.
         */
        public void update(CategoryViewItem category, List<LandscapeViewItem> items) {
            this.category = category;
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Holder of a category row with a horizontal list of landscapes.
     */
    class CategoryViewHolder extends LandscapeViewHolder {
        private final CategoryActionsView actionsView;
        private final TextView titleView;
        private final RecyclerView listView;
        private final TextView linkView;
        private final View headerSection;
        private final RecyclerView.LayoutManager layoutManager;
        private int orientation;
        private int viewType;
        private final ImageView newBadge;
        private final ImageView moreView;

        /**
         * Reads the orientation at creation so bindCategory can tell when the configuration
         * changed. It picks the layout manager from the view type and attaches the shared pool and
         * a scroll listener that freezes the outer list while this row scrolls.
         */
        public CategoryViewHolder(View itemView, int viewType) {
            super(itemView);
            orientation = itemView.getContext().getResources().getConfiguration().orientation;
            linkView = itemView.findViewById(R.id.link);
            moreView = itemView.findViewById(R.id.more);
            moreView.setImageDrawable(backIcon);
            newBadge = itemView.findViewById(R.id.iv_new);
            this.viewType = viewType;
            headerSection = itemView.findViewById(R.id.header_section);
            titleView = itemView.findViewById(R.id.title);
            actionsView = itemView.findViewById(R.id.actions_container);
            listView = itemView.findViewById(R.id.list);
            // View type 2 comes from CategoryAdapter for categories with layoutType 0, and shows
            // the items in two horizontal rows.
            if (this.viewType == 2) {
                layoutManager = new YoGridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false);
            } else {
                // stops focus search past the first and the last item
                layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                    @Override
                    public View onInterceptFocusSearch(View focused, int direction) {
                        int position = getPosition(focused);
                        // On the last item a right key press keeps focus where it is instead of
                        // letting focus leave the row.
                        if (position == getItemCount() - 1 && direction == View.FOCUS_RIGHT) {
                            return focused;
                        }
                        // Likewise on the first item a left key press keeps focus in place.
                        if (position == 0 && direction == View.FOCUS_LEFT) {
                            return focused;
                        }
                        // For up and down no view is returned, so the normal focus search runs and
                        // focus can move to the row above or below.
                        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                            return null;
                        }
                        // The remaining directions fall back to the base manager's behaviour.
                        return super.onInterceptFocusSearch(focused, direction);
                    }
                };
            }
            listView.setLayoutManager(layoutManager);
            listView.setRecycledViewPool(sharedViewPool);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Starts at 0, which is SCROLL_STATE_IDLE, and remembers the last state seen so a
                // drag is reported only on a change into dragging.
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // the categories list stays frozen while this list scrolls
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }

                    // Repeated callbacks with the same state are ignored, so one drag gesture
                    // reports onItemListDragStarted once.
                    if (lastState == newState) return;

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // dragging by finger
                        viewModel.onItemListDragStarted();
                    }

                    // Stored only after the checks above, so the next call compares against this
                    // state.
                    lastState = newState;
                }
            });
        }

        private void onMoreClicked(CategoryViewItem category, View view) {
            viewModel.onCategoryMoreClick(category);
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        /**
         * Binds a category to this row: title, the more and new indicators, edit actions and the
         * create link. It registers the inner list under the category id and position, then feeds
         * it through a new or reused ThumbnailsAdapter. Last, it may resume a pending item scroll
         * aimed at this position.
         */
        public void bindCategory(int position, CategoryViewItem category) {
            // The orientation is read again on every bind. For a category that is not editable the
            // stored value is left alone, so the next editable bind still notices the change and
            // reinflates the actions.
            int newOrientation = LandscapeOrganizerFragment.this.getContext().getResources().getConfiguration().orientation;
            if (orientation != newOrientation && category.isEditable) {
                actionsView.reinflate();
                orientation = newOrientation;
            }
            titleView.setText(Localization.localize(category.title));

            // The more arrow and header click appear only when the category has more items, the
            // device is not a TV and the organizer is not in select mode.
            boolean showMoreFeature = category.hasMore && !DeviceInfo.isTv && !viewModel.getOptions().isSelectMode;
            ViewUtil.setVisible(moreView, showMoreFeature);
            if (showMoreFeature) {
                // The header click listener is set here and cleared otherwise, so a recycled holder
                // does not keep the listener from a previous category.
                headerSection.setOnClickListener(view -> onMoreClicked(category, view));
            } else {
                headerSection.setOnClickListener(null);
            }

            newBadge.setVisibility(category.showNew ? View.VISIBLE : View.GONE);
            // Visibility before this bind tells whether the actions view was showing for the
            // previous category, so unbind runs only when an editable category is replaced by a
            // non-editable one.
            boolean wasEditable = ViewUtil.isVisible(actionsView);
            ViewUtil.setVisible(actionsView, category.isEditable);
            if (category.isEditable) {
                // Rebound on every bind, because a recycled holder may carry the actions of
                // another category position.
                actionsView.bind(position, category, viewModel);
                actionsView.setOnEdit(this::onEditClicked);
            } else if (wasEditable) {
                actionsView.unbind();
            }
            linkView.setVisibility(category.showCreateLink ? View.VISIBLE : View.GONE);
            if (category.showCreateLink) {
                // The link text is localized and underlined across its full length each time the
                // link is shown.
                String text = Localization.localize("Create high quality landscapes");
                SpannableString linkText = new SpannableString(text);
                linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
                linkView.setText(linkText);
                linkView.setOnClickListener(this::onLinkClicked);
            }


            List<LandscapeViewItem> items = category.items;
            // The list is keyed both by category id and by adapter position, so later item
            // changes, thumbnails and scroll requests can find the row's list; a recycled row's
            // list no longer belongs to the category it showed before.
            if (categoryLists.get(listView.getTag()) == listView) categoryLists.remove(listView.getTag());
            listView.setTag(category.categoryId);
            // The first bind creates the adapter; later binds reuse it and swap in the new
            // category and items.
            if (listView.getAdapter() == null) {
                ThumbnailsAdapter adapter = new ThumbnailsAdapter(category, items);
                categoryLists.put(category.categoryId, listView);
                listView.setAdapter(adapter);
            } else {
                categoryLists.put(category.categoryId, listView);
                ((ThumbnailsAdapter) listView.getAdapter()).update(category, category.items);
            }

            // Keyed by this bind's position, so scrollToItem can reach the list by the same
            // position the scroll state uses.
            categoryListsByPosition.put(position, listView);
            // Inner lists run without item animations, so notifyItemChanged rebinds in place
            // without a cross-fade.
            listView.setItemAnimator(null);
            // scrollPending is set before scrollToItem, so the pending item scroll is retried from
            // here at most once.
            if (!scrollPending) {
                // Attempting to resume restoring of the last edited item in the current category
                ItemScrollState state = viewModel.getItemScrollState().getValue();
                // Only the row whose position matches the requested category position resumes the
                // scroll; the item position comes from the same state.
                if (state != null && state.categoryPosition == position) {
                    scrollPending = true;
                    scrollToItem(position, state.itemPosition);
                }
            }
        }

        /**
         * The edit view is queued in pendingViews so onResume, or the end of edit mode, re-enables it.
         */
        private Unit queueEditButton() {
            pendingViews.add(actionsView.getEdit());
            return null;
        }

        private void onLinkClicked(View view) {
            viewModel.onCreateLinkClick();
        }

        /**
         * Passed to the actions view as its edit callback; it queues the edit view so it is
         * re-enabled in onResume or when editing ends.
         */
        public Unit onEditClicked() {
            queueEditButton();
            return null;
        }
    }

    /**
     * Adapter of the outer list. It holds the category list and a cached count, and adds one
     * trailing row for loading or for a load error while more categories can be loaded.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {
        private List<CategoryViewItem> items;
        /**
         * Size of items, cached and updated in refresh; positions at or past it are the trailing
         * loading or error row.
         */
        private int count;

        /**
         * Starts with the empty list given in doCreateView until the first refresh.
         */
        public CategoryAdapter(List<CategoryViewItem> items) {
            this.items = items;
            count = items.size();
        }

        /**
         * Linear scan that compares category ids with equals; the result is used as an adapter
         * position for notifyItemChanged.
         */
        public int indexOfCategory(String id) {
            return CollectionUtils.indexOf(items, new CollectionUtils.Condition<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return item.categoryId.equals(id);
                }
            });
        }

        /**
         * Counts the categories plus one trailing row when the load state is loading or error and
         * the view model can load more. Example: 5 categories, loading, more available: 6 rows,
         * and position 5 is the spinner.
         */
        @Override
        public int getItemCount() {
            int result = count;
            LoadState state = viewModel.getLoadingState().getValue();
            if (state != null && state.isLoading() && viewModel.canLoadMore()) result++;
            // for error loading
            return state != null && state.isError() && viewModel.canLoadMore() ? result + 1 : result;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the real categories are the trailing row: the error state gives type
            // 3, loading gives type 0.
            if (position > count - 1) {
                LoadState state = viewModel.getLoadingState().getValue();
                if (state.isError()) {
                    return 3;
                }
                if (state.isLoading()) {
                    return 0;
                } else {
                    throw new IllegalStateException("Inavalid loading state");
                }
            }
            CategoryViewItem item = this.items.get(position);


            // Stub categories are checked first, so a stub is shown as a stub whatever its id. The
            // "random" and "banner" ids get their own row types; the rest are grid (2) or linear
            // (1) rows by layoutType.
            if (item.isStub) {
                return 4;
            }
            if (item.categoryId.equals("random")) return 5;
            if (item.categoryId.equals("banner")) return 6;
            if (item.layoutType == 0) return 2;
            return 1;
        }

        /**
         * Dispatches on the holder's own view type. Loading rows and stubs need no data; error,
         * category, random and banner holders are bound with the category at this position.
         */
        @Override
        public void onBindViewHolder(LandscapeViewHolder holder, int position) {
            // Banner holders are recorded under the position they are bound to.
            if (holder instanceof BannerCategoryViewHolder) {
                bannerViewHolders.put(position, (BannerCategoryViewHolder) holder);
            }
            if (holder.getViewType() == 0) {
                //don't need to bind anything
                return;
            }


            if (holder.getViewType() == 3) {
                ((ErrorLoadingViewHolder) holder).bind();
                return;
            }

            // Types 1 and 2 share CategoryViewHolder; only the layout manager chosen in its
            // constructor differs.
            if (holder.getViewType() == 2 || holder.getViewType() == 1) {
                ((CategoryViewHolder) holder).bindCategory(position, items.get(position));
            }
            if (holder.getViewType() == 5) {
                ((RandomLandscapeCategoryViewHolder) holder).bind(items.get(position));
            }
            if (holder.getViewType() == 6) {
                ((BannerCategoryViewHolder) holder).bind(position, items.get(position));
            }
            // Fires when the last real category is bound, not the trailing loading or error row,
            // telling the view model the end of the list has been reached.
            if (count - 1 == position) {
                viewModel.onLastCategoryBound();
            }
        }

        /**
         * Maps each view type to its layout and holder class. Types 1 and 2 fall through to the
         * common category layout at the end.
         */
        @Override
        public LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 0) {
                // loading progress
                View itemView = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
                return new LoadingViewHolder(itemView);
            }
            if (viewType == 3) {
                View itemView = inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false);
                return new ErrorLoadingViewHolder(itemView, viewModel);
            }
            if (viewType == 4) {
                View itemView = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                // Stub rows receive the thumbnail size so their placeholder views match the size
                // of real thumbnails.
                return new ThumbnailsCategoryViewHolder(itemView, thumbnailSize);
            }

            if (viewType == 5) {
                View itemView = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomLandscapeCategoryViewHolder(itemView, viewModel);
            }

            if (viewType == 6) {
                View itemView = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerCategoryViewHolder(itemView, bannerController);
            }

            View itemView = inflater.inflate(R.layout.landscape_category_view_item, parent, false);

            return new CategoryViewHolder(itemView, viewType);
        }

        /**
         * Banner holders are released when recycled, before the base handling.
         */
        @Override
        public void onViewRecycled(LandscapeViewHolder holder) {
            if (holder instanceof BannerCategoryViewHolder) {
                ((BannerCategoryViewHolder) holder).release();
            }
            super.onViewRecycled(holder);
        }

        /**
         * Reads the current categories value from the view model, resets the cached count and
         * rebinds every row. The LiveData must already hold a list here, because its size is read
         * directly.
         */
        public void refresh() {
            categoriesAdapter.items = viewModel.getCategories().getValue();
            categoriesAdapter.count = categoriesAdapter.items.size();
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    public LandscapeOrganizerFragment() {
        // Every log line in this class uses the same tag string.
        setLogTag("LandscapeOrganizerFragment");
    }

    /**
     * Returns true when the view model consumed the back press, and false so the host handles it.
     */
    @Override
    public boolean doBackPressed() {
        AppLog.info("LandscapeOrganizerFragment", "doBackPressed");
        if (viewModel.onBackPressed()) {
            // view model consumed back press
            return true;
        }
        return false;
    }

    /**
     * Builds the view and wires everything: toolbar, permission callbacks, thumbnail loader, the
     * outer list with its decoration and listeners, then every view-model observer. The view model
     * is initialised and started only after that, and the speed dial child fragment is added on
     * first creation.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);

        // The host activity must be an AppCompatActivity, because the layout's toolbar becomes its
        // support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackNavigationListener(getActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(Localization.localize("Landscapes"));

        Button testButton = view.findViewById(R.id.test_button1);
        testButton.setOnClickListener((v) -> onTestButton1Click(v));

        permissionHelper = new PermissionUiController(this);
        // Request code 123 belongs to the load permission state. An empty result array, which
        // comes from an interrupted request, is ignored; only the first result is checked. A grant
        // calls the state's own callback, and a denial shows the rationale dialog with a Retry
        // button.
        permissionHelper.registerCallback(123, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionState state = viewModel.getLoadPermissionState();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    state.callback.onResult(grantResults);
                    return;
                }

                showPermissionRationale(state);
            }
        });
        // Request code 124 follows the same flow, for the permission state of the gallery
        // importer.
        permissionHelper.registerCallback(124, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionState state = viewModel.getGalleryImporter().getImportPermissionState();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    state.callback.onResult(grantResults);
                    return;
                }

                showPermissionRationale(state);
            }
        });

        contentSection = view.findViewById(R.id.content_section);

        progressView = view.findViewById(R.id.progress_view);
        topSection = view.findViewById(R.id.top_section);
        // Computed before the loader and adapters use it; all thumbnail views and the loader share
        // this one square size.
        thumbnailSize = ThumbnailSizeCalculator.calculate(getActivity());
        thumbnailLoader = new ImageViewThumbnailLoader(getActivity());
        thumbnailLoader.setThumbnailSize(new IntSize(thumbnailSize, thumbnailSize));
        // When the loader clears its thumbnails the view model is told, and each ready thumbnail
        // rebinds its item in the inner list through onThumbnailReady.
        thumbnailLoader.onCleared.add(this::onThumbnailsCleared);
        thumbnailLoader.onReady.addListener(this::onThumbnailReady);

        categoriesList = view.findViewById(R.id.categories_list);

        categoriesList.setItemAnimator(null);
        // Extra bottom space below the last row, 92dp in pixels (184px where 1dp is 2px), so the
        // last row can scroll clear of content that sits over the list bottom.
        int lastMargin = DisplayUtils.dpToPx(getActivity(), 92);
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The last position includes the trailing loading or error row, so the extra space
                // follows whatever row is currently last.
                int position = parent.getChildAdapterPosition(view);
                if (position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = lastMargin;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        categoriesLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categoriesList.setLayoutManager(categoriesLayoutManager);

        categoriesList.setNestedScrollingEnabled(true);

        // On a new touch while the list is still settling after a fling, the scroll is stopped so
        // the touch can grab the list. Returning false means this listener never takes over the
        // touch stream.
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                        AppLog.debug("LandscapeOrganizerFragment", "stopScroll");
                        recyclerView.stopScroll();
                    }
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Empty until the view model emits a categories refresh.
        categoriesAdapter = new CategoryAdapter(Collections.<CategoryViewItem>emptyList());

        categoriesList.setAdapter(categoriesAdapter);

        // Reports the start of a finger drag of the outer list once per change of scroll state;
        // repeated states are ignored as in the inner lists.
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (lastState == newState) return;

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // dragging the categories list by finger
                    viewModel.onCategoriesDragStarted();
                }

                lastState = newState;
            }
        });

        // The provider is scoped to this fragment, so the view model lives as long as the fragment
        // and is shared with nothing else here.
        viewModel = new ViewModelProvider(this).get(LandscapeOrganizerViewModel.class);
        // LiveData observers use the fragment as lifecycle owner; the plain signals for editor
        // state, item changes and card requests are listeners without a lifecycle. The editor and
        // item-change listeners are removed in onDestroyView.
        viewModel.getProgressState().observe(this, this::onProgressStateChanged);
        viewModel.getCategoriesRefresh().observe(this, this::onRefreshRequested);
        viewModel.getEditorSignal().addListener(this::onEditorStateChanged);

        viewModel.itemChangeSignal.addListener(this::onItemStateChangedEvent);
        viewModel.getCategoryState().observe(this, this::onCategoryStateChangedEvent);
        viewModel.getPermissionRequest().observe(this, this::onPermissionStateChanged);
        viewModel.getActivityRequest().observe(this, this::onActivityRequested);
        viewModel.getToastMessage().observe(this, this::showToastMessage);
        viewModel.getCategoryScroll().observe(this, this::postScrollToCategory);
        viewModel.getItemScrollState().observe(this, this::onItemScrollStateChangedEvent);
        viewModel.getActionButtonVisible().observe(this, this::onActionButtonStateChanged);
        viewModel.getChoiceDialogState().observe(this, this::onChoiceDialogStateChanged);
        viewModel.getConfirmationDialogState().observe(this, this::onConfirmationDialogStateChanged);
        viewModel.getRestorationRequest().observe(this, this::onRestorationRequested);
        viewModel.cardRequestSignal.addListener(this::onCardRequested);
        viewModel.getFinishRequest().observe(this, this::finishWithResult);
        // Needs navigationHelper, which is created in onCreate before this method runs.
        navigationHelper.setup(viewModel.getEditor().getState());

        // The test section is hidden, though its button still gets a click handler below.
        view.findViewById(R.id.test_section).setVisibility(View.GONE);
        View speedDialTestButton = view.findViewById(R.id.test_button);
        speedDialTestButton.setOnClickListener((v) -> onSpeedDialTestClick(v));

        // Icons are tinted here before the first layout pass creates holders, which read keyIcon
        // and backIcon when they are built.
        keyIcon = DrawableUtils.tint(getActivity(), R.drawable.ic_key_24dp, 0xc1ffffff);
        clockIcon = DrawableUtils.tint(getActivity(), R.drawable.ic_access_time_white_24dp_v, 0xc1ffffff);
        backIcon = DrawableUtils.tintWithColorResource(activity, R.drawable.ic_arrow_back_grey_24dp, R.color.default_icon_color);

        // Every observer and listener is attached before the view model is initialised and
        // started, so what start produces reaches this fragment.
        viewModel.init(getArguments(), savedInstanceState);
        viewModel.start();
        // The speed dial is added only on first creation; after recreation the child fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.speed_dial_section, new SpeedDialFragment()).commit();
        }

        return view;
    }

    /**
     * Disposes the navigation helper, the permission controller and the view model. The last two
     * are nulled so later callbacks can tell the fragment is gone.
     */
    @Override
    public void doDestroy() {
        navigationHelper.dispose();
        if (permissionHelper != null) {
            permissionHelper.dispose();
            permissionHelper = null;
        }
        if (viewModel != null) {
            viewModel.dispose();
            viewModel = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The restoration controller gets each result first; if it handles it, the view model
        // never sees it.
        if (activityResultHandler != null && activityResultHandler.handleResult(requestCode, resultCode, data)) return;
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    /**
     * Creates the navigation helper used by doCreateView and the banner controller used by banner
     * rows. The fragment must have arguments; a missing ads flag defaults to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationHelper = new NavigationHelper((AppCompatActivity) getActivity());

        bannerController = new NativeBannerViewController(getArguments().getBoolean("enable_personalized_ads", true));
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation result = super.onCreateAnimation(transit, enter, nextAnim);
        // Only the closing transition is replaced, with a 10 ms fade out whose end stops all
        // banners; other transitions keep the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            // banners are stopped once the closing animation ends
            result = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            result.setDuration(10);
            result.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stopBanners();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return result;
    }

    /**
     * Releases view-bound state: clears the support action bar set in doCreateView, deactivates
     * and disposes the thumbnail loader, drops queued views from the old hierarchy and detaches
     * the two signal listeners.
     */
    @Override
    public void onDestroyView() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(null);

        if (thumbnailLoader != null) {
            thumbnailLoader.setActive(false);
            thumbnailLoader.dispose();
            thumbnailLoader = null;
        }

        pendingViews.clear();
        viewModel.itemChangeSignal.removeAll();
        viewModel.getEditorSignal().removeAll();
        super.onDestroyView();
    }

    /**
     * Hiding resets cardOpened and tells the view model. Showing rebinds the banner rows first so
     * they are refreshed, then tells the view model.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        AppLog.infoFormat("LandscapeOrganizerFragment", "onHiddenChanged: %s", hidden);
        if (viewModel == null) {
            return;
        }
        if (hidden) {
            cardOpened = false;
            viewModel.onFragmentHidden();
        } else {
            refreshBanners();
            viewModel.onFragmentShown();
        }
    }

    /**
     * Results for a code that is pending or registered (123 or 124) go to the permission
     * controller; any other code is reported as an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper == null) return;
        if (permissionHelper.isRequestPending(requestCode) || permissionHelper.isRegistered(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else {
            String message = "Unexpetcted permission result for RC=" + requestCode;
            MiscUtils.failIfFalseInDebug(permissionHelper.isRequestPending(requestCode), message);
            ErrorReporter.instance.report(new Exception(message));
        }
    }

    /**
     * Clears cardOpened on return from the card activity, tells the view model, then re-enables
     * every view queued in pendingViews and empties the queue.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardOpened = false;
        viewModel.onResume();
        for (int i = 0; i < pendingViews.size(); i++) {
            View view = pendingViews.get(i);
            view.setEnabled(true);
        }
        pendingViews.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved state is written only by the view model, which gets it back in init through
        // savedInstanceState.
        viewModel.onSaveInstanceState(outState);
    }

    /**
     * Banners are refreshed on start unless this start is a return from the card activity, which
     * keeps them running.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cardOpened) {
            refreshBanners();
        }
    }

    @Override
    public void onStop() {
        // Banners are stopped unless the stop comes from opening the card activity.
        if (!cardOpened) {
            stopBanners();
        }
        super.onStop();
    }

    /**
     * Rebinds every banner row by notifying its position in the outer adapter.
     */
    private void refreshBanners() {
        forEachBannerPosition(this::notifyCategoryChanged);
    }


    /**
     * Handles progress cancellation performed by user.
     */
    private void onProgressCancel(Object o) {
        viewModel.onProgressCancel();
    }

    private void onThumbnailsCleared(Object o) {
        viewModel.onThumbnailsCleared();
    }

    private void onTestButton1Click(View v) {
        viewModel.onTestButtonClick();
    }

    /**
     * Returns early while the button is missing or not visible. Only a false value does anything
     * here, hiding the button with an animation.
     */
    private void updateActionButton(boolean visible) {
        if (actionButton == null) return;
        if (actionButton.getVisibility() != View.VISIBLE) return;

        if (!visible) {
            new ButtonAnimator(actionButton).hide();
        }
    }

    /**
     * Creates the single listener shared by all item holders. Thumbnail requests go to the loader
     * with the target ImageView, and the result returns through onThumbnailReady. Clicks are
     * dropped while the fragment is not visible; long clicks return the view model's answer.
     */
    private LandscapeItemListener getItemListener() {
        if (itemListener == null) {
            itemListener = new LandscapeItemListener() {
                @Override
                public void onThumbnailRequested(int position, LandscapeViewItem item, ImageView iconView) {
                    thumbnailLoader.loadThumbnail(position, item, iconView);
                }

                @Override
                public void onClick(int position, LandscapeViewItem item) {
                    if (!isVisible()) {
                        return;
                    }
                    viewModel.onItemClick(position, item);
                }

                @Override
                public boolean onLongClick(int position, LandscapeViewItem item) {
                    return viewModel.onItemLongClick(position, item);
                }

            };
        }
        return itemListener;
    }

    /**
     * An immediate state scrolls now; otherwise the scroll is posted to the outer list's message
     * queue, so it runs after changes already queued, such as a pending layout.
     */
    private void onItemScrollStateChanged(ItemScrollState state) {
        AppLog.infoFormat("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", state);
        Runnable runnable = () -> onItemScrollStateChangedNow(state);
        if (state.immediate) {
            runnable.run();
        } else {
            categoriesList.post(runnable);
        }
    }

    /**
     * Applies one item change from the view model. The random category has no inner list here, so
     * its whole row is rebound instead. Other categories notify their inner list that the item at
     * the given position was updated or removed; a change with neither flag does nothing.
     */
    private void onItemStateChanged(ItemListChange change) {
        AppLog.infoFormat("LandscapeOrganizerFragment", "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", change.getCategoryId(), change.position, change.updated, change.removed);
        if (change.getCategoryId().equals("random")) {
            // The index comes from the view model's categories list, which is also the list the
            // adapter reads in refresh.
            int index = CollectionUtils.indexOf(viewModel.getCategories().getValue(), new CollectionUtils.Condition<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return item.categoryId.equals("random");
                }
            });
            categoriesAdapter.notifyItemChanged(index);
            return;
        }
        RecyclerView list = categoryLists.get(change.getCategoryId());
        String logMessage = String.format("onItemStateChanged: no list for category %s", change.getCategoryId());
        // A category whose row has not been bound, or whose list was dropped, has nothing to
        // notify, so the change is only logged.
        if (list == null) {
            AppLog.info("LandscapeOrganizerFragment", logMessage);
            return;
        }
        if (change.updated) {
            list.getAdapter().notifyItemChanged(change.position);
        } else if (change.removed) {
            list.getAdapter().notifyItemRemoved(change.position);
        }
    }

    private void onItemScrollStateChangedEvent(ItemScrollState state) {
        onItemScrollStateChanged(state);
    }

    /**
     * Runs after a possible post, so it first checks that the fragment is still attached. When
     * asked, it scrolls the category row into view first, then the item within it.
     */
    private void onItemScrollStateChangedNow(ItemScrollState state) {
        if (getActivity() == null) {
            AppLog.info("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }

        if (state.scrollToCategory) {
            scrollToCategoryPosition(state.categoryPosition, state.center);
        }

        scrollToItem(state.categoryPosition, state.itemPosition);
    }

    private void onActionButtonStateChanged(Boolean visible) {
        updateActionButton(visible);
    }

    /**
     * Returns without doing anything when no app can take pictures. EXTRA_OUTPUT asks the camera
     * app to write the image to the request's URI, and the result comes back in onActivityResult
     * under the request code.
     */
    private void startCameraCapture(ActivityRequest event) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null) {

            return;
        }
        Uri photoURI = event.uri;
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, event.requestCode);
    }

    private void startDocumentPicker(int requestCode) {
        startActivityForResult(GalleryIntents.createOpenDocumentIntent(), requestCode);
    }

    private void startGalleryPicker(ActivityRequest event) {
        startActivityForResult(GalleryIntents.createPickIntent(), event.requestCode);
    }

    private void startPhotoPicker(int requestCode) {
        startActivityForResult(PhotoPicker.createPickIntent(), requestCode);
    }

    private void onPermissionStateChanged(PermissionState state) {
        showPermissionDialog(state);
    }

    private void onActivityRequested(ActivityRequest event) {
        startRequestedActivity(event);
    }

    /**
     * cardOpened is set before the launch, so the onStop that follows keeps banners running.
     * Tablets get the dialog-styled card activity and other devices the full-screen one, both with
     * the request's extras.
     */
    private void startCardActivity(ActivityRequest event) {
        cardOpened = true;

        Intent intent;
        if (DeviceInfo.isTablet) {
            intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        } else {
            intent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        intent.putExtras(event.extras);
        startActivityForResult(intent, event.requestCode);
    }

    private void startLandscapeChooser(ActivityRequest event) {
        startActivityForResult(LandscapeChooserIntents.createIntent(event.extras), event.requestCode);
    }

    /**
     * Opens the landscape URI in ValdeRoActivity with the open-landscape action; requests 7 and 8
     * both come here.
     */
    private void startValdeRo(ActivityRequest event) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_LANDSCAPE");
        intent.setData(event.uri);
        startActivityForResult(intent, event.requestCode);
    }

    private void startValdeRoProperties(ActivityRequest event) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(event.uri);
        startActivityForResult(intent, event.requestCode);
    }

    /**
     * Like startValdeRo, but with the new-photo action, and the request extras are passed along.
     */
    private void startValdeRoNewPhoto(ActivityRequest event) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(event.uri);
        intent.putExtras(event.extras);
        startActivityForResult(intent, event.requestCode);
    }

    /**
     * Launches the activity for a request by its code. Example: 11, 12 and 13 all open the
     * document picker, and 10 shows the photo without waiting for a result. Codes not listed start
     * nothing. The view model is told the request was handled in every case, unknown codes
     * included.
     */
    private void startRequestedActivity(ActivityRequest event) {
        int requestCode = event.requestCode;
        switch (requestCode) {
            case 2:
                startCameraCapture(event);
                break;
            case 3:
                startPhotoPicker(requestCode);
                break;
            case 4:
                startGalleryPicker(event);
                break;
            case 5:
                startValdeRoProperties(event);
                break;
            case 6:
                startLandscapeChooser(event);
                break;
            case 7:
            case 8:
                startValdeRo(event);
                break;
            case 9:
                startValdeRoNewPhoto(event);
                break;
            case 10:
                PhotoPicker.viewPhoto(getActivity(), event.uri);
                break;
            case 11:
            case 12:
            case 13:
                startDocumentPicker(requestCode);
                break;
            case 16:
                startCardActivity(event);
                break;
        }
        viewModel.onActivityRequestHandled(event);
    }

    /**
     * Throws when the state has no permissions. A request with the same code that is still pending
     * is not repeated, so a LiveData redelivery or a Retry tap cannot stack system dialogs.
     */
    private void showPermissionDialog(PermissionState state) {
        if (state.permissions == null) {
            throw new IllegalStateException("state.permission is null");
        }

        if (permissionHelper.isRequestPending(state.requestCode)) {
            AppLog.info("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }

        permissionHelper.requestPermissions(state.requestCode, state.permissions);
    }


    private void onConfirmationAccepted(DialogInterface dialog, int id) {
        viewModel.onConfirmationAccepted();
    }

    /**
     * Explains a denial with the state's localized rationale. Cancel just closes the dialog, and
     * Retry sends the same state back to showPermissionDialog.
     */
    private void showPermissionRationale(PermissionState state) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String title = Localization.localize(Localization.localize("Landscapes"));
        alertDialogBuilder.setMessage(Localization.localize(state.rationale)).setCancelable(true).setTitle(title)
                .setNegativeButton(Localization.localize("Cancel"), (dialog, id) -> {
                })
                .setPositiveButton(Localization.localize("Retry"), (dialog, id) -> onRetryPermission(state, dialog, id));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void onRetryPermission(PermissionState state, DialogInterface dialog, int id) {
        showPermissionDialog(state);
    }

    private void onChoiceDialogDismissed(Object o) {
        currentDialog = null;
    }

    /**
     * The result's position is the item's position in its category list. The list is found by the
     * item's category id, and notifying that position rebinds the holder, which then shows the
     * thumbnail. A result for a list no longer bound is dropped.
     */
    private void onThumbnailReady(ThumbnailLoader.Result result) {
        int position = result.position;
        LandscapeViewItem item = result.item;
        RecyclerView list = categoryLists.get(item.category);
        if (list == null) {
            AppLog.infoFormat("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.category);
            return;
        }
        list.getAdapter().notifyItemChanged(position);
    }


    /**
     * Used for scroll requests from the view model's category scroll LiveData; it never centres
     * the row.
     */
    private void scrollToCategory(Integer position) {
        scrollToCategoryPosition(position, false);
    }

    /**
     * Places the category row in the content area. With expand, the row's top goes to the middle;
     * otherwise the row's bottom lines up with the bottom of the content area. Example: content
     * 1600px, thumbnail 300px, 50dp = 100px: a row not laid out yet gives 1600 - 400, so its top
     * sits 1200px down.
     */
    private void scrollToCategoryPosition(int position, boolean expand) {
        AppLog.infoFormat("LandscapeOrganizerFragment", "scrollToCategory: %d", position);

        FragmentActivity activity = getActivity();
        MiscUtils.failIfNullInDebug(activity, "Activity is null");
        if (activity == null) {
            ErrorReporter.instance.report(new IllegalStateException("Activity is null"));
            return;
        }

        // The first row, or any position at or below 0, just scrolls to the top.
        if (position <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }

        int offset;
        // Row height estimate for rows that are not laid out: a thumbnail plus 50dp for header and
        // spacing.
        int defaultRowHeight = thumbnailSize + DisplayUtils.dpToPx(activity, 50);

        if (expand) {
            offset = contentSection.getHeight() / 2;
        } else {
            View firstAdapterView = categoriesList.getLayoutManager().findViewByPosition(position);
            if (firstAdapterView != null) {
                // the height of an existing view is used unless it is 0
                offset = firstAdapterView.getHeight() > 0 ? (firstAdapterView.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin)) : defaultRowHeight;
            } else {
                offset = defaultRowHeight;
            }
            // The row's top offset is the content height minus the row height, which puts the
            // row's bottom edge at the bottom of the content.
            offset = contentSection.getHeight() - offset;
        }
        categoriesLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Scrolls the inner list of a category row so the given item shows. Items at index 0 or 1, or
     * inside the width of the screen, need no scroll. The last item is simply brought into view;
     * others are placed half a thumbnail from the list start. Example: thumbnailSize 300 gives an
     * offset of 150px.
     */
    private void scrollToItem(int categoryPosition, int position) {
        AppLog.infoFormat("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryPosition, position);
        if (getActivity() == null) {
            return;
        }
        // Items that fit on screen need no scroll, judged by how many thumbnail cells fit across
        // its width.
        boolean needScroll = position >= 2 && !isCategoryFullyVisible(position);
        // For the first row, when the list stored under "native" is a grid, two items share a
        // column. Example: item 7 sits in column 3, and that column is what is tested.
        if (categoryPosition == 0) {
            RecyclerView featuredList = categoryLists.get("native");
            if (featuredList != null && featuredList.getLayoutManager() instanceof GridLayoutManager) {
                int gridPosition = position / 2;
                needScroll = gridPosition >= 2 && !isCategoryFullyVisible(gridPosition);
            }
        }

        if (!needScroll) {
            scrollPending = true;
            AppLog.info("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
            return;
        }
        // The list is looked up by adapter position, so a row that has never been bound is not
        // scrolled yet; scrollPending stays unchanged, so bindCategory can still retry when the
        // row binds.
        RecyclerView list = categoryListsByPosition.get(categoryPosition);
        if (list == null) {
            AppLog.info("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
            return;
        }

        AppLog.infoFormat("LandscapeOrganizerFragment", "scrollToItem: category=%s", list.getTag());
        int lastAdapterPosition = list.getAdapter().getItemCount() - 1;
        if (position == lastAdapterPosition) {
            list.scrollToPosition(position);
            return;
        }
        scrollPending = true;
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, Math.round(thumbnailSize / 2.0F));
    }

    /**
     * Counts how many whole cells, a thumbnail plus one content margin, fit across the first value
     * from ScreenUtils.getScreenSize, rounding down. Example: 1080 / (300 + 16) = 3, so indexes 0
     * to 2 return true and 3 returns false.
     */
    private boolean isCategoryFullyVisible(int indexOfItem) {
        return indexOfItem + 1 <= ScreenUtils.getScreenSize(getActivity())[0] / (getResources().getDimensionPixelSize(R.dimen.base_content_margin) + thumbnailSize);
    }

    private void postScrollToCategory(Integer position) {
        // Posted to the outer list's queue, so the scroll runs after changes already queued on it.
        categoriesList.post(() -> scrollToCategory(position));
    }

    private void forEachBannerPosition(PositionCallback<Integer> toDo) {
        LiveData<List<CategoryViewItem>> ld = viewModel.getCategories();
        if (ld.getValue() != null) {
            List<CategoryViewItem> cvis = ld.getValue();
            for (int i = 0; i < cvis.size(); i++) {
                CategoryViewItem categoryViewItem = cvis.get(i);
                if ("banner".equals(categoryViewItem.categoryId)) {
                    toDo.call(i);
                }
            }
        }
    }

    private void stopBanners() {
        bannerController.stopAll();
    }

    private void onProgressStateChanged(ProgressState state) {
        // A null state, such as before any value is set, changes nothing.
        if (state == null) {
            return;
        }
        if (state.visible) {
            showProgress(state);
        } else {
            hideProgress();
        }
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        // Cancel listeners are removed on hide, so a later cancel cannot reach an old state.
        progressView.onCancel.removeAll();
    }

    private void showProgress(ProgressState state) {
        // Listeners are cleared before one is added, so repeated shows keep a single cancel
        // handler.
        progressView.onCancel.removeAll();
        progressView.onCancel.add(o -> onProgressCancel(o));
        progressView.setVisibility(View.VISIBLE);
        String text = Localization.localize("Please wait...");
        // State text replaces the localized default only when it is non-empty.
        if (!TextUtils.isEmpty(state.text)) {
            text = state.text.toString();
        }
        progressView.setText(text);
        progressView.setCancelable(state.cancelable);
    }

    private void showToastMessage(ToastMessage message) {
        showToast(message);
    }

    private void showToast(ToastMessage message) {
        Toast.makeText(getActivity(), message.text, message.duration).show();
    }

    /**
     * The choice state must be a ChoiceDialogState, whose content builds the dialog. Dismissal
     * clears currentDialog, so the next hide finds nothing to dismiss.
     */
    private void showChoiceDialog(DialogState state) {
        CategoryChoiceDialog choiceDialog = new CategoryChoiceDialog(getActivity());
        choiceDialog.dismissEvents.add(o -> onChoiceDialogDismissed(o));

        ChoiceDialogState withMessage = (ChoiceDialogState) state;
        currentDialog = choiceDialog.createDialog(withMessage.content);
        currentDialog.show();
    }

    private void showConfirmationDialog(DialogState state) {
        // Only a visible state shows a dialog. Yes forwards to the view model; No and cancelling
        // only close the dialog.
        if (state == null || !state.visible) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(state.message);
        builder.setPositiveButton(Localization.localize("Yes"), this::onConfirmationAccepted);
        builder.setNegativeButton(Localization.localize("No"), (dialog, id) -> {
        });
        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(dialogInterface -> {
        });

        dialog.show();
    }

    private void onConfirmationDialogStateChanged(DialogState state) {
        showConfirmationDialog(state);
    }

    private void onChoiceDialogStateChanged(DialogState state) {
        updateChoiceDialog(state);
    }

    /**
     * Shows or hides the choice dialog, by the visibility flag.
     */
    private void updateChoiceDialog(DialogState state) {
        if (state == null) return;
        if (state.visible) {
            showChoiceDialog(state);
        } else {
            // Dismissing triggers the dismiss event as well, and currentDialog is cleared here
            // either way.
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    /**
     * Runs only for a true value. Each run makes a new result controller with request code 15,
     * which onActivityResult consults first, and a new Restorer that reports back to
     * onRestorationResult.
     */
    private void startRestoration(Boolean show) {
        if (show) {
            activityResultHandler = new ActivityResultController(15);
            restorer = new Restorer(this, activityResultHandler);
            restorer.results.add(this::onRestorationResult);
            restorer.start(Restorer.RestoreMode.RESTORATION);
        }
    }

    private void onRestorationResult(Restorer.RestoreResult result) {
        // Only an OK result reaches the view model; any other result ends the restoration here.
        onRestoreCompleted(result == Restorer.RestoreResult.OK);
    }

    private void onRestoreCompleted(boolean ok) {
        if (!ok) return;

        viewModel.onRestoreFinished();
    }

    private void onRestorationRequested(Boolean show) {
        startRestoration(show);
    }


    /**
     * The emitted value is ignored; any emission reloads the categories and rebinds every row.
     */
    private void onRefreshRequested(Boolean refresh) {
        refreshCategories();
    }

    private void refreshCategories() {
        categoriesAdapter.refresh();
    }

    private void onEditorStateChanged(EditorState editorState) {
        // The navigation helper hears of each editor change before the pending views are handled.
        navigationHelper.onEditorStateChanged(editorState);
        // edit mode runs in place, no activity over the organizer: the Edit button is back when it ends
        if (!editorState.editing) {
            for (View view : pendingViews) view.setEnabled(true);
            pendingViews.clear();
        }
    }

    private void onItemStateChangedEvent(ItemListChange change) {
        onItemStateChanged(change);
    }

    private void onCategoryStateChangedEvent(CategoryState state) {
        onCategoryStateChanged(state);
    }

    /**
     * Handles three kinds of category change. An updated category rebinds its row and, if an item
     * index is set, scrolls to that item after the rebind. A removed one refreshes the whole list
     * and drops its inner list mapping. Anything else means the items changed, so the inner
     * adapter gets the new items and scrolls to the selected one.
     */
    private void onCategoryStateChanged(CategoryState state) {
        AppLog.debug("LandscapeOrganizerFragment", "onCategoryStateChanged: onCategoryStateChanged %s", state.categoryId);
        if (state.updated) {
            // category changed
            AppLog.info("LandscapeOrganizerFragment", "onCategoryStateChanged: updating category view");
            // The position comes from the adapter's own item list, so it matches the row being
            // notified.
            int index = categoriesAdapter.indexOfCategory(state.categoryId);
            categoriesAdapter.notifyItemChanged(index);
            if (state.itemIndex != -1) {
                // Posted so the scroll runs after the notified row has been rebound.
                categoriesList.post(() -> scrollToCategoryItems(index, state));
            }
        } else if (state.removed) {
            // category deleted
            AppLog.infoFormat("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", state.categoryId);
            // The adapter is refreshed before the mapping is removed, so the removed category's
            // row is gone from the list first.
            categoriesAdapter.refresh();
            categoryLists.remove(state.categoryId);
        } else {
            // items changed
            RecyclerView list = categoryLists.get(state.categoryId);
            // A category whose row is not bound has no inner list to update, so the change is only
            // logged.
            if (list == null) {
                AppLog.debug("LandscapeOrganizerFragment", "onCategoryStateChanged: item list NOT found");
                return;
            }
            ThumbnailsAdapter adapter = (ThumbnailsAdapter) list.getAdapter();
            List<CategoryViewItem> categories = viewModel.getCategories().getValue();
            if (categories == null) {
                AppLog.error("LandscapeOrganizerFragment", "onCategoryStateChanged: categories NOT loaded");
                AppLog.reportError("categories NOT loaded");
                return;
            }

            // The category is looked up in the view model's list to get both its current items and
            // its position for scrollToItem.
            int position = CollectionUtils.indexOf(categories, new CollectionUtils.Condition<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return item.categoryId.equals(state.categoryId);
                }
            });
            // A category no longer in the list has no items to update.
            CategoryViewItem category = position == -1 ? null : categories.get(position);
            if (category == null) {
                AppLog.error("LandscapeOrganizerFragment", "onCategoryStateChanged: category NOT found");
                AppLog.reportError("category NOT found");
                return;
            }
            AppLog.debug("LandscapeOrganizerFragment", "onCategoryStateChanged: updating items");
            adapter.update(category, category.items);

            // Finds the first selected item; when one exists, the row scrolls to show it.
            int landscapeIndex = CollectionUtils.indexOf(category.items, new CollectionUtils.Condition<LandscapeViewItem>() {
                @Override
                protected boolean matches() {
                    return item.selected;
                }
            });

            if (landscapeIndex != -1) {
                scrollToItem(position, landscapeIndex);
            }
        }
    }

    private void notifyCategoryChanged(Integer position) {
        categoriesList.getAdapter().notifyItemChanged(position);
    }

    private void scrollToCategoryItems(int viewPos, CategoryState state) {
        scrollToItem(viewPos, state.itemIndex);
    }

    /**
     * Card requests are ignored unless the card fragment feature is enabled.
     */
    private void onCardRequested(LandscapeViewItem landscapeViewItem) {
        if (Features.cardFragmentEnabled) {
            showCardFragment(landscapeViewItem);
        }
    }

    /**
     * Removes any earlier card fragment by tag, then adds the new one without a container and
     * commits at once so it exists before attach runs. Its layout is inflated into the card
     * container in the top section and handed to the fragment.
     */
    private void showCardFragment(LandscapeViewItem item) {
        topSection.setVisibility(View.VISIBLE);
        FragmentUtil.removeFragment(getChildFragmentManager(), "CardFragment");
        CardFragment fragment = CardFragment.Companion.newInstance(item);
        getChildFragmentManager().beginTransaction().add(fragment, "CardFragment").commitNow();
        ViewGroup cardContainer = topSection.findViewById(R.id.card_fragment);
        View view = getLayoutInflater().inflate(R.layout.card_fragment_layout, cardContainer, false);
        cardContainer.addView(view);
        fragment.attach(view);
    }

    /**
     * The speed dial's add button.
     */
    void onAddLandscapeClick() {
        viewModel.onAddClick();
    }

    /**
     * Hands the picked landscape (the result's data) back to the caller.
     */
    private void finishWithResult(Intent result) {
        FragmentActivity activity = getActivity();
        // Nothing happens when there is no result or the fragment is detached; otherwise the host
        // activity returns RESULT_OK with the result and finishes.
        if (result == null || activity == null) return;
        activity.setResult(android.app.Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Pushes a visible, cancelable progress state straight into the progress LiveData, which must
     * be a MutableLiveData for the cast to hold. The observer then shows the progress view with
     * the default text.
     */
    private void onSpeedDialTestClick(View v) {
        MutableLiveData<ProgressState> progressState = (MutableLiveData<ProgressState>) viewModel.getProgressState();
        ProgressState state = new ProgressState(true);
        state.cancelable = true;
        progressState.setValue(state);
    }

    /**
     * Callback used by forEachBannerPosition, taking one value per matching position.
     */
    private interface PositionCallback<T> {
        void call(T value);
    }
}
