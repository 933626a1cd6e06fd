/*
 * Backs a screen that lists the landscapes of one category and relays editor and result events to
 * the UI. startWithArgs must run first: it stores the start Bundle and category, registers
 * listeners on the repository, editor and result handler, and then either publishes the items it
 * was given or asks the repository to load. Repository updates pass through onCategoryUpdated and
 * onItemsUpdated into the items and loading values. Activity results are sent by request code to
 * onItemEditResult or the result handler, and a reported edit reloads the list and selects the
 * edited landscape. release, called from onCleared, undoes the wiring.
 */
package yo.host.ui.landscape.categoryitems;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;

import lib.core.AppLog;
import kit.app.live.LiveEvent;
import yo.host.ui.landscape.organizer.LiveValue;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Listeners;
import rs.lib.mp.event.Signal;
import rs.lib.util.MiscUtils;

import yo.host.AppHost;
import yo.host.ui.landscape.LandscapeArgs;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.controller.EditResultHandler;
import yo.host.ui.landscape.editor.LandscapeEditor;
import yo.host.ui.landscape.organizer.model.DialogState;
import yo.host.ui.landscape.organizer.model.EditorState;
import yo.host.ui.landscape.organizer.model.ActivityRequest;
import yo.host.ui.landscape.organizer.model.list.CategoryState;
import yo.host.ui.landscape.organizer.model.list.ItemListChange;
import yo.host.ui.landscape.repository.CategoryRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeViewItem;

public final class CategoryItemsViewModel extends AndroidViewModel {
    private static final String TAG = "CategoryItemsViewModel";

    public static final Companion Companion = new Companion(null);

    /**
     * Null until startWithArgs reads it from the "categoryItem" argument, so any method reading it
     * before then fails; its items field is reassigned on updates and removals so it matches what
     * items shows.
     */
    public CategoryViewItem categoryViewItem;

    /**
     * Settings enabled flag captured at construction and refreshed only by didEnabledStateChange
     * when the setting differs.
     */
    private boolean lastEnabledState;

    /**
     * Receives the editor's selection dialog state through CategorySelectionCallback.
     */
    public final Signal<DialogState> cardSelection;

    public final LiveEvent<ActivityRequest> navigateEvents;

    public final LiveEvent<LandscapeViewItem> editedItems;

    /**
     * Fed by ItemsCallback with the editor's item lists; it is separate from items, which holds
     * the repository-backed list.
     */
    public final Signal<List<LandscapeViewItem>> itemsLiveData;

    public final Signal<LandscapeViewItem> selectedItem;

    public final LiveEvent<EditorState> stateEvents;

    public final LiveEvent<ItemListChange> listChanges;

    public final LiveEvent<Object> pendingEvents;

    /**
     * Kept as fields so release can remove the same instances that startWithArgs passes to
     * observeForever.
     */
    private final Observer<CategoryState> categoryStateObserver;

    private final Observer<List<CategoryViewItem>> itemsObserver;

    private final Lazy<String> categoryName;

    private final CategoryRepository categoryRepository;

    private final LandscapeEditor landscapeEditor;

    private final EditResultHandler resultHandler;

    /**
     * Starts as null and stays null until startWithArgs or a repository update sets it.
     */
    private LiveValue<List<LandscapeViewItem>> items;

    /**
     * Set only in startWithArgs when the arguments already carry items, and reset to null by
     * clearItems.
     */
    private List<LandscapeViewItem> originalItems;

    /**
     * True while a repository load or an editor operation is in progress.
     */
    private final LiveValue<Boolean> loading;

    private Bundle args;

    public CategoryItemsViewModel(Application application) {
        super(application);
        AppHost host = AppHost.getInstance();
        lastEnabledState = host.getModel().getSettings().isEnabled();
        cardSelection = new Signal<>();
        navigateEvents = new LiveEvent<>();
        editedItems = new LiveEvent<>();
        itemsLiveData = new Signal<>();
        selectedItem = new Signal<>();
        stateEvents = new LiveEvent<>();
        listChanges = new LiveEvent<>();
        pendingEvents = new LiveEvent<>();
        loading = new LiveValue<Boolean>(Boolean.FALSE);
        items = new LiveValue<>(null);
        categoryRepository = new CategoryRepository();
        categoryStateObserver = new Observer<CategoryState>() {
            @Override
            public final void onChanged(CategoryState state) {
                forwardCategoryState(CategoryItemsViewModel.this, state);
            }
        };
        itemsObserver = new Observer<List<CategoryViewItem>>() {
            @Override
            public final void onChanged(List<CategoryViewItem> items) {
                forwardItems(CategoryItemsViewModel.this, items);
            }
        };
        // The title is read on first use, not here, because categoryViewItem is still null during
        // construction.
        CategoryNameProvider categoryNameProvider = new CategoryNameProvider();
        categoryName = LazyKt.lazy(categoryNameProvider);
        landscapeEditor = new LandscapeEditor();
        resultHandler = new EditResultHandler();
    }

