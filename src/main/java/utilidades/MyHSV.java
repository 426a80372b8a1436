package utilidades;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView del mastil. El dedo sobre el mastil toca notas (las arrastra el
 * contenido), asi que la vista no se desplaza con el toque: solo por codigo
 * (scrollTo / setScrollX, p. ej. desde el navegador del mastil).
 */
public class MyHSV extends HorizontalScrollView {

	public MyHSV(Context context) {
		super(context);
	}

	public MyHSV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHSV(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Los toques siguen hasta el mastil.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
