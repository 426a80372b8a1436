package brirora.lib.bannervip;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runs once after the first layout and sizes the texts from the benefits container width, so they
 * scale with the screen.
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PantallaVIP activity;
    private final boolean portrait;
    final boolean subscription;
    private final TextView priceText;
    private final boolean offerApplied;
    GlobalLayoutListener(PantallaVIP screen, boolean vertical, boolean isSubscription, TextView price, boolean offer) {
        this.activity = screen;
        this.portrait = vertical;
        this.subscription = isSubscription;
        this.priceText = price;
        this.offerApplied = offer;
    }

    @Override
	public void onGlobalLayout() {
        // Removed first, so the size changes below, which trigger new layouts, don't run this
        // again.
        activity.closeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int width = activity.benefitsContainer.getWidth();
        // A partir del ancho del contenedor de beneficios se calcula un tamaño de texto
        // común para todos los beneficios; el resto de textos se escala desde él.
        TextView[] largosTextos = new TextView[4];
        largosTextos[0] = activity.benefitText1;
        largosTextos[1] = activity.benefitText2;
        largosTextos[2] = activity.benefitText3;
        largosTextos[3] = activity.benefitText4;
        float estiraRecuadros = activity.scaleToLicenseWidth((float) width);
		// Benefit text is sized so "Permanent license" would span 55% (portrait) or 45%
		// (landscape) of the container width. Example: if scaleToLicenseWidth returns 75 px,
		// portrait gives 41.25 px.
		float factor_tamano = estiraRecuadros * (portrait ? 0.55f : 0.45f);

        for (TextView s : largosTextos) {
            s.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano);
            activity.configureBenefitText(s);

        }

        activity.benefitsContainer.setPadding(activity.benefitsContainer.getPaddingLeft(),
                activity.benefitsContainer.getPaddingTop(),
                Math.round(1.5f * factor_tamano),
                activity.benefitsContainer.getPaddingBottom());

        // tituloPantalla, beneficiosVipTexto and textoPagoUnico must exist in both layouts, since
        // they are used without null checks.
        TextView tituloPantalla = activity.findViewById(R.id.tituloPantalla);
        // En horizontal el título va en una sola línea.
        String tituloVip = activity.getString(subscription ? R.string.sub_titulo : R.string.titulo_texto);
        if(!portrait) {
            tituloPantalla.setText(tituloVip.replace("\n"," "));
        }
        else {
            tituloPantalla.setText(tituloVip);
        }
		// Tamaño de encabezado de beneficios, precio, botón y X.
		float tamano_grande = factor_tamano * 1.16f;
        TextView beneficiosVipTexto = activity.findViewById(R.id.beneficiosVipTexto);
        beneficiosVipTexto.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano_grande);
        if (portrait) {
            tituloPantalla.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano * 1.36f);
        } else {
            tituloPantalla.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano * 1.56f);
        }
        if(!portrait) {
            TextView textoPagoUnico = activity.findViewById(R.id.textoPagoUnico);
			textoPagoUnico.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano);
        }
        else {
            TextView textoPagoUnico = activity.findViewById(R.id.textoPagoUnico);
			textoPagoUnico.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano * 0.9f);
        }
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano_grande);
		// Con oferta, el texto de fin de oferta va al 0,8× y luego se comprueba que
		// cabe; si no, se oculta.
		if (offerApplied && activity.offerTextView != null) {
			activity.offerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor_tamano * 0.8f);
			// Posted so the check sees the button after the new text sizes are laid out.
			activity.primaryButton.post(() -> activity.checkOfferFits());
		}
		// In subscription mode the plan button text size is left as set during onCreate.
		if(!subscription) {
			activity.primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano_grande);
		}
		// La X toma el tamaño del encabezado.
		FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) activity.closeButton.getLayoutParams();
		closeParams.width = (int) (tamano_grande);
		closeParams.height = (int) (tamano_grande);
		// El icono del botón comprar se ajusta al tamaño nuevo del texto.
		Drawable[] primaryMonthlyButtonIcon = activity.primaryButton.getCompoundDrawablesRelative();
		// Index 0 of the relative drawables is the start icon. Only that one is kept, resized to a
		// square of the header size.
		if(primaryMonthlyButtonIcon[0] != null) {
			primaryMonthlyButtonIcon[0].setBounds(0,0,(int)tamano_grande, (int)tamano_grande);
			activity.primaryButton.setCompoundDrawablesRelative(primaryMonthlyButtonIcon[0], null, null, null);
		}
        activity.closeButton.setLayoutParams(closeParams);
		// Tras el layout se amplía la zona pulsable de la X.
		activity.closeButton.post(new EnlargeTouchRunnable(this));
        if(!portrait) {
            // En horizontal se ajusta el separador vertical entre beneficios y compra.
            FrameLayout separadorVerticalPantallaVIPNormalHorizontal = activity.findViewById(R.id.frameTarjeta);
            LinearLayout contenedorBeneficios = activity.findViewById(R.id.beneficiosLinear);
			View separador = activity.findViewById(R.id.espacioDummy);
			if (separador != null) {
				LinearLayout.LayoutParams paramsSep = (LinearLayout.LayoutParams) separador.getLayoutParams();
				// Example: a 46.4 px header gives a 109 px spacer.
				paramsSep.height = (int) (tamano_grande * 2.35f);
				separador.setLayoutParams(paramsSep);
			}
            if (separadorVerticalPantallaVIPNormalHorizontal != null
                    && contenedorBeneficios != null
                    && activity.primaryButton != null) {
                // Posted so the divider is sized after the new text sizes have been laid out.
                separadorVerticalPantallaVIPNormalHorizontal.post(
                        new DividerSizeRunnable(this, contenedorBeneficios, separadorVerticalPantallaVIPNormalHorizontal, factor_tamano)
                );
            }
        }
    }
}
