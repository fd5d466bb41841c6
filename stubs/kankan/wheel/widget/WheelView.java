// A small stand-in for the unavailable kankan.wheel library, written for this app:
// a scrollable picker built on the framework's NumberPicker, with only the members the app calls.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends NumberPicker {

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Shows the adapter's items.
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		int count = adapter.getItemsCount();
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			values[i] = adapter.getItemText(i).toString();
		}
		// The old values are dropped first: NumberPicker checks them against the new range.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(count - 1);
		setDisplayedValues(values);
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}
}
