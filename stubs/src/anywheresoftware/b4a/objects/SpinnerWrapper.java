// Replacement for the runtime library's SpinnerWrapper: a Spinner over a list of strings.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SpinnerWrapper extends ViewWrapper<Spinner> {
	private ArrayAdapter<String> items;

	@Override
	protected Spinner createView(Context context) {
		// Picking an item raises no event here, unlike the library's Spinner, which raises
		// ItemClick.
		Spinner s = new Spinner(context);
		items = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		s.setAdapter(items);
		return s;
	}

	public void Clear() {
		items.clear();
	}

	public void Add(String item) {
		items.add(item);
	}

	public void setSelectedIndex(int index) {
		getObject().setSelection(index);
	}

	public int getSelectedIndex() {
		return getObject().getSelectedItemPosition();
	}

	public void setPrompt(CharSequence prompt) {
		getObject().setPrompt(prompt);
	}
}
