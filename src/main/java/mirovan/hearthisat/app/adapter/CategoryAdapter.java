package mirovan.hearthisat.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.CategoryModel;

/**
 * List adapter that renders each CategoryModel's name into a category_row view. The list is held
 * by reference, so changes to it need notifyDataSetChanged().
 */
public class CategoryAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<CategoryModel> categoryItems;

    public CategoryAdapter(Activity activity, List<CategoryModel> categoryItems) {
        this.activity = activity;
        this.categoryItems = categoryItems;
    }

    @Override
    public int getCount() {
        return categoryItems.size();
    }

    @Override
    public Object getItem(int location) {
        return categoryItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.category_row, null);

        TextView name = (TextView) convertView.findViewById(R.id.category_item_name);
        name.setText(categoryItems.get(position).getName());

        return convertView;
    }
}
