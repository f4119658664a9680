// Replacement for the runtime library's ButtonWrapper: a tap raises <event>_click.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class ButtonWrapper extends TextViewWrapper<Button> {
	@Override
	protected Button createView(Context context) {
		Button b = new Button(context);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only click is raised here; the library's button also raises LongClick, Down and
				// Up.
				ba.raiseEvent(v, eventName + "_click");
			}
		});
		return b;
	}
}
