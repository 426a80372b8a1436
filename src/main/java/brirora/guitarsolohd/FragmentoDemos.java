/*
 * Lists the demo files from the "music" and "musicpremium" asset folders in one scrollable column,
 * free demos first. Each row has a play icon and a preview icon. Free rows and unlocked premium
 * rows show play, while locked premium rows show preview instead. Per-file unlock state is read
 * from the "Preferencias" shared preferences, and all premium rows are unlocked when "premium" is
 * true. Preview stores the row index and shows a rewarded ad; the reward marks that premium file
 * unlocked and rebuilds the list. Play saves mode, scroll position and tab, then finishes the
 * activity with the file name in the result intent.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;

import utilidades.ClaseUtilidad;
import utilidades.ConstantesYBancos;

public class FragmentoDemos extends Fragment implements View.OnClickListener {

    // Rows — all shown in one flat scrollable list
    String[] fileNames;
    /**
     * Row arrays share fileNames' indexing: rows below freeCount are free, and row i at or above
     * it maps to premium index i - freeCount.
     */
    ImageView[] playIcons;
    ImageView[] previewIcons;
    LinearLayout[] playContainers;
    LinearLayout[] previewContainers;
    LinearLayout listContainer;
    /**
     * Number of free rows, which is the boundary between free and premium rows.
     */
    int freeCount = 0;

    // Fields for rewarded counter
    int pendingIndex = 0; // row index of the premium demo waiting for an ad

    TextView titleView;
    ListaQueRecuerda scrollBar;
    Boolean notSet = false;

    // Premium unlock state
    String[] premiumFiles;
    /**
     * Indexed like premiumFiles. That order matches the premium part of fileNames because both
     * come from listing "musicpremium".
     */
    Boolean[] unlocked;
    int premiumCount;
    /**
     * Read in onActivityCreated; refreshList unboxes it, so it must be set before the list is
     * built.
     */
    Boolean premium;
    String[] extraFiles;

    /**
     * Places first's elements then second's, e.g. lengths 3 and 2 → 5 entries, with second
     * starting at index 3.
     */
    public static String[] combineString(String[] first, String[] second) {
        int lengthFirst = first.length;
        int lengthSecond = second.length;

        String[] result = new String[lengthFirst + lengthSecond];
        System.arraycopy(first, 0, result, 0, lengthFirst);
        System.arraycopy(second, 0, result, lengthFirst, lengthSecond);

        return result;
    }

    /**
     * Scales by screen density and rounds, e.g. 16 dp at density 2.0 → 32 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a new instance of this fragment.
     * @return A new instance of fragment FragmentoDemos.
     */
    public static FragmentoDemos newInstance() {
        return new FragmentoDemos();
    }

    /**
     * Stores the current wall-clock milliseconds under "tiempo_anuncio"; commit writes
     * synchronously.
     */
    public void PonTiempoUltimoAnuncio()
    {
        long ahoraMs = System.currentTimeMillis();
        SharedPreferences prefas= getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor dat=prefas.edit();
        dat.putLong("tiempo_anuncio",ahoraMs);
        dat.commit();
    }

    /**
     * Asks the ad library to load a rewarded ad if one is not already loaded.
     */
    public void cargaAnuncioAdMob() {
        GestorAnuncios.get().rewarded().precargaSiNecesario();
    }

    /**
     * Sets freeCount and premiumCount from the two asset folders and saves both counts to
     * preferences; when both folders are empty it shows a toast and skips saving.
     */
    public void creaListaFicheros() {
        // Load free demos then premium demos, display free first.
        String[] freeList = null;
        String[] premiumList = null;

        AssetManager assetManager = getResources().getAssets();

        try {
            freeList = assetManager.list("music");
            premiumList = assetManager.list("musicpremium");
        } catch (Exception e) {
        }

        freeCount = freeList.length;
        premiumCount = premiumList.length;

        // Free demos first, premium demos after
        fileNames = combineString(freeList, premiumList);

        if (fileNames.length == 0) {
            Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefas = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor dat = prefas.edit();
        dat.putInt("numeroDemosGratis", freeCount);
        dat.putInt("numeroDemosPremium", premiumCount);
        dat.commit();
    }

    /** Rebuilds the per-row UI (name, play button, preview button) for the
     *  demo files, showing play or preview according to the unlock state. */
    void refreshList() {
        // Real display size is read but not used by the row layout
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);

        // Drops references to the previous rows before they are rebuilt.
        playIcons = null;
        playContainers = null;
        previewIcons = null;

        // Clears existing rows so calling this again, e.g. after a reward, does not append
        // duplicates.
        listContainer.removeAllViews();
        fileNames = null;

        // Load free demos then premium demos
        String[] freeList = null;
        String[] premiumList = null;

        AssetManager assetManager = getActivity().getResources().getAssets();
        try {
            freeList = assetManager.list("music");
            premiumList = assetManager.list("musicpremium");
        } catch (Exception e) {
        }

        freeCount = freeList.length;
        premiumCount = premiumList.length;

        SharedPreferences prefas = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // Writes into unlocked, which onActivityCreated must already have sized to premiumCount.
        if (premium) {
            for (int i = 0; i < premiumCount; i++)
                unlocked[i] = true;
        } else {
            for (int i = 0; i < premiumCount; i++) {
                // The preference key for each unlock is the premium file name itself.
                unlocked[i] = prefas.getBoolean(premiumFiles[i], false);
                if (unlocked[i]) ;
            }
        }

        // Free first, premium after
        fileNames = combineString(freeList, premiumList);

        // Friendly in-app names for the demo files. Free demos sit first; premium after.
        String[] names = this.fileNames.clone();
        // Removes the first character and the last five, then swaps the level words for localized
        // strings. E.g. a 20-character name keeps characters 1 through 14.
        for (int index = 0; index < names.length; index++) {
            names[index] = names[index]
                    .substring(1, names[index].length() - 5)
                    .replace("Beginner", getString(R.string.beginner))
                    .replace("Intermediate", getString(R.string.intermediate))
                    .replace("Advanced", getString(R.string.advanced))
                    .replace("Expert", getString(R.string.expert));
        }

        // With no files at all, only the toast is shown and no rows are built.
        if (fileNames.length == 0) {
            Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor dat = prefas.edit();
        dat.putInt("numeroDemosGratis", freeCount);
        dat.putInt("numeroDemosPremium", premiumCount);
        dat.commit();

        // One entry per row, covering free and premium rows together.
        playIcons = new ImageView[fileNames.length];
        previewIcons = new ImageView[fileNames.length];
        playContainers = new LinearLayout[fileNames.length];
        previewContainers = new LinearLayout[fileNames.length];

        int basedRowMargin = dpToPx(16);
        int rowPaddingVertical = dpToPx(12);
        int buttonSize = dpToPx(32);

        // --- Build one flat, vertically-scrollable list ---
        // Each row: [fileName | playBtn | previewBtn] with a separator between.
        for (int i = 0; i < fileNames.length; i++) {

            // Separator above row
            // Create a simple 1dp line
            View line = new View(getActivity());
            // 1 dp separator above each row, inset horizontally by the row margin.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            line.setLayoutParams(lineParams);
            line.setBackgroundColor(0x1affffff); // very faint white (10% opaque)

            // Apply margins
            LinearLayout.LayoutParams inset = (LinearLayout.LayoutParams) line.getLayoutParams();
            inset.setMargins(basedRowMargin, 0, basedRowMargin, 0);

            listContainer.addView(line);

            // Outer Row container with padding and selectable background
            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setPadding(basedRowMargin, rowPaddingVertical, basedRowMargin, rowPaddingVertical);
            // Resolves the theme's selectable background so rows show touch feedback.
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            rowLayout.setBackgroundResource(outValue.resourceId);

            // 1. Text Name
            TextView nameView = new TextView(getActivity());
            nameView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.truenorg));
            nameView.setText(names[i]);
            nameView.setTextColor(getResources().getColor(R.color.blanco));
            nameView.setTextSize(16);
            nameView.setSingleLine(true);
            // Marquee scrolling only runs while the view is selected; a repeat limit of -1 repeats
            // it indefinitely.
            nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE); // Horizontal sliding text
            nameView.setMarqueeRepeatLimit(-1);
            nameView.setSelected(true);

            // Width 0 with weight 1 lets the name take whatever width the two fixed-size buttons
            // leave.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            nameView.setLayoutParams(nameParams);
            rowLayout.addView(nameView);

            // 2. Play Button
            ImageView playBtn = new ImageView(getActivity());
            playBtn.setImageResource(R.drawable.play_off_c);
            playBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // 3. Previsualizar (Ojo) Button
            ImageView previewBtn = new ImageView(getActivity());
            previewBtn.setImageResource(R.drawable.ui_pantalla_pred);
            previewBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Wrap Play Button in container
            LinearLayout playContainer = new LinearLayout(getActivity());
            playContainer.setGravity(Gravity.CENTER);
            playContainer.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
            LinearLayout.LayoutParams btnParamsPlay = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            playContainer.addView(playBtn, btnParamsPlay);

            // Wrap Preview Button in container
            LinearLayout previewContainer = new LinearLayout(getActivity());
            previewContainer.setGravity(Gravity.CENTER);
            previewContainer.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
            LinearLayout.LayoutParams btnParamsPreview = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            previewContainer.addView(previewBtn, btnParamsPreview);

            // Add both containers to the row
            rowLayout.addView(playContainer);
            rowLayout.addView(previewContainer);

            // Both icons share this fragment as listener; onClick finds the row by comparing view
            // references.
            playBtn.setOnClickListener(this);
            previewBtn.setOnClickListener(this);

            // Kept so onClick can match the tapped view and the loop below can hide one container
            // per row.
            playIcons[i] = playBtn;
            playContainers[i] = playContainer;
            previewIcons[i] = previewBtn;
            previewContainers[i] = previewContainer;

            listContainer.addView(rowLayout);
        }

        // Bottom separator
        View bottomLine = new View(getActivity());
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        bottomLine.setLayoutParams(bottomParams);
        bottomLine.setBackgroundColor(0x1affffff);
        listContainer.addView(bottomLine);

        // Apply Play vs Preview visibility defaults based on unlocked state
        for (int i = 0; i < fileNames.length; i++) {
            if (i < freeCount) {
                // Free demos: show Play, hide Preview
                previewContainers[i].setVisibility(View.GONE);
            } else {
                if (unlocked[i - freeCount]) {
                    // Premium unlocked: show Play, hide Preview
                    previewContainers[i].setVisibility(View.GONE);
                } else {
                    // Premium locked: hide Play, show Preview
                    playContainers[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When the consent key is non-empty and the ad library reports no fill because of consent, a
     * dialog offers to finish the activity instead of showing the ad. Otherwise the rewarded ad is
     * shown.
     */
    public void muestraSiProcedRewardedAdmob() {
        // Without consent for personalised ads, ask the user to go to the
        // consent screen instead of showing the rewarded ad.
        if (!ConstantesYBancos.claveDialogoPersonalizado.equals("")) {
            if (GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(getActivity())) {
                ClaseUtilidad.Logg("NO puede con personalizados");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.lib_slider_consentimiento_necesario));
                builder.setPositiveButton(getResources().getString(R.string.lib_slider_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.content.Intent i = new android.content.Intent();
                        i.putExtra(ConstantesYBancos.claveDialogoPersonalizado, true);
                        // The result intent carries the consent key set to true, and the activity
                        // closes without a transition animation.
                        getActivity().setResult(android.app.Activity.RESULT_OK, i);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.lib_slider_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                DialogoGlass.muestraDialogoGlass(builder);
                return;
            } else {
                ClaseUtilidad.Logg("Sí que puede con personalizados");
            }
        }

        // On reward, unlock the premium demo that asked for the ad and refresh the list.
        Context c = requireContext().getApplicationContext();
        boolean mostrado = GestorAnuncios.get().rewarded().muestra(getActivity(), r -> {
            SharedPreferences p = c.getSharedPreferences("Preferencias",
                    Context.MODE_PRIVATE);
            // Reads the row index saved by onClick, e.g. row 7 with freeCount 5 → premium index 2.
            // The bounds check ignores rows outside the premium range.
            int quien = p.getInt("quienPideAnuncioPlay", freeCount);
            int idx = quien - freeCount;
            if (idx >= 0 && idx < premiumCount) {
                unlocked[idx] = true;
                p.edit()
                    .putBoolean(premiumFiles[idx], true)
                    .putBoolean("haGanadoPremio", true)
                    .commit();
                // Rebuilds only while the fragment is attached, because refreshList goes through
                // getActivity.
                if (isAdded()) refreshList();
            }
        }, null);
        // No ad ready: tell the user and request another preload.
        if (!mostrado) {
            Toast.makeText(getActivity(), R.string.aun_no_hay_anuncio,
                    Toast.LENGTH_SHORT).show();
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets freeCount and premiumCount before the premium state below is read.
        creaListaFicheros();

        SharedPreferences prefas = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        premium = prefas.getBoolean("premium", false);

        // Initialize premium unlock state
        premiumFiles = null;
        extraFiles = null;
        AssetManager assetManager = getActivity().getResources().getAssets();

        try {
            premiumFiles = assetManager.list("musicpremium");
        } catch (Exception e) {
        }

        // check shared preferences to initialize unlock states
        premiumCount = premiumFiles.length;
        // One unlock flag per premium file, filled either all true or from preferences.
        unlocked = new Boolean[premiumCount];
        int unlock_count = 0;

        if (premium) {
            for (int i = 0; i < premiumCount; i++)
                unlocked[i] = true;
            unlock_count = 0;
        } else {
            for (int i = 0; i < premiumCount; i++) {
                unlocked[i] = prefas.getBoolean(premiumFiles[i], false);
                if (unlocked[i]) unlock_count++;
            }
        }

        // Preloads an ad only for a non-premium user who still has at least one locked premium
        // demo.
        if (unlock_count != premiumCount && premium == false) {
            cargaAnuncioAdMob();
        }

        titleView = (TextView) getView().findViewById(brirora.lib.social.R.id.titleListado);
        titleView.setText(getText(R.string.titulo_listado_demo));

        listContainer = (LinearLayout) getView().findViewById(brirora.lib.social.R.id.listado);
        scrollBar = (ListaQueRecuerda) getView().findViewById(R.id.scrollBarra);
        scrollBar.setSmoothScrollingEnabled(true);

        // Restores the scroll position that the play handler saved.
        scrollBar.vuelveA(prefas.getInt("scrollPantallaDemos", 0));

        // Must run after listContainer, premium and unlocked are set above, since it reads all
        // three.
        refreshList();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        // Scans every row and matches the clicked view by identity against both icon arrays.
        for (int i = 0; i < playIcons.length; i++) {

            if (v == playIcons[i]) { // PLAY demo
                SharedPreferences.Editor dat = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                dat.putInt("modo", SeleccionarModo.MODO_NOTAS);
                scrollBar.fija();
                // Saves the scroll position so the list reopens at the same place on the next
                // creation.
                dat.putInt("scrollPantallaDemos", scrollBar.paraGuardar());
                dat.putInt("tabSeleccionada", ListadoPlayParaFragmentos.PESTANA_DEMOS);
                dat.apply();

                Intent i1 = new Intent();
                i1.putExtra("nombre_archivo", fileNames[i]);
                i1.putExtra("codigo", 2313);

                // Rows at or after freeCount are premium demos.
                if (i >= freeCount) {
                    i1.putExtra("demo_premium", true);
                } else {
                    i1.putExtra("demo_premium", false);
                }

                getActivity().setResult(Activity.RESULT_OK, i1);
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);

            } else if (v == previewIcons[i]) {
                pendingIndex = i;
                SharedPreferences.Editor ed = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                // Committed before the ad is shown so the reward callback can read which row asked
                // for it.
                ed.putInt("quienPideAnuncioPlay", pendingIndex);
                ed.commit();
                muestraSiProcedRewardedAdmob();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout; its views are looked up later in onActivityCreated.
        return inflater.inflate(R.layout.listado, container, false);
    }
}