    /**
     * Empties the shown list and drops originalItems before reloading, so the UI shows nothing
     * until onItemsUpdated publishes the fresh list.
     */
    private final void clearItems() {
        this.items.setValue(CollectionsKt.emptyList());
        originalItems = null;
        this.reloadItems();
    }

    /**
     * Returns true once per settings change: after a change it stores the new flag, so a second
     * call returns false until the setting flips again.
     */
    private final boolean didEnabledStateChange() {
        AppHost host = AppHost.getInstance();
        boolean changed = lastEnabledState != host.getModel().getSettings().isEnabled();
        if (changed) {
            AppHost currentHost = AppHost.getInstance();
            lastEnabledState = currentHost.getModel().getSettings().isEnabled();
        }
        return changed;
    }

    /**
     * These static helpers let the observers and inner callbacks reach the private handlers below.
     */
    public static final void forwardCategoryState(CategoryItemsViewModel viewModel, CategoryState state) {
        viewModel.onCategoryUpdated(state);
    }

    public static final void forwardEditResult(CategoryItemsViewModel viewModel, String s) {
        viewModel.onLandscapeEditResult(s);
    }

    public static final void forwardItems(CategoryItemsViewModel viewModel, List<CategoryViewItem> list) {
        viewModel.onItemsUpdated(list);
    }

    public static final void forwardListChange(CategoryItemsViewModel viewModel, ItemListChange change) {
        viewModel.onItemListChange(change);
    }

    /**
     * Updates still marked loading are ignored; otherwise the repository's current item list,
     * which must be present, is handled as if the items observer had fired.
     */
    private final void onCategoryUpdated(CategoryState state) {
        AppLog.log("CategoryItemsViewModel", "onCategoryUpdated:");
        if (state.loading) {
            return;
        }

        List<CategoryViewItem> value = this.categoryRepository.getItems().getValue();
        if (value == null) {
            throw new IllegalStateException("Required value was null.");
        }

        this.onItemsUpdated(value);
    }

    /**
     * Changes other than removals are passed on unchanged; a removal is applied to the shown list
     * first so observers see the shortened list before the change event.
     */
    private final void onItemListChange(ItemListChange change) {
        if (!change.removed) {
            this.listChanges.post(change);
            return;
        }

        List<LandscapeViewItem> list = this.items.getValue();
        if (list == null) {
            throw new IllegalStateException("Required value was null.");
        }

        List<LandscapeViewItem> original = this.originalItems;
        // the position is the shown list's; the original list, when there is one, and the editor's
        // category are kept in sync with removals
        list = CollectionsKt.toMutableList(list);
        // Example: with [a, b, c] shown and a removal at position 1, the new list [a, c] becomes
        // the value of items and of categoryViewItem.items.
        list.remove(change.position);
        if (original != null) {
            this.originalItems = list;
        }
        this.categoryViewItem.items = list;
        this.items.setValue(list);
        this.listChanges.post(change);
    }

