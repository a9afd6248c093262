package velbetor.lib;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup that builds its content through getView and shows it at once at the anchor, w x h in
 * design pixels (see Velbetor_UI.createPopupWindow).
 */
public abstract class MyPopupWindow {
	/**
	 * The shown popup; subclasses dismiss it.
	 */
	protected PopupWindow win;

	public MyPopupWindow(Context context, Velbetor_UI ui, View anchor, int w, int h) {
		// getView runs before win is assigned, so win is still null there and subclass fields hold
		// their defaults.
		win = ui.createPopupWindow(anchor, w, h, getView(ui));
	}

	/**
	 * Builds the popup's content. It runs inside this constructor, before the subclass's field
	 * initializers.
	 */
	public abstract View getView(Velbetor_UI ui);
}
