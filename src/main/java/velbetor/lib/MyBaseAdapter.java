package velbetor.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Adapter whose rows are inflated from one layout. A new row gets a ViewHolder (kept as the row's
 * tag) that myView_create fills; every row, new or reused, is then bound by myView_setting.
 * Subclasses give getCount.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	/**
	 * main is the row's root FrameLayout; v holds the views myView_create builds in it.
	 */
	public static class ViewHolder {
		public View[] v;
		public FrameLayout main;
	}

	private LayoutInflater inflater;
	private int layoutId;
	private int rootId;

	/**
	 * @param layoutId
	 *            the row layout
	 * @param rootId
	 *            the FrameLayout in it that holds the row's views
	 */
	public MyBaseAdapter(Context context, int layoutId, int rootId) {
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.rootId = rootId;
	}

	/**
	 * Builds the views of a new row inside holder.main.
	 */
	public abstract void myView_create(ViewHolder holder, int position);

	/**
	 * Fills the row's views for position.
	 */
	public abstract void myView_setting(ViewHolder holder, int position);

	@Override
	public Object getItem(int position) {
		// The item is just its position; subclasses look up their own data in myView_setting.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated against parent so it gets the right layout params, but not attached; the
			// list adds the row.
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.main = convertView.findViewById(rootId);
			// Runs only for a newly inflated row, with the position of its first use. Data bound
			// here would stay on the row when it is reused for another position.
			myView_create(holder, position);
			convertView.setTag(holder);
		} else {
			// A reused row always carries the holder set in the other branch, since every row
			// comes from this method.
			holder = (ViewHolder) convertView.getTag();
		}
		myView_setting(holder, position);
		return convertView;
	}
}
