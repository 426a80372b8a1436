package brirora.guitarsolohd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Vista propia; la actividad solo la declara como campo. */
public class CustomView extends View {

	public CustomView(Context context) {
		super(context);
	}

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
