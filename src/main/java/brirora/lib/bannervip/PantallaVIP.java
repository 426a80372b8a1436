/*
 * Shows the purchase screen and returns the user's choice to the calling activity. onCreate reads
 * the intent extras and inflates the portrait or landscape layout. It then fills either the
 * subscription plans or the one-off price; the one-off price may carry a Black Friday offer. Each
 * purchase control sets RESULT_OK with an "eleccion" extra and finishes; the X just goes back. The
 * view fields are shared with GlobalLayoutListener, which runs after the first layout. It rescales
 * the texts from scaleToLicenseWidth and calls back into configureBenefitText, checkOfferFits,
 * enlargeCloseTouchArea and centerVertically. Any exception during setup simply closes the screen.
 */
package brirora.lib.bannervip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.TextViewCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PantallaVIP extends AppCompatActivity {
    // offerTextView: texto «oferta hasta ...» (null si no hay oferta con fecha de fin).
    TextView benefitText1, benefitText2, benefitText3, benefitText4, offerTextView;
    /**
     * Its width after the first layout is the base for every text size set by
     * GlobalLayoutListener.
     */
    LinearLayout benefitsContainer;
    Button primaryButton;
    /**
     * Besides closing the screen, its view tree observer hosts the one-time layout listener and it
     * is the target of the enlarged touch area.
     */
    ImageView closeButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try{
            Intent intent = getIntent();
            // A missing extra means landscape.
            boolean orientacion_vertical = intent.getBooleanExtra("portrait", false);
            // The orientation request is made before super.onCreate and setContentView; on API 26
            // exactly it is not made at all.
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                // Fuera de Android 8.0 se fija la orientación (vertical u horizontal según el sensor).
                if (orientacion_vertical) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            super.onCreate(savedInstanceState);
            //Al pulsar en comprar, se devuelve un resultado para que la activity "padre" sepa qué quiere comprar el usuario.
            if (!orientacion_vertical) {
                setContentView(R.layout.vip_landscape);
            }
            else {
                setContentView(R.layout.vip_portrait);
            }
            //Ocultar las barras del sistema.
            hideSystemBars();

            closeButton = findViewById(R.id.closeImage);
            // Indexes of benefit rows to hide; null, empty or a leading -1 hides none.
            int[] borrarElementos = intent.getIntArrayExtra("posicion_borrar");
            hideBenefits(borrarElementos);

            String precio = intent.getStringExtra("precio");
            TextView price = findViewById(R.id.conPrecio);
            price.setText(precio);

            benefitText1 = findViewById(R.id.texto1);
            benefitText2 = findViewById(R.id.texto2);
            benefitText3 = findViewById(R.id.texto3);
            benefitText4 = findViewById(R.id.texto4);
            benefitsContainer = findViewById(R.id.contenedorBeneficiosIndividuales);

            primaryButton = findViewById(R.id.comprarVip);
            // Modo suscripción: título, textos y precios propios y botones mensual/anual.
            // La elección se devuelve a la app anfitriona con un string
            // ("mensual"/"anual"/"premium"/"premium_desde_suscripcion").
            String modo = intent.getStringExtra("modo");
            // Comparing from the literal keeps a missing "modo" extra safe and means normal mode.
            boolean subscription = "suscripcion".equals(modo);
            // Fixed here so the primary button returns "mensual" in subscription mode and
            // "premium" otherwise.
            final String eleccion = subscription ? "mensual" : "premium";
            // The annual button and premium link get their listeners in both modes; they are made
            // visible here only in subscription mode and only when their price extras exist.
            Button botonAnual = findViewById(R.id.comprarAnual);
            TextView enlacePremium = findViewById(R.id.enlacePremium);
            if (subscription) {
                String precioMensual = intent.getStringExtra("precioMensual");
                String precioAnual = intent.getStringExtra("precioAnual");
                String precioPremium = intent.getStringExtra("precioPremium");
                String etiquetaAnual = intent.getStringExtra("etiquetaAnual");
                TextView tituloPantalla = findViewById(R.id.tituloPantalla);
                if (tituloPantalla != null) tituloPantalla.setText(R.string.sub_titulo);
                TextView encabezadoBeneficios = findViewById(R.id.beneficiosVipTexto);
                if (encabezadoBeneficios != null) encabezadoBeneficios.setText(R.string.sub_benefits_title);
                TextView pagoUnico = findViewById(R.id.textoPagoUnico);
                if (pagoUnico != null) pagoUnico.setVisibility(View.GONE);
                // E.g. "4,99 €" becomes "4,99 € " plus the per-month string; with no monthly price
                // the label is emptied and hidden.
                price.setText(precioMensual == null ? "" : precioMensual + " " + getString(R.string.sub_al_mes));
                if (precioMensual == null) price.setVisibility(View.GONE);
                // An empty or missing price leaves just the plan name on the button, without the "
                // · " separator.
                primaryButton.setText(getString(R.string.sub_mensual) + (precioMensual == null || precioMensual.isEmpty() ? "" : " · " + precioMensual));
                // Sin icono en los botones de suscripción.
                primaryButton.setCompoundDrawables(null, null, null, null);
                if (precioAnual != null) {
                    // E.g. price "39,99 €" and label "-33%" give "<annual name> · 39,99 €
                    // (-33%)"; each empty or missing part drops its separator too.
                    botonAnual.setText(getString(R.string.sub_anual)
                            + (precioAnual.isEmpty() ? "" : " · " + precioAnual)
                            + (etiquetaAnual == null || etiquetaAnual.isEmpty() ? "" : "  (" + etiquetaAnual + ")"));
                    botonAnual.setVisibility(View.VISIBLE);
                }
                if (precioPremium != null) {
                    // The premium price is passed as the format argument of the link string.
                    enlacePremium.setText(getString(R.string.sub_enlace_premium, precioPremium));
                    enlacePremium.setVisibility(View.VISIBLE);
                }
                // Fondos y colores propios de la suscripción.
                estilizarSuscripcion(primaryButton, botonAnual);
                // Oculta el precio suelto y apila los dos botones de plan.
                alinearRecuadroPrecio(price, primaryButton, botonAnual);
                // Etiqueta de descuento ("descuento") sobre el primer botón de plan.
                ponerInsignia(intent.getStringExtra("descuento"), primaryButton, botonAnual);
                // Texto de renovación y enlaces legales bajo el enlace premium.
                anadirEnlacesLegales(enlacePremium,
                        intent.getStringExtra("urlCondiciones"), intent.getStringExtra("urlPrivacidad"));
                findViewById(R.id.texto1).setTag("sub");
                benefitText1.setText(R.string.sub_benefits_a);
                benefitText2.setText(R.string.sub_benefits_b);
                benefitText3.setText(R.string.sub_benefits_c);
                benefitText4.setText(R.string.sub_benefits_d);
            }
            // La oferta solo se aplica a la venta normal, no a la suscripción.
            boolean debeMostrarOferta = !subscription && aplicarOferta(intent, price);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen plan travels back as the "eleccion" extra.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("eleccion", eleccion);
                    setResult( Activity.RESULT_OK, returnIntent);
                    finish();
                    // Passing 0, 0 removes the closing transition animation.
                    overridePendingTransition(0, 0);
                }
            });
            botonAnual.setOnClickListener(v -> {
                Intent returnIntent = new Intent();
                // Unlike the primary button, this always returns "anual".
                returnIntent.putExtra("eleccion", "anual");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            });
            // Desde la suscripción, paso al plan permanente.
            enlacePremium.setOnClickListener(v -> {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("eleccion", "premium_desde_suscripcion");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            });

            //Script que se ejecutará cuando se pulse en la X de salida.
            closeButton = findViewById(R.id.closeImage);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No result is set, so the caller receives the activity default,
                    // RESULT_CANCELED.
                    PantallaVIP.super.onBackPressed();
                }
            });

            // Tras el primer layout se ajustan los tamaños de texto a la pantalla.
            closeButton.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(this, orientacion_vertical, subscription, price, debeMostrarOferta));
        }
        catch (Exception e) {
            // Any failure during setup closes the screen without a result.
            finish();
        }
    }

    // Registro de depuración (desactivado).
    public static void LoggVipMensaje(String mensaje) {
    }

    // Añade bajo el enlace premium el texto de renovación y, si hay URLs, los enlaces
    // de condiciones y privacidad; encoge el texto si la línea de renovación no cabe.
	private void anadirEnlacesLegales(TextView puntos, String condiciones, String privacidad) {
		// Without a ViewGroup parent there is nowhere to insert the text, so nothing is added.
		if (puntos == null || !(puntos.getParent() instanceof ViewGroup)) return;
		ViewGroup padre = (ViewGroup) puntos.getParent();
        // Density is rounded to whole pixels, e.g. 2.75 becomes 3, so the paddings below are
        // integer multiples.
        int dInl = Math.round(getResources().getDisplayMetrics().density);
        SpannableStringBuilder s = new SpannableStringBuilder(getString(R.string.sub_renovacion));
        // condiciones antes que privacidad
        boolean hay = false;
		// Layout is the renewal text, then a new line with the links; if only privacy exists, it
		// starts that new line itself.
		if (condiciones != null && !condiciones.isEmpty()) {
			s.append("\n");
			appendLink(s, getString(R.string.sub_condiciones), condiciones);
            hay = true;
        }
        if (privacidad != null && !privacidad.isEmpty()) {
			// hay is true only when the conditions link came first, so the " · " separator appears
			// only between two links.
			s.append(hay ? "   ·   " : "\n");
			appendLink(s, getString(R.string.sub_privacidad), privacidad);
            hay = true;
        }
		TextView legales = new TextView(this);
		legales.setText(s);
		legales.setGravity(android.view.Gravity.CENTER);
        legales.setTextColor(0xB3FFFFFF);
        legales.setLinkTextColor(0xFF4FC3F7);
        legales.setHighlightColor(Color.TRANSPARENT);
        legales.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        legales.setLineSpacing(2 * dInl, 1.0f);
		try {
			legales.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_medium));
		} catch (Exception ignored) {}
        // Clickable spans only receive taps with LinkMovementMethod set; it is skipped when no
        // link was added.
        if (hay) legales.setMovementMethod(LinkMovementMethod.getInstance());
		// Only the renewal line is checked for fit; the links line is not measured.
		final String renovacion = getString(R.string.sub_renovacion);
		final float dencolo = getResources().getDisplayMetrics().density, minimoEncogido = 7f;
		// Posted because the width is known only after layout.
		legales.post(new Runnable() {
			@Override
			public void run() {
				int ancho = legales.getWidth() - legales.getPaddingLeft() - legales.getPaddingRight();
				// A width of 0 or less means no layout yet, and the size is left alone.
				if (ancho <= 0) return;
				android.text.TextPaint medidor = new android.text.TextPaint(legales.getPaint());
				float talla = legales.getTextSize();
				medidor.setTextSize(talla);
				// Se encoge en pasos de 0,5 dp hasta que la línea de renovación quepa o
				// hasta el mínimo de 7 dp.
				while (talla > minimoEncogido * dencolo && medidor.measureText(renovacion) > ancho) {
					// Each step is 0.5 dp in pixels: at density 3 a 30 px text shrinks by 1.5 px
					// until the line fits or it reaches 21 px (7 dp).
					talla -= 0.5f * dencolo;
					medidor.setTextSize(talla);
				}
				// The size is set only when it changed, so no relayout happens when the text
				// already fits.
				if (talla != legales.getTextSize()) {
					legales.setTextSize(TypedValue.COMPLEX_UNIT_PX, talla);
				}
			}
		});
        // The 20 and 44 dp side paddings match the margins given to the plan buttons.
        legales.setPadding(20 * dInl, 4 * dInl, 44 * dInl, 0);
		// Inserted right after the premium link.
		padre.addView(legales, padre.indexOfChild(puntos) + 1,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	}

    /**
     * The span covers exactly the text appended here; EXCLUSIVE_EXCLUSIVE keeps separators
     * appended later from becoming part of the link.
     */
    private void appendLink(SpannableStringBuilder destino, String texto, String url) {
        int inicio = destino.length();
        destino.append(texto);
        destino.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // Failures, such as no app able to open the URL, are caught and passed to the
                    // no-op log, so a tap then does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    LoggVipMensaje("no se pudo abrir " + url + ": " + e.getMessage());
                }
            }
        }, inicio, destino.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Fondos de la pantalla, de la tarjeta y de los botones de plan en el estilo de
    // suscripción; los iconos de los beneficios se tiñen del color de acento.
    private void estilizarSuscripcion(Button mensual, Button anual) {
        // The first child of the content frame is the root of the inflated layout.
        android.view.ViewGroup root = findViewById(android.R.id.content);
        if (root != null && root.getChildCount() > 0) {
			root.getChildAt(0).setBackgroundResource(R.drawable.bg_suscripcion_modern);
        }
		android.view.View recuadro = findViewById(R.id.frameTarjeta);
		if (recuadro != null) {
			recuadro.setBackgroundResource(R.drawable.bg_vip_card_suscripcion);
		}
		Button[] planes = {mensual, anual};
		// Both buttons are null-checked, so a layout without one of them still works.
		for (Button b : planes) {
			if (b != null) {
				b.setBackgroundResource(R.drawable.bg_btn_suscripcion_primary);
				b.setTextColor(Color.WHITE);
            }
        }
		int[] idsBeneficios = {R.id.beneficioContenedor1, R.id.beneficioContenedor2,
				R.id.beneficioContenedor3, R.id.beneficioContenedor4};
		// Only ImageView children of each benefit row are tinted; text views keep their colours.
		for (int idBenef : idsBeneficios) {
			View fila = findViewById(idBenef);
			if (fila instanceof ViewGroup) {
				ViewGroup cont = (ViewGroup) fila;
				for (int j = 0; j < cont.getChildCount(); j++) {
					if (cont.getChildAt(j) instanceof ImageView) {
						((ImageView) cont.getChildAt(j)).setColorFilter(0xFF4FC3F7);
					}
				}
            }
        }
    }

    // Quita el color de los fondos de todo el árbol de vistas. Se saltan los botones.
    private void clearBackgrounds(View v) {
        // Button subtrees keep their backgrounds, so plan and purchase buttons stay filled.
        if(v instanceof Button) {return;}
        android.graphics.drawable.Drawable bg = v.getBackground();
        if(bg instanceof LayerDrawable) {
            // mutate() gives this view its own drawable state, so the change doesn't touch other
            // views that share the same drawable.
            LayerDrawable ld = (LayerDrawable) bg.mutate();
            for(int i=0; i<ld.getNumberOfLayers(); i++) {
                android.graphics.drawable.Drawable ldr = ld.getDrawable(i);
                if(ldr instanceof GradientDrawable) {
                    ((GradientDrawable) ldr).setColor(Color.TRANSPARENT);
                }
            }
        }
        else if(bg instanceof GradientDrawable) {
            ((GradientDrawable) bg.mutate()).setColor(Color.TRANSPARENT);
        }
        // Recurses depth-first through the whole subtree.
        if(v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for(int i=0; i<vg.getChildCount(); i++) {
				clearBackgrounds(vg.getChildAt(i));
            }
        }
    }

	// Etiqueta con el descuento encima del botón anual (o del primero si el anual no se ve).
	private void ponerInsignia(String descuento, Button botonPrimer, Button botonSegundo) {
		// An empty or missing discount adds no badge.
		if (descuento == null || descuento.isEmpty() || botonPrimer == null) return;
		// The annual button is chosen only when it is visible; otherwise the badge goes over the
		// first button.
		Button base = (botonSegundo != null && botonSegundo.getVisibility() == View.VISIBLE)
				? botonSegundo : botonPrimer;
		if (!(base.getParent() instanceof LinearLayout)) return;
		LinearLayout padre = (LinearLayout) base.getParent();
		// Rounded density, so the paddings and margins are whole pixels.
		int dCab = Math.round(getResources().getDisplayMetrics().density);
		TextView chip = new TextView(this);
		chip.setText(descuento);
		chip.setTextColor(0xFF1A1200);
		chip.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		chip.setGravity(android.view.Gravity.CENTER);
		chip.setMaxLines(1);
		chip.setPadding(10 * dCab, 2 * dCab, 10 * dCab, 2 * dCab);
		GradientDrawable pastilla = new GradientDrawable();
		pastilla.setColor(0xFFFFC94D);
		chip.setBackground(pastilla);
		LinearLayout.LayoutParams posicion = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		posicion.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		// mismos márgenes 20/44 de los botones de suscripción
		posicion.leftMargin = 20 * dCab;
		posicion.rightMargin = 44 * dCab;
		posicion.topMargin = 4 * dCab;
		posicion.bottomMargin = 2 * dCab;
		chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// Inserting at the base's index places the badge just above it and pushes the button down.
		padre.addView(chip, padre.indexOfChild(base), posicion);
    }

	// Un porcentaje acabado en 1 o en 6 se baja una unidad (21 → 20).
	static int roundDiscount(int porcentaje) {
		// E.g. 36 becomes 35, 21 becomes 20 and 25 stays; negative values give a negative
		// remainder and are returned unchanged.
		if (porcentaje % 5 == 1) {
			porcentaje--;
        }
		return porcentaje;
    }

	// Oculta el precio suelto y, si el botón anual está visible en la misma fila que el
	// mensual, lo coloca encima; ambos pasan a ancho completo y el mensual queda con
	// contorno en lugar de fondo.
	private void alinearRecuadroPrecio(TextView precioD, Button botonPrimer, Button botonSegundo) {
		if (precioD != null) {
			precioD.setVisibility(View.GONE);
		}
		// Reordering only happens when the annual button is visible and shares a parent with the
		// monthly one.
		if (botonSegundo != null && botonPrimer != null && botonSegundo.getVisibility() == View.VISIBLE) {
			ViewGroup fila = (ViewGroup) botonSegundo.getParent();
			if (fila == botonPrimer.getParent()) {
				int dens = Math.round(getResources().getDisplayMetrics().density);
				// After removal, indexOfChild returns the monthly button's current index, so
				// re-adding there puts the annual button right before it.
				fila.removeView(botonSegundo);
				fila.addView(botonSegundo, fila.indexOfChild(botonPrimer));
				// Both plans get the same full width, 20/44 dp side margins, 6 dp top margin and
				// paddings.
				Button[] planes = {botonSegundo, botonPrimer};
				for (Button b : planes) {
					LinearLayout.LayoutParams parB = (LinearLayout.LayoutParams) b.getLayoutParams();
					parB.width = ViewGroup.LayoutParams.MATCH_PARENT;
					parB.leftMargin = dens * 20;
					parB.rightMargin = dens * 44;
					parB.topMargin = dens * 6;
					b.setLayoutParams(parB);
					b.setPadding(dens * 12, dens * 6, dens * 12, dens * 6);
					// Sin autoajuste del layout: tamaño fijo de 17 dp.
					TextViewCompat.setAutoSizeTextTypeWithDefaults(b, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
					b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
					// Both minimums are cleared, the TextView one and the View one, so the button
					// can be as short as its text and padding.
					b.setMinHeight(0);
					b.setMinimumHeight(0);
				}
				// The 30 dp radius and 2 dp stroke make the monthly button an outline; the annual
				// keeps the filled background.
				GradientDrawable contornoSel = new GradientDrawable();
				contornoSel.setCornerRadius(dens * 30);
				contornoSel.setStroke(dens * 2, 0xFF4FC3F7);
				contornoSel.setColor(Color.TRANSPARENT);
				botonPrimer.setBackground(contornoSel);
				botonPrimer.setTextColor(0xFF4FC3F7);
				TextView enlacePremium = (TextView) findViewById(R.id.enlacePremium);
				if (enlacePremium != null) {
					enlacePremium.setPadding(dens * 20, dens * 6, dens * 44, 0);
					// Una sola línea, encogiendo el texto entre 8 y 13 dp si hace falta.
					enlacePremium.setMaxLines(1);
					ViewGroup.LayoutParams parPremium = enlacePremium.getLayoutParams();
					parPremium.width = ViewGroup.LayoutParams.MATCH_PARENT;
					enlacePremium.setLayoutParams(parPremium);
					// Sizes from 8 to 13 dp in 1 dp steps; autosizing needs the fixed width set
					// just above.
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(enlacePremium, 8, 13, 1,
							TypedValue.COMPLEX_UNIT_DIP);
				}
			}
        }
    }

	// Devuelve el TextView visible cuyo texto es más ancho.
	public TextView getMaxWidthTextView(TextView[] textViews){
		// Hidden views are skipped; an empty array or one with no visible views returns null, and
		// on a tie the first view is kept.
		TextView maxWidthTextView = null;
		float maxWidth = 0;
		for (TextView textView : textViews) {
			if (textView.getVisibility() != View.VISIBLE) {
				continue;
			}
			float textViewWidth = measureTextWidth(textView);
			if (maxWidthTextView == null || textViewWidth > maxWidth) {
				maxWidth = textViewWidth;
				maxWidthTextView = textView;
			}
		}

		return maxWidthTextView;
	}
	/**
	 * Scales the size linearly: a text 200 px wide at 40 px, with target 300, gives 300 / 200 × 40
	 * = 60 px.
	 */
	public float calculateTextSize( TextView targetTextView , float targetTextWidth ){
		float textSize_in_px = targetTextView.getTextSize();

		float textWidth = measureTextWidth(targetTextView);
		float sizeRatio = targetTextWidth / textWidth;
		return (sizeRatio * textSize_in_px);
	}

	// Tamaño de texto con el que "Permanent license" ocuparía el ancho dado.
	final float scaleToLicenseWidth(float anchoDelManifestable) {
		float densidad = 100f;
		Paint tamPant = new Paint();
		tamPant.setTextSize(densidad);
		float anchoLineaReferencia = tamPant.measureText("Permanent license");
		float factorEscala = (anchoDelManifestable / anchoLineaReferencia) * densidad;
		return factorEscala;
	}

	/**
	 * Uses a fresh default Paint with only the view's text size, so the view's typeface and letter
	 * spacing are not counted.
	 */
	public float measureTextWidth(TextView textView){
		Paint paint = new Paint();
		float scaledTextSize = textView.getTextSize();
		paint.setTextSize( scaledTextSize );
		return paint.measureText( textView.getText().toString() );
	}


	private void hideBenefits(int[] indexArray) {
		// The -1 marker is checked only in the first position.
		if (indexArray != null && indexArray.length != 0 && indexArray[0] != -1) {
			for (int componentIndex : indexArray) {
				View componentBenefit = null;
				// Any index other than 0, 1 or 2, including 3, hides the fourth row.
				switch (componentIndex) {
					default:
						componentBenefit = findViewById(R.id.beneficioContenedor4);
						break;
					case 0:
						componentBenefit = findViewById(R.id.beneficioContenedor1);
						break;
					case 2:
						componentBenefit = findViewById(R.id.beneficioContenedor3);
						break;
					case 1:
						componentBenefit = findViewById(R.id.beneficioContenedor2);
						break;
				}
				if (componentBenefit != null) {
					componentBenefit.setVisibility(View.GONE);
				}
			}
		}
	}
	void hideSystemBars() {
		// Pantalla completa: las barras del sistema se ocultan y reaparecen de forma
		// transitoria al deslizar.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		// With decor fitting off, the layout draws behind where the system bars would be.
		WindowInsetsControllerCompat controladorInsetsVentanaActual = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		controladorInsetsVentanaActual.hide(WindowInsetsCompat.Type.systemBars());
		// The bars reappear temporarily after a swipe and hide again by themselves.
		controladorInsetsVentanaActual.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE );
	}

	// Oferta Black Friday: "OFERTA -N%" arriba, precio completo tachado delante del
	// precio, fecha de fin opcional y fondo negro con resplandor. Devuelve si se aplicó.
	private boolean aplicarOferta(Intent intent, TextView price) {
		// Nothing changes unless the full-price extra is non-empty and the campaign is
		// "black-friday"; otherwise it returns false.
		String conCompleto = intent.getStringExtra("ofertaPrecioCompleto");
		if (conCompleto != null && !conCompleto.isEmpty()) {
			int porcentaje = intent.getIntExtra("ofertaPorcentaje", 0);
			// An epoch time in milliseconds; 0 or missing means no end date is shown.
			long finOferta = intent.getLongExtra("ofertaFin", 0);
			final boolean vistoso = "black-friday".equals(intent.getStringExtra("ofertaCampana"));
			if (!vistoso) {
				return false;
			}
			TextView textoPagoUnicoOferta = findViewById(R.id.textoPagoUnico);
			// Both the one-off text and a LinearLayout parent for the price are needed; otherwise
			// it returns false without changes.
			if (textoPagoUnicoOferta != null && price.getParent() instanceof LinearLayout) {
				final LinearLayout padreOferta = (LinearLayout) price.getParent();
				Locale localeOferta = Locale.getDefault();
				int densidadOferta = Math.round(getResources().getDisplayMetrics().density);
				SpannableStringBuilder textoOferta = new SpannableStringBuilder(
						getString(R.string.vip_oferta_black_friday).toUpperCase(localeOferta));
				if (porcentaje > 0) {
					// E.g. 31 is rounded to 30 and formatted as -0.30 with the locale's percent
					// format, such as "-30%".
					String ahorro = NumberFormat.getPercentInstance(localeOferta)
							.format(-roundDiscount(porcentaje) / 100.0);
					// The +2 skips the two spaces, so only the percentage is bold.
					int inicioAhorro = textoOferta.length() + 2;
					textoOferta.append("  ").append(ahorro);
					textoOferta.setSpan(new StyleSpan(Typeface.BOLD),
							inicioAhorro, textoOferta.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				textoPagoUnicoOferta.setText(textoOferta);
				textoPagoUnicoOferta.setLetterSpacing(0.08f);
				textoPagoUnicoOferta.setAlpha(1.0f);
				textoPagoUnicoOferta.setTextColor(0xFF00E5FF);
				// Precio completo tachado, al 60% y sin sombra, delante del precio actual.
				String precioTachado = price.getText() == null ? "" : price.getText().toString();
				// The full price comes first, struck through, at 0.6 size and dimmed; two spaces
				// and the current price follow.
				SpannableStringBuilder precioPrecio = new SpannableStringBuilder(conCompleto);
				int finPrecio = precioPrecio.length();
				precioPrecio.setSpan(new StrikethroughSpan(), 0, finPrecio,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				precioPrecio.setSpan(new RelativeSizeSpan(0.6f), 0, finPrecio,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				precioPrecio.setSpan(new ForegroundColorSpan(0x99FFFFFF), 0, finPrecio,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				precioPrecio.setSpan(new CharacterStyle() {
					@Override
					public void updateDrawState(TextPaint tp) {
						// Removes the shadow for this span only, so the glow set on the view below
						// does not blur the struck-through price.
						tp.setShadowLayer(0, 0, 0, 0);
					}
				}, 0, finPrecio, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				precioPrecio.append("  ").append(precioTachado);
				price.setText(precioPrecio);
				price.setTextColor(0xFF00E5FF);
				if (vistoso) {
					// Glow radius of 6 dp in pixels.
					float glow = getResources().getDisplayMetrics().density * 6f;
					textoPagoUnicoOferta.setShadowLayer(glow, 0, 0, 0xB300E5FF);
					price.setShadowLayer(glow, 0, 0, 0xB300E5FF);
					// El resplandor puede salirse del recuadro sin cortarse.
					padreOferta.setClipChildren(false);
					padreOferta.setClipToPadding(false);
				}
				// The parent's top padding is limited to 6 dp, e.g. 18 px at density 3; a smaller
				// padding is kept.
				int margenMaximo = densidadOferta * 6;
				padreOferta.setPadding(padreOferta.getPaddingLeft(),
						Math.min(padreOferta.getPaddingTop(), margenMaximo),
						padreOferta.getPaddingRight(), padreOferta.getPaddingBottom());
				if (finOferta > 0) {
					String hastaOferta = new SimpleDateFormat(DateFormat
							.getBestDateTimePattern(localeOferta, "dMMMM"), localeOferta)
							.format(new Date(finOferta - 1));
					// This is the only place offerTextView is set; it stays null when no end date
					// exists, and GlobalLayoutListener checks for that.
					offerTextView = new TextView(this);
					offerTextView.setText(getString(R.string.vip_oferta_hasta, hastaOferta));
					offerTextView.setTextColor(0xCCFFFFFF);
					offerTextView.setGravity(Gravity.CENTER);
					applyMontserratFont(offerTextView);
					LinearLayout.LayoutParams paramsFecha = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					paramsFecha.gravity = Gravity.CENTER_HORIZONTAL;
					// El margen inferior del precio pasa, recortado, a la fecha que va debajo.
					ViewGroup.MarginLayoutParams paramsPrecio =
							(ViewGroup.MarginLayoutParams) price.getLayoutParams();
					// E.g. a 30 px price margin at density 3 gives the date 18 px, and the price
					// then gets 0.
					paramsFecha.bottomMargin = Math.min(paramsPrecio.bottomMargin, margenMaximo);
					paramsPrecio.bottomMargin = 0;
					price.setLayoutParams(paramsPrecio);
					// The date goes right below the price.
					padreOferta.addView(offerTextView, padreOferta.indexOfChild(price) + 1, paramsFecha);
				}
				if (vistoso) {
					ViewGroup raizVip = findViewById(android.R.id.content);
					if (raizVip != null && raizVip.getChildCount() > 0) {
						// The solid colour replaces the root background; clearBackgrounds then
						// makes the gradient fills below transparent so the black shows through.
						raizVip.getChildAt(0).setBackgroundColor(Color.BLACK);
						clearBackgrounds(raizVip.getChildAt(0));
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * If the font fails to load, the view keeps its default typeface.
	 */
	private void applyMontserratFont(TextView texto) {
		try {
			texto.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_medium));
		} catch (Exception ignored) {}
	}

	// Amplía la zona pulsable de la X hasta al menos 48 dp.
	final void enlargeCloseTouchArea() {
		try {
			ViewGroup raiz = findViewById(android.R.id.content);
			// A zero size means the X is not laid out yet, and nothing is done.
			if (raiz != null && closeButton != null && closeButton.getWidth() != 0 && closeButton.getHeight() != 0) {
				int[] posRaiz = new int[2];
				int[] posCierre = new int[2];
				raiz.getLocationOnScreen(posRaiz);
				closeButton.getLocationOnScreen(posCierre);
				// The rectangle must be in the content root's coordinates, because that root owns
				// the TouchDelegate.
				int x = posCierre[0] - posRaiz[0];
				int y = posCierre[1] - posRaiz[1];
				int minimo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, getResources().getDisplayMetrics());
				// E.g. 48 dp at density 3 is 144 px; a 60 px X gets 42 px on each side. A larger X
				// gets no extra.
				int extraX = Math.max(0, (minimo - closeButton.getWidth()) / 2);
				int extraY = Math.max(0, (minimo - closeButton.getHeight()) / 2);
				Rect zona = new Rect(x - extraX, y - extraY,
						x + closeButton.getWidth() + extraX, y + closeButton.getHeight() + extraY);
				// A view holds one TouchDelegate, so this replaces any earlier one on the root.
				raiz.setTouchDelegate(new TouchDelegate(zona, closeButton));
				LoggVipMensaje("zona pulsable de la X: " + zona.width() + "x" + zona.height() + " px, la X mide "
						+ closeButton.getWidth() + "x" + closeButton.getHeight());
			}
		} catch (Exception e) {
			LoggVipMensaje("no se pudo ampliar la zona pulsable de la X: " + e.getMessage());
		}
	}

	// Centra el primer hijo del contenedor entre las coordenadas verticales dadas,
	// sin salirse del alto disponible.
	final void centerVertically(FrameLayout contenedor, int arriba, int abajo) {
		if (contenedor != null && contenedor.getChildCount() != 0) {
			View hijo = contenedor.getChildAt(0);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contenedor.getLayoutParams();
			int[] pos = new int[2];
			contenedor.getLocationOnScreen(pos);
			// Start and space ignore the current margin, so repeated calls don't build up margin.
			int inicio = pos[1] - params.topMargin;
			int alturaDisponible = contenedor.getHeight() + params.topMargin;
			// Measured at the container's exact width with unbounded height to get the child's
			// natural height.
			hijo.measure(View.MeasureSpec.makeMeasureSpec(contenedor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int alturaHijo = hijo.getMeasuredHeight();
			// E.g. arriba 200, abajo 800, child 300 and start 250 give 500 - 150 - 250 = 100 px.
			// The result is clamped between 0 and the space left below the child.
			params.setMargins(0,
					Math.max(0, Math.min((arriba + abajo) / 2 - alturaHijo / 2 - inicio, alturaDisponible - alturaHijo)), 0, 0);
			contenedor.setLayoutParams(params);
		}
	}

	// Oculta el texto de fin de oferta si el botón necesita más alto del que tiene.
	final void checkOfferFits() {
		// Requires a visible offer text and a laid-out button; otherwise nothing happens.
		if (offerTextView != null && offerTextView.getVisibility() == View.VISIBLE && primaryButton.getWidth() != 0) {
			int altura = primaryButton.getHeight();
			// Remeasured at its current width with unbounded height to see how tall its new
			// content wants to be.
			primaryButton.measure(View.MeasureSpec.makeMeasureSpec(primaryButton.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// One pixel of slack absorbs rounding before the date is hidden.
			boolean noCabe = altura + 1 < primaryButton.getMeasuredHeight();
			LoggVipMensaje("oferta: boton " + altura + " px, necesita " + primaryButton.getMeasuredHeight());
			if (noCabe) {
				offerTextView.setVisibility(View.GONE);
				return;
			}
			// When it fits, a new layout pass applies the new sizes.
			primaryButton.requestLayout();
		}
	}

	// Beneficio en hasta dos líneas; el icono de la fila queda centrado con la primera línea.
	final void configureBenefitText(TextView texto) {
		// The ellipsis at the end cuts text that would need a third line.
		texto.setSingleLine(false);
		texto.setMaxLines(2);
		texto.setEllipsize(TextUtils.TruncateAt.END);
		if (texto.getParent() instanceof LinearLayout) {
			LinearLayout fila = (LinearLayout) texto.getParent();
			// Top gravity keeps the icon level with the first line, not the middle of two.
			fila.setGravity(Gravity.TOP);
			View primero = fila.getChildAt(0);
			if (primero != texto) {
				ViewGroup.LayoutParams params = primero.getLayoutParams();
				// Only a fixed, positive icon height is used; MATCH_PARENT and WRAP_CONTENT are
				// negative and skipped. E.g. line height 60 and icon 40 give a 10 px top margin.
				if (params instanceof ViewGroup.MarginLayoutParams && params.height > 0) {
					((ViewGroup.MarginLayoutParams) params).topMargin =
							Math.max(0, (texto.getLineHeight() - params.height) / 2);
					primero.setLayoutParams(params);
				}
			}
		}
	}

}