    /**
     * An empty list only clears loading. Otherwise the entry with the same categoryId as this
     * screen's category is used; if none is found while the repository is still loading, it waits
     * for the next delivery, and if none is found after loading it throws.
     */
    private final void onItemsUpdated(List<CategoryViewItem> list) {
        CategoryViewItem category = null;
        AppLog.log("CategoryItemsViewModel", "onItemsUpdated: count=" + list.size());
        if (list.isEmpty()) {
            this.loading.setValue(Boolean.FALSE);
            return;
        }

        for (CategoryViewItem item : list) {
            if (Intrinsics.areEqual(this.categoryViewItem.categoryId, item.categoryId)) {
                category = item;
                break;
            }
        }

        if (category == null && this.categoryRepository.isLoading()) {
            return;
        }
        if (category == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // A category flagged hasUpdate is skipped and loading is left as it was.
        if (category.hasUpdate) {
            return;
        }

        // Identical content is not republished, which keeps observers from redrawing; the loading
        // flag is cleared all the same.
        if (Intrinsics.areEqual(this.items.getValue(), category.items)) {
            this.loading.setValue(Boolean.FALSE);
            return;
        }

        this.categoryViewItem.items = category.items;
        this.loading.setValue(Boolean.FALSE);
        this.items.setValue(category.items);
    }

    /**
     * A null id is ignored; otherwise loading is raised, a one-off handler is attached to items,
     * and a reload is started so the handler sees the refreshed list.
     */
    private final void onLandscapeEditResult(String id) {
        AppLog.log("CategoryItemsViewModel", "onLandscapeEditResult " + id);
        if (id == null) {
            return;
        }

        this.loading.setValue(Boolean.TRUE);

        // selects the edited landscape once the items are delivered
        final class SelectEditedItem implements Function1 {

            /**
             * Null lists are skipped; the first item whose landscapeId equals the edited id is
             * dispatched on selectedItem, and nothing happens if no item matches.
             */
            public final void handle(List<? extends LandscapeViewItem> items) {
                if (items != null) {
                    LandscapeViewItem found = null;
                    for (LandscapeViewItem item : items) {
                        if (Intrinsics.areEqual(item.landscapeId, id)) {
                            found = item;
                            break;
                        }
                    }
                    if (found != null) {
                        selectedItem.dispatch(found);
                    }
                }
            }

            @Override
            public Object invoke(Object value) {
                this.handle((List<? extends LandscapeViewItem>) value);
                return Unit.INSTANCE;
            }
        }
        this.items.observe(new SelectEditedItem());
        this.reloadItems();
    }

    /**
     * Loading stays true until onItemsUpdated clears it for the repository's reply, or returns
     * early while it is left set.
     */
    private final void reloadItems() {
        AppLog.log("CategoryItemsViewModel", "loadItems");
        this.loading.setValue(Boolean.TRUE);
        this.categoryRepository.load();
    }

    // moves the selection mark from the previously selected item to the given one
    private final void updateSelection(LandscapeViewItem item) {
        List<LandscapeViewItem> list = this.items.getValue();
        if (list == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // Only the first item marked selected is cleared, and a change is posted for its index so
        // the adapter redraws that row.
        int selectedIndex = -1;
        int index = 0;
        for (LandscapeViewItem listItem : list) {
            if (listItem.selected) {
                selectedIndex = index;
                break;
            }
            index++;
        }

        if (selectedIndex != -1) {
            LandscapeViewItem previous = list.get(selectedIndex);
            previous.selected = false;
            this.listChanges.post(ItemListChange.Companion.itemChanged(selectedIndex, previous));
        }

        // The match is by landscapeId because the item given here can come from an intent extra
        // rather than from this list.
        int newIndex = -1;
        index = 0;
        for (LandscapeViewItem listItem : list) {
            if (Intrinsics.areEqual(listItem.landscapeId, item.landscapeId)) {
                newIndex = index;
                break;
            }
            index++;
        }

        // an item no longer in the list (cleared for a reload) is not selected
        if (newIndex == -1) {
            return;
        }
        LandscapeViewItem viewItem = list.get(newIndex);
        viewItem.selected = true;
        // Example: with [a (selected), b] and item b, a is unmarked with change (0, a), then b is
        // marked with change (1, item); the posted change carries the given item, not the list
        // entry.
        this.listChanges.post(ItemListChange.Companion.itemChanged(newIndex, item));
    }

    public final void dismissEditor() {
        this.landscapeEditor.dismiss();
    }

    public final LandscapeEditor getEditor() {
        return this.landscapeEditor;
    }

    public final CategoryViewItem getCategory() {
        return this.categoryViewItem;
    }

    public final LiveValue<List<LandscapeViewItem>> getItemsLiveData() {
        return this.items;
    }

    /**
     * Requires the start Bundle to hold "locationName" and throws if it does not.
     */
    public final String getLocationName() {
        String string = args.getString("locationName");
        if (string == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return string;
    }

    public final boolean isGeoLocation() {
        // Bundle.getBoolean returns false when the key is missing.
        return args.getBoolean("isGeoLocation");
    }

    public final LiveValue<Boolean> getLoadingLiveData() {
        return this.loading;
    }

    /**
     * Request code 1 goes to onItemEditResult, 6 dismisses the editor, 5, 7 and 8 go to the result
     * handler, and any other code goes to throwIfDebug and is otherwise ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1) {
            if (requestCode != 5) {
                if (requestCode == 6) {
                    dismissEditor();
                    return;
                } else if (requestCode != 7) {
                    if (requestCode != 8) {
                        MiscUtils.INSTANCE.throwIfDebug(new Exception("Unknown request code"));
                        return;
                    }
                }
            }
            resultHandler.handle(requestCode, resultCode, intent);
        } else {
            this.onItemEditResult(resultCode, intent);
        }
    }

    /**
     * The enabled-state check runs before the result code is examined, so a cancelled result (code
     * 0) can still clear and reload the list.
     */
    public final void onItemEditResult(int resultCode, Intent data) {
        if (didEnabledStateChange()) {
            this.clearItems();
        }

        if (resultCode == 0) {
            return;
        }

        // Any other result must carry an "item" extra, or this throws.
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }

        Parcelable landscapeViewItem = data.getParcelableExtra("item");
        if (landscapeViewItem == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeViewItem item = (LandscapeViewItem) landscapeViewItem;
        // Result code 11 returns after the item is read, so neither the selection nor editedItems
        // changes.
        if (resultCode == 11) {
            return;
        }
        updateSelection(item);
        this.editedItems.post(item);
    }

    /**
     * While the editor is in edit mode, clicks go to the editor; otherwise a card request with
     * code 1 is posted, and its result comes back through onActivityResult to onItemEditResult.
     */
    public final void onItemClick(int position, LandscapeViewItem item) {
        AppLog.log("CategoryItemsViewModel", "onItemClick: " + item);
        EditorState editorState = landscapeEditor.getState().getValue();
        if (editorState != null && editorState.editing) {
            landscapeEditor.onItemClick(position, item);
            return;
        }
        ActivityRequest e = new ActivityRequest();
        e.requestCode = 1;
        e.extras = LandscapeCardFragment.Companion.createArgs(getLocationName(), isGeoLocation(), item, 1, null);
        this.navigateEvents.post(e);
    }

    /**
     * Only favorite items start edit mode, and only when the editor is not already editing; the
     * return value tells the caller whether the long click was consumed.
     */
    public final boolean onItemLongClick(int position, LandscapeViewItem viewItem) {
        EditorState editorState = landscapeEditor.getState().getValue();
        if (viewItem.favorite && (editorState == null || !editorState.editing)) {
            landscapeEditor.startEditMode(position, viewItem);
            return true;
        }
        return false;
    }

    public final boolean canNavigateBack() {
        return false;
    }

    public final void refresh() {
        landscapeEditor.refresh();
    }

    /**
     * Observers added with observeForever stay attached until removed, so both are removed here
     * before the repository is disposed.
     */
    public final void release() {
        resultHandler.dispose();
        categoryRepository.getItems().removeObserver(itemsObserver);
        categoryRepository.getState().removeObserver(categoryStateObserver);
        categoryRepository.dispose();
        landscapeEditor.dispose();
        editedItems.dispose();
        stateEvents.dispose();
        listChanges.dispose();
        loading.dispose();
        items.dispose();
        pendingEvents.dispose();
        navigateEvents.dispose();
        cardSelection.removeAll();
        selectedItem.removeAll();
    }

    /**
     * The arguments must contain "categoryItem" or this throws; they are also kept for
     * getLocationName and isGeoLocation.
     */
    public final void startWithArgs(Bundle args) {
        this.args = args;
        Parcelable parcelable = args.getParcelable("categoryItem");
        if (parcelable == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.categoryViewItem = (CategoryViewItem) parcelable;
        AppLog.log(TAG, "startWithArgs: " + this.getCategoryTitle());

        final class ListChangeCallback implements Function1 {

            public final void handle(ItemListChange itemListChange) {
                if (itemListChange == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                CategoryItemsViewModel.forwardListChange(CategoryItemsViewModel.this, itemListChange);
            }

            @Override
            public Object invoke(Object value) {
                this.handle((ItemListChange) value);
                return Unit.INSTANCE;
            }
        }

        // One listener is shared by the editor and the repository, so list changes from both go
        // through onItemListChange.
        EventListener listChangeListener = Listeners.of(new ListChangeCallback());
        landscapeEditor.onListChange.add(listChangeListener);
        categoryRepository.onListChange.add(listChangeListener);
        categoryRepository.start(LandscapeArgs.Companion.fromBundle(args));
        categoryRepository.getItems().observeForever(itemsObserver);
        categoryRepository.getState().observeForever(categoryStateObserver);

        EditorStateCallback editorStateCallback = new EditorStateCallback();
        landscapeEditor.getState().add(Listeners.of(editorStateCallback));

        // The editor is given a map holding only this screen's category, keyed by its id.
        Map<String, CategoryViewItem> categories = MapsKt.mapOf(TuplesKt.to(categoryViewItem.categoryId, categoryViewItem));
        landscapeEditor.setCategories(categories);
        LoadingCallback loadingCallback = new LoadingCallback();
        landscapeEditor.onLoadingChange.add(loadingCallback);
        NavigationCallback navigationCallback = new NavigationCallback();
        landscapeEditor.onNavigate.add(navigationCallback);
        CategorySelectionCallback categorySelectionCallback = new CategorySelectionCallback();
        landscapeEditor.getSelection().add(categorySelectionCallback);
        ItemsCallback itemsCallback = new ItemsCallback();
        landscapeEditor.onItemsChange.add(itemsCallback);
        landscapeEditor.setResultHandler(resultHandler);
        ResultNavigationCallback resultNavigationCallback = new ResultNavigationCallback();
        resultHandler.onOpenRequest.addListener(resultNavigationCallback);
        EditResultCallback editResultCallback = new EditResultCallback();
        resultHandler.onLandscapeEdited.addListener(editResultCallback);

        // A category that arrives without items triggers a repository load; otherwise its items
        // are shown at once and loading is cleared without waiting for the repository.
        if (categoryViewItem.items.isEmpty()) {
            this.reloadItems();
            return;
        }

        AppLog.log("CategoryItemsViewModel", "onItemsUpdated: count=" + categoryViewItem.items.size());
        this.loading.setValue(Boolean.FALSE);
        this.items.setValue(categoryViewItem.items);
        // The pristine copy is set only here, from the start arguments, and follows later
        // removals.
        this.originalItems = this.categoryViewItem.items;
    }

    public final String getCategoryTitle() {
        return this.categoryName.getValue();
    }

    @Override
    protected void onCleared() {
        this.release();
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Passes each editor state to stateEvents as is.
     */
    final class EditorStateCallback implements Function1 {

        public final void handle(EditorState it) {
            stateEvents.post(it);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((EditorState) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Copies the editor's loading flag into the shared loading value; a null flag throws.
     */
    final class LoadingCallback implements Function1 {

        public final void handle(Boolean loading) {
            if (loading == null) {
                throw new IllegalStateException("Required value was null.");
            }

            getLoadingLiveData().setValue(loading);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((Boolean) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Relays editor navigation requests to navigateEvents and throws on null.
     */
    final class NavigationCallback implements Function1 {

        public final void handle(ActivityRequest event) {
            if (event == null) {
                throw new IllegalStateException("Required value was null.");
            }

            CategoryItemsViewModel.this.navigateEvents.post(event);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((ActivityRequest) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Unlike NavigationCallback, this relays requests from the result handler without a null
     * check.
     */
    final class ResultNavigationCallback implements Function1 {

        public final void handle(ActivityRequest event) {
            CategoryItemsViewModel.this.navigateEvents.post(event);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((ActivityRequest) value);
            return Unit.INSTANCE;
        }
    }

    final class CategorySelectionCallback implements Function1 {

        public final void handle(DialogState selection) {
            CategoryItemsViewModel.this.cardSelection.dispatch(selection);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((DialogState) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Republishes the editor's item list on itemsLiveData without touching items.
     */
    final class ItemsCallback implements Function1 {

        public final void handle(List<LandscapeViewItem> items) {
            CategoryItemsViewModel.this.itemsLiveData.dispatch(items);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((List<LandscapeViewItem>) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Sends the landscape id reported by the result handler to onLandscapeEditResult, which
     * reloads the list and selects that landscape.
     */
    final class EditResultCallback implements Function1 {

        public final void handle(String landscapeId) {
            CategoryItemsViewModel.forwardEditResult(CategoryItemsViewModel.this, landscapeId);
        }

        @Override
        public Object invoke(Object value) {
            this.handle((String) value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Evaluated once by the lazy categoryName, so it needs categoryViewItem set and a non-null
     * title at the first getCategoryTitle call, and later title changes are not seen.
     */
    final class CategoryNameProvider implements Function0<String> {

        @Override
        public final String invoke() {
            String title = getCategory().title;
            if (title == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return title;
        }
    }
}
