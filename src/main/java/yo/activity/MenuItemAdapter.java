/*
 * Adapts a list of MenuItem for a list view. Rows with background 1 are disabled separators with
 * their own view type. Every other row uses one row layout, whose icon, emoji and subtitle hide
 * when unset and whose background follows its kind. The list is held by reference, so changes to
 * it show on the next refresh.
 */
package yo.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import yo.app.R;

/**
 * Shows MenuItem rows: a separator as a line, any other row with its icon or emoji, title and
 * subtitle, on the background of its kind (ad, sale).
 */
public class MenuItemAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MenuItem> items;

    public MenuItemAdapter(Context context, ArrayList<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's own id, -1 for a separator.
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so recycling never hands a separator view to a plain row or the other
        // way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).background == 1 ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators can't be clicked or selected.
        return items.get(position).background != 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MenuItem item = items.get(position);
        boolean separator = item.background == 1;
        // a view of the other kind may come back, as when the menu measures its rows
        if (view == null || (view.getId() == R.id.overflow_separator) != separator) {
            // A recycled view counts as a separator when its id is overflow_separator. A view of
            // the wrong kind is replaced by a freshly inflated one.
            view = LayoutInflater.from(context).inflate(separator ? R.layout.overflow_menu_separator : R.layout.overflow_menu_item, parent, false);
        }
        if (separator) {
            return view;
        }
        ImageView icon = view.findViewById(R.id.icon);
        // An icon of -1 means none, and the image view collapses.
        icon.setVisibility(item.icon == -1 ? View.GONE : View.VISIBLE);
        if (item.icon != -1) {
            icon.setImageResource(item.icon);
        }
        TextView emoji = view.findViewById(R.id.emoji);
        emoji.setVisibility(item.emoji == null ? View.GONE : View.VISIBLE);
        // The text is set even when hidden, so a recycled row doesn't keep an old emoji. The
        // subtitle is handled the same way.
        emoji.setText(item.emoji);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
        subtitle.setText(item.subtitle);
        // 2 gives the ad color, 3 the sale color, and anything else transparent. It is set on
        // every call because the view may come from a row of another kind.
        int background = item.background == 2 ? R.color.overflow_ad : item.background == 3 ? R.color.overflow_sale : android.R.color.transparent;
        view.setBackgroundResource(background);
        return view;
    }
}
