// A small stand-in for the unavailable kankan.wheel library, written for this app:
// only what the app's WheelView needs.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		// An out-of-range index throws here, where the library gives null.
		return items[index].toString();
	}
}
