package brirora.guitarsolohd;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import brirora.guitar.solo.hd.R;

import utilidades.ActividadConRotacion;

/**
 * Listado de canciones (peticion 11 de GuitarSoloHDActivity): pestanas de demos (0), sesiones (1)
 * y tablaturas (2). Abre en la ultima pestana elegida ("tabSeleccionada", que guardan los
 * fragmentos al elegir un archivo); los fragmentos fijan el resultado y cierran; atras cancela.
 */
public class ListadoPlayParaFragmentos extends ActividadConRotacion {

	static final int PESTANA_DEMOS = 0;
	static final int PESTANA_SESIONES = 1;
	static final int PESTANA_TABLATURAS = 2;
	private static final int[] TITULOS = {R.string.pestana_demos, R.string.pestana_sesiones, R.string.pestana_tablaturas};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listado_play);
		ViewPager paginas = findViewById(R.id.paginasListado);
		// Con BEHAVIOR_SET_USER_VISIBLE_HINT cada fragmento sabe cuando se ve su pestana
		// (FragmentoSesiones avisa entonces de que no hay archivos).
		paginas.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
			@Override
			public Fragment getItem(int posicion) {
				if (posicion == PESTANA_DEMOS) return FragmentoDemos.newInstance();
				if (posicion == PESTANA_SESIONES) return FragmentoSesiones.newInstance();
				return FragmentoSesiones.newInstanceTablaturas();
			}

			@Override
			public int getCount() {
				return TITULOS.length;
			}

			@Override
			public CharSequence getPageTitle(int posicion) {
				return getString(TITULOS[posicion]);
			}
		});
		if (savedInstanceState == null) {
			int pestana = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE).getInt("tabSeleccionada", PESTANA_DEMOS);
			if (pestana >= 0 && pestana < TITULOS.length) paginas.setCurrentItem(pestana, false);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}
}
