package brirora.guitarsolohd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Capa sobre el mastil; la actividad solo la declara como campo. */
public class MastilOverlayView extends View {

	public MastilOverlayView(Context context) {
		super(context);
	}

	public MastilOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
