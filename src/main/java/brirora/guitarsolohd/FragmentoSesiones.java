/*
 * Lists session MIDI files, or tablature MIDI files from a subfolder when the fragment was created
 * in tablature mode, and lets the user open, rename, delete or export each one. Opening a file
 * returns its relative path to the calling activity and closes it. Every export first runs
 * arreglaMidi, which merges the six per-string tracks into a single multi-channel track in a
 * temporary `_tmp.mid` file. For MP3 or OGG, encodeAndExport decodes that file with BASSMIDI and a
 * soundfont on a worker thread and encodes it into Download. Meanwhile muestraProgreso polls the
 * shared progressFraction and the cancel flag links its Cancel button to the worker. MIDI export
 * copies the temporary file instead, and both paths end in muestraDialogoExportar, which offers to
 * share the result.
 */
package brirora.guitarsolohd;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import utilidades.ConstantesYBancos;

public class FragmentoSesiones extends Fragment implements View.OnClickListener {

	private Handler handler = new Handler();
	/**
	 * Request codes for the storage permission: permissionCodeExport is used by
	 * hasExportPermission on the MIDI path, and the other two by checkPermissionAndExport for MP3
	 * and OGG.
	 */
	final int permissionCodeExport = 1305;
	final int permissionCodeMp3 = 1306;
	final int permissionCodeOgg = 1307;
	/**
	 * Set by creaListaFicheros and read by setUserVisibleHint to decide whether to show the
	 * empty-list toast.
	 */
	Boolean hasFiles = false;
	MyApplication app;
	public static final String CARPETA_TABLATURAS = "tablaturas";
	TextView titleView;
	ListaQueRecuerda scrollBar;
	/**
	 * Base names without ".mid", in directory-listing order; a row's index in buildFileList is the
	 * index used by every menu action, so this array must be rebuilt before the rows are.
	 */
	String[] fileNames;
	private LinearLayout listContainer;
	/**
	 * Filled by cargaFuenteCodificacion with one entry and passed to BASS_MIDI_StreamSetFonts; if
	 * the font fails to load, the entry stays null.
	 */
	private BASSMIDI.BASS_MIDI_FONTEX[] midi_fonts;
	private AlertDialog progressDialog;
	private ProgressBar progressBar;

	final public int FORMATO_MP3 = 0;
	final public int FORMATO_OGG = 1;
	final public int FORMATO_MID = 2;
	/**
	 * Written on the UI thread by the progress dialog's Cancel button and polled by the exporter
	 * thread on each chunk; reset when an export is cancelled and at the start of
	 * muestraDialogoExportar.
	 */
	boolean cancelRequested = false;
	/**
	 * The most recent export thread, kept so that onPause can wait for it before freeing BASS.
	 */
	private Thread exporterThread;

	/**
	 * Export progress from 0 to 1, written by the exporter thread; progress holds the same value
	 * as a whole percent for the polling thread.
	 */
	float progressFraction = 0.0f;
	int progress;

	/**
	 * Truncates rather than rounds: 0.999 gives 99, so the polling loop ends only once the
	 * fraction reaches 1.0, which gives 100.
	 */
	private int getProgressPercent() {
		return (int) (this.progressFraction * 100);
	}

	/**
	 * Converts density-independent pixels to pixels, e.g. 16 dp at density 2.75 gives 44 px.
	 */
	private int dpToPx(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Accepts "riff.mid" but rejects "riff_tmp.mid" and "riff_asset.mid", the temporary files
	 * written by arreglaMidi and importaMidi, so they never show as sessions.
	 */
	static boolean isSessionMidi(String fileName) {
		return fileName.endsWith(".mid") && !fileName.endsWith("_tmp.mid") && !fileName.endsWith("_asset.mid");
	}

	/**
	 * Shows the per-row menu as a popup anchored to the ⋮ button; the content is measured
	 * unconstrained first so its height is known before the popup is shown and the above/below
	 * choice can be made.
	 */
	private void showItemMenu(View anchor, final int position) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View content = inflater.inflate(R.layout.layout_menu_glass_sesiones, null);

		content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int menuHeight = content.getMeasuredHeight();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorY = location[1];
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Example: an anchor at y 1800 that is 100 px tall, with a 400 px menu on a 2200 px
		// screen, gives 2300 > 2200, so the menu opens above.
		boolean showAbove = (anchorY + menuHeight + anchor.getHeight()) > screenHeight;

		final PopupWindow popup = new PopupWindow(content,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setElevation(10);
		popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		content.findViewById(R.id.opcion_rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				showRenameDialog(position);
			}
		});
		content.findViewById(R.id.opcion_export_mp3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// The temporary merged file is built before the permission check; a null result
				// means the MIDI could not be read and the export stops here.
				String s = arreglaMidi(getFolderPrefix() + fileNames[position]);
				if (s != null) {
					checkPermissionAndExport(s, FORMATO_MP3);
				}
			}
		});
		content.findViewById(R.id.opcion_export_ogg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				String s = arreglaMidi(getFolderPrefix() + fileNames[position]);
				if (s != null) {
					checkPermissionAndExport(s, FORMATO_OGG);
				}
			}
		});
		content.findViewById(R.id.opcion_export_midi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// MIDI export checks permission before building the temporary file. The true flag
				// makes arreglaMidi add the controller and program-change events, so the exported
				// file carries those settings on its own.
				if (!hasExportPermission()) return;
				String s = arreglaMidi(getFolderPrefix() + fileNames[position], true);
				try {
					muestraDialogoExportar(s, FORMATO_MID);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		content.findViewById(R.id.opcion_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				confirmDelete(position);
			}
		});

		if (showAbove) {
			popup.setAnimationStyle(R.style.Animation_Popup_UnrollUp);
			// showAsDropDown places the popup below the anchor; moving it up by the menu height
			// plus the anchor height puts its bottom at the anchor's top, and the extra 10 px
			// overlaps slightly.
			popup.showAsDropDown(anchor, 0, -(menuHeight + anchor.getHeight()) + 10);
		} else {
			popup.setAnimationStyle(R.style.Animation_Popup_UnrollDown);
			popup.showAsDropDown(anchor, 0, -20);
		}
	}

	/**
	 * Program numbers indexed by the "pack_elegido" preference; getSelectedProgram uses them for
	 * the ProgramChange events of a MIDI export.
	 */
	private static final int[] programNumbers = {
		24, 25, 27, 29, 27, 105, 25, 30, 27, 26
	};

	/**
	 * Stateless filter applied to every event of the decode stream. It rewrites controller 68 into
	 * event type 22, with parameter 2 when the controller value is 64 or more and 0 otherwise. The
	 * low byte of param is the controller and the next byte is its value, so 0x5044 means
	 * controller 68 with value 80 and becomes 2. Returning true keeps every event.
	 */
	private static final BASSMIDI.MIDIFILTERPROC midiFilter = new BASSMIDI.MIDIFILTERPROC() {
		@Override
		public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT event, boolean seeking, Object user) {
			if (event.event == BASSMIDI.MIDI_EVENT_CONTROL && (event.param & 0xFF) == 68) {
				event.event = 22;
				event.param = ((event.param >> 8) & 0xFF) >= 64 ? 2 : 0;
			}
			return true;
		}
	};

	/**
	 * Called by the exporter thread with values from 0 to 1 and by the polling thread to reset the
	 * value to 0.
	 */
	private void setProgressFraction(final float progress) {
		this.progressFraction = progress;
	}

	/**
	 * An index outside the table falls back to 4: a stored 9 gives 26, while a stored 12 is
	 * replaced by 4 and gives 27.
	 */
	private int getSelectedProgram() {
		int idx = getActivity().getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE).getInt("pack_elegido", 4);
		if (idx < 0 || idx >= programNumbers.length) idx = 4;
		return programNumbers[idx];
	}

	/**
	 * The callback runs after the user confirms a new name, and looks up fileNames[position] at
	 * that moment.
	 */
	private void showRenameDialog(final int position) {
		DialogoGlass.muestraRenombrar(getActivity(), fileNames[position], nuevoNombre -> {
			File dir = getActivity().getFilesDir();
			// The result of renameTo is ignored. The list is rebuilt from disk either way, so it
			// shows what actually happened. A name that another session has is not taken, as the
			// rename would replace that session.
			File appDir = new File(dir, getFolderPrefix() + fileNames[position] + ".mid");
			File newFile = new File(dir, getFolderPrefix() + nuevoNombre + ".mid");
			if (appDir.exists() && !newFile.exists()) {
				appDir.renameTo(newFile);
			}
			creaListaFicheros();
			buildFileList();
		});
	}

	/**
	 * Saves the list's scroll position and the current tab under the same preference keys that
	 * onActivityCreated reads. It then returns a path relative to the files directory, e.g.
	 * "tablaturas/riff.mid", and closes the activity without a transition.
	 */
	private void returnSelectedFile(int position) {
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE).edit();
		scrollBar.fija();
		editor.putInt(isTablaturaMode() ? "scrollPantallaTablaturas" : "scrollPantallaSesiones", scrollBar.paraGuardar());
		editor.putInt("tabSeleccionada", isTablaturaMode() ? ListadoPlayParaFragmentos.PESTANA_TABLATURAS
				: ListadoPlayParaFragmentos.PESTANA_SESIONES);
		editor.apply();

		Intent data = new Intent();
		data.putExtra("nombre_archivo", getFolderPrefix() + fileNames[position] + ".mid");
		data.putExtra("codigo", 2311);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Creates the instance without arguments, so isTablaturaMode is false and the root files
	 * directory is listed.
	 */
	public static FragmentoSesiones newInstance() {
		return new FragmentoSesiones();
	}

	/**
	 * Stores a true flag under the CARPETA_TABLATURAS key, which isTablaturaMode reads.
	 */
	public static FragmentoSesiones newInstanceTablaturas() {
		FragmentoSesiones f = new FragmentoSesiones();
		Bundle args = new Bundle();
		args.putBoolean(CARPETA_TABLATURAS, true);
		f.setArguments(args);
		return f;
	}

	/**
	 * Guards against showing a dialog on a finishing activity. After a confirmed delete, the toast
	 * appears only if File.delete succeeded, and the list is rebuilt from disk in both cases.
	 */
	private void confirmDelete(final int position) {
		if (getActivity() == null || getActivity().isFinishing()) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete);
		builder.setMessage(getString(R.string.confirm_delete_session, fileNames[position]));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File file = new File(getActivity().getFilesDir(), getFolderPrefix() + fileNames[position] + ".mid");
				if (file.delete()) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
				}
				creaListaFicheros();
				buildFileList();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		DialogoGlass.muestraDialogoGlass(builder);
	}

	/**
	 * Rebuilds every row from fileNames. In tablature mode an import row comes first, then each
	 * file gets a divider and a row, and one divider closes the list. A row's click returns that
	 * file, and its ⋮ button opens the item menu; finalI captures the index for both.
	 */
	void buildFileList() {
		listContainer.removeAllViews();
		int accentColor = getResources().getColor(R.color.blanco);
		int px16 = dpToPx(16);
		int px12 = dpToPx(12);

		// Fila de importar al principio solo en tablaturas
		if (isTablaturaMode()) {
			LinearLayout importRow = new LinearLayout(getActivity());
			importRow.setOrientation(LinearLayout.HORIZONTAL);
			importRow.setGravity(Gravity.CENTER_VERTICAL);
			importRow.setPadding(px16, px12, px16, px12);
			TypedValue outValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			importRow.setBackgroundResource(outValue.resourceId);

			TextView importText = new TextView(getActivity());
			importText.setText("+  " + getString(R.string.importar_tablatura));
			importText.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_accent));
			importText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			importText.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.truenorg));
			importText.setSingleLine(true);
			importText.setEllipsize(android.text.TextUtils.TruncateAt.END);
			importRow.addView(importText, new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			importRow.setOnClickListener(v -> ImportaGuitarPro.abreSelector(this));
			listContainer.addView(importRow);
		}

		// Returning here also skips the closing divider, so an empty list shows only the import
		// row in tablature mode or nothing at all.
		if (fileNames == null || fileNames.length == 0) return;

		for (int i = 0; i < fileNames.length; i++) {
			// Separador
			View divider = new View(getActivity());
			divider.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
			divider.setBackgroundColor(0x1affffff);
			((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(px16, 0, px16, 0);
			listContainer.addView(divider);

			// Fila del archivo
			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(px16, px12, px16, px12);
			TypedValue outValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			row.setBackgroundResource(outValue.resourceId);

			// Nombre (marquee si es largo)
			final TextView nameText = new TextView(getActivity());
			nameText.setText(fileNames[i]);
			nameText.setTextColor(accentColor);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			nameText.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.truenorg));
			nameText.setSingleLine(true);
			nameText.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 scrolls forever. The marquee only runs on a selected or focused
			// TextView, which is why setSelected(true) is needed.
			nameText.setMarqueeRepeatLimit(-1);
			nameText.setSelected(true);
			nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(nameText);

			// Botón ⋮
			final int finalI = i;
			int btnSize = dpToPx(36);
			final ImageView moreBtn = new ImageView(getActivity());
			moreBtn.setImageResource(R.drawable.ic_more_vert);
			moreBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			TypedValue btnOutValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, btnOutValue, true);
			moreBtn.setBackgroundResource(btnOutValue.resourceId);
			moreBtn.setLayoutParams(new LinearLayout.LayoutParams(btnSize, btnSize));
			row.addView(moreBtn);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnSelectedFile(finalI);
				}
			});
			moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemMenu(v, finalI);
				}
			});

			listContainer.addView(row);
		}

		View lastDivider = new View(getActivity());
		lastDivider.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
		lastDivider.setBackgroundColor(0x1affffff);
		listContainer.addView(lastDivider);
	}

	@Override
	public void onClick(View arg0) {
	}

	void setCancelRequested(boolean value) {
		this.cancelRequested = value;
	}

	boolean isCancelRequested() {
		return this.cancelRequested;
	}

	/**
	 * Exports at once when versionMayor33 is true or the permission is already granted. Otherwise
	 * it asks for the permission, directly or after a rationale dialog, using a request code per
	 * format, and this call does not start the export.
	 */
	void checkPermissionAndExport(String name, final int format) {
		if (ConstantesYBancos.versionMayor33()) {
			encodeAndExport(name, format);
			return;
		}
		int writeStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.permiso_exportar));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (format == FORMATO_MP3) {
							ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeMp3);
						} else {
							ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeOgg);
						}
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				DialogoGlass.muestraDialogoGlass(builder);
			} else {
				if (format == FORMATO_MP3) {
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeMp3);
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeOgg);
				}
			}
		} else {
			encodeAndExport(name, format);
		}
	}

	/**
	 * Returns true only when the export can go ahead now. Otherwise it starts a permission
	 * request, directly or through the rationale dialog, and returns false so the caller stops.
	 */
	boolean hasExportPermission() {
		if (ConstantesYBancos.versionMayor33()) return true;
		int perm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm == PackageManager.PERMISSION_GRANTED) return true;
		if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeExport);
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.permiso_exportar));
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCodeExport);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		});
		DialogoGlass.muestraDialogoGlass(builder);
		return false;
	}

	/**
	 * Removes every "_tmp" and ".mid" from the name, so "riff_tmp.mid" becomes "riff" and
	 * "my_tmpsong_tmp.mid" becomes "mysong"; the output goes to Download under that name.
	 */
	private boolean encodeAndExport(String orig_name, final int format) {
		final String name = orig_name.replace("_tmp", "").replace(".mid", "");
		int freq = 44100;

		// BASS is set up only when it isn't running, which happens after onPause has freed it. A
		// failed init or start shows a toast and returns before any progress dialog opens.
		if (BASS.BASS_IsStarted() == 0) {
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, 4);
			BASS.BASS_SetConfig(53, 4);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 1);
			if (!BASS.BASS_Init(-1, freq, 0)) {
				Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (!BASS.BASS_Start()) {
				Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// The progress dialog and its polling thread start before the worker, so the two run side
		// by side.
		muestraProgreso();

		exporterThread = new Thread(new Runnable() {
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocateDirect(20000);
				// The stream is decode-only, so BASS_ChannelGetData pulls samples from it instead
				// of playing them. The path joins the files directory with the temporary name that
				// arreglaMidi returns.
				int stream = BASSMIDI.BASS_MIDI_StreamCreateFile(getActivity().getFilesDir() + "/" + orig_name, 0, 0, BASS.BASS_STREAM_DECODE, 0);
				BASSMIDI.BASS_MIDI_StreamSetFilter(stream, true, midiFilter, null);
				// The soundfont is loaded for each export and freed at the end of both the normal
				// and the cancel path.
				int idFuenteMidi = cargaFuenteCodificacion();
				BASSMIDI.BASS_MIDI_StreamSetFonts(stream, midi_fonts, BASSMIDI.BASS_MIDI_FONT_EX | 1);
				ExportSession byteConversor = new ExportSession(getActivity().getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE), stream);

				// conversor_length is the byte size of 25 ms of audio and conversion_factor is
				// milliseconds per byte. If 25 ms were 4410 bytes, a full chunk would advance the
				// session by 25 ms, and a 2205-byte final chunk by 12.5 ms.
				int conversor_length = ExportSession.bytesForMillis(stream, 25.0F);
				float conversion_factor = (float) 25 / conversor_length;

				// enc stays 0 for any other format. The encoder is attached to the decode stream,
				// so each GetData call also feeds it and the file is written as decoding goes on.
				int enc = 0;
				if (format == FORMATO_MP3) {
					enc = BASSenc_MP3.BASS_Encode_MP3_StartFile(stream, null, 0, Environment.getExternalStorageDirectory() + "/Download/" + name + ".mp3");
				} else if (format == FORMATO_OGG) {
					enc = BASSenc_OGG.BASS_Encode_OGG_StartFile(stream, null, 0, Environment.getExternalStorageDirectory() + "/Download/" + name + ".ogg");
				}

				float progreso;
				long length = BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE); // # of bytes
				int count;

				// Each pass reads one 25 ms chunk and sets progress to position divided by length,
				// e.g. 2,000,000 of 8,000,000 bytes gives 0.25. A negative count marks the end of
				// the stream and breaks the loop only after that last progress update.
				while (true) {
					if (!isCancelRequested()) {
						count = BASS.BASS_ChannelGetData(stream, buffer, conversor_length);
						if (count > 0) {
							byteConversor.advance(count * conversion_factor);
						}
						progreso = 1.0f * BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE) * 1f / length * 1;
						setProgressFraction(progreso);
						if (count < 0) break;
					} else {
						// On cancel, the flag is cleared for the next export. The encoder is
						// stopped before the stream and font are freed. The fraction goes to 1
						// so the progress thread ends and closes its dialog. Then the partial
						// audio file and the temporary MIDI are deleted, and no share dialog
						// appears.
						setCancelRequested(false);
						BASSenc.BASS_Encode_Stop(stream);
						byteConversor.finish();
						BASS.BASS_ChannelStop(stream);
						BASS.BASS_StreamFree(stream); // free the MIDI stream
						BASS.BASS_StreamFree(enc);
						BASSMIDI.BASS_MIDI_FontFree(idFuenteMidi);
						setProgressFraction(1f);
						String fileName = "";
						if (format == FORMATO_MP3) {
							fileName = Environment.getExternalStorageDirectory() + "/Download/" + name + ".mp3";
						} else if (format == FORMATO_OGG) {
							fileName = Environment.getExternalStorageDirectory() + "/Download/" + name + ".ogg";
						}
						try {
							File file = new File(fileName).getAbsoluteFile();
							file.delete();
							getActivity().deleteFile(orig_name);
						} catch (Exception e) {
						}
						return;
					}
				}

				// On normal completion the temporary MIDI is deleted. The encoder is stopped
				// before the stream is freed, as in the cancel branch, and then the share dialog
				// is offered.
				app.deleteFile(orig_name);
				BASSenc.BASS_Encode_Stop(stream);
				byteConversor.finish();
				BASS.BASS_ChannelStop(stream);
				BASS.BASS_StreamFree(stream); // free the MIDI stream
				BASS.BASS_StreamFree(enc);
				BASSMIDI.BASS_MIDI_FontFree(idFuenteMidi);
				try {
					// This is safe to call from the worker thread, since muestraDialogoExportar
					// only builds a path and then reaches the UI thread through a timer and
					// runOnUiThread.
					muestraDialogoExportar(name, format);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		exporterThread.start();

		// Every path returns false, whether or not the export started; the callers in this class
		// ignore the result.
		return false;
	}

	/**
	 * Builds the merged file without the extra controller and program events.
	 */
	public String arreglaMidi(String name) {
		return arreglaMidi(name, false);
	}

	/**
	 * Reads name.mid and removes index 7 three times, which drops the tracks at 7, 8 and 9 as
	 * later ones shift down. Tracks 1 to 6 are then merged into one track, track i+1 going to
	 * channel i, and only note, pitch-bend and controller events are kept. The six source tracks
	 * are removed and the merged track is appended after track 0. Fewer than seven tracks makes
	 * pistas.get fail, which shows a toast and returns null.
	 */
	public String arreglaMidi(String name, boolean deshabilitaEfectos) {
		File file = new File(getActivity().getFilesDir() + "/" + name + ".mid");
		MidiFile midi = null;
		MidiTrack pistaUnida;
		try {
			midi = new MidiFile(file);
		} catch (IOException e) {
			Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			return null;
		}
		midi.removeTrack(7);
		midi.removeTrack(7);
		midi.removeTrack(7);
		List<MidiTrack> pistas = midi.getTracks();
		pistaUnida = new MidiTrack();
		int mapeado[] = {0, 1, 2, 3, 4, 5};
		for (int i = 0; i < mapeado.length; i++) {
			int canal = mapeado[i];
			try {
				for (MidiEvent evento : pistas.get(i + 1).getEvents()) {
					if (evento instanceof NoteOn || evento instanceof NoteOff ||
							evento instanceof PitchBend ||
							evento instanceof Controller) {
						((ChannelEvent) evento).setChannel(canal);
						pistaUnida.insertEvent(evento);
					}
				}
				// Following MIDI's registered-parameter scheme, controllers 101 and 100 at tick 0
				// select the parameter and controllers 6 and 38 at tick 1 set its value, so the
				// selection comes first; the program change sets the instrument on each channel.
				if (deshabilitaEfectos) {
					pistaUnida.insertEvent(new Controller(0, canal, 101, 0));
					pistaUnida.insertEvent(new Controller(0, canal, 100, 0));
					pistaUnida.insertEvent(new Controller(1, canal, 6, 2));
					pistaUnida.insertEvent(new Controller(1, canal, 38, 0));
					pistaUnida.insertEvent(new ProgramChange(0, canal, getSelectedProgram()));
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		for (int i = 0; i < mapeado.length; i++) {
			midi.removeTrack(1);
		}
		midi.addTrack(pistaUnida);
		// The temporary file always goes directly in the files directory under the base name, so
		// "tablaturas/riff" becomes "riff_tmp.mid". A write error is only printed, and the name is
		// still returned.
		File fileTmp = new File(getActivity().getFilesDir(), new File(name).getName() + "_tmp.mid");
		try {
			midi.writeToFile(fileTmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileTmp.getName();
	}

	/**
	 * Loads the soundfont asset for the preset chosen by "pack_elegido" (default 0) and fills a
	 * single FONTEX entry with every source and destination field set to 0. On failure it returns
	 * 0 and leaves midi_fonts[0] null.
	 */
	public int cargaFuenteCodificacion() {
		String preset = ConstantesYBancos.dameNombrePresetPorNumero(
				getActivity().getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE).getInt("pack_elegido", 0));
		int midifont = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getActivity().getAssets(), preset), 0);
		midi_fonts = new BASSMIDI.BASS_MIDI_FONTEX[1];
		if (midifont == 0) return midifont;
		midi_fonts[0] = new BASSMIDI.BASS_MIDI_FONTEX();
		midi_fonts[0].font = midifont;
		midi_fonts[0].spreset = 0;
		midi_fonts[0].sbank = 0;
		midi_fonts[0].dbank = 0;
		midi_fonts[0].dpreset = 0;
		midi_fonts[0].dbanklsb = 0;
		return midifont;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listado, container, false);
		return v;
	}

	/**
	 * Uses two passes, first counting the matching names and then filling them, so fileNames is
	 * exactly the right size. The tablature subfolder is listed in that mode and the files
	 * directory otherwise. A missing folder gives null, which becomes an empty list, and
	 * "riff.mid" is stored as "riff".
	 */
	public void creaListaFicheros() {
		String[] archivos;
		if (isTablaturaMode()) {
			File dir = new File(getActivity().getFilesDir(), CARPETA_TABLATURAS);
			archivos = dir.list();
		} else {
			archivos = getActivity().fileList();
		}
		if (archivos == null) archivos = new String[]{};
		int count = 0;
		for (int i = 0; i < archivos.length; i++) {
			if (isSessionMidi(archivos[i])) {
				count++;
			}
		}
		fileNames = new String[count];
		int j = 0;
		for (int i = 0; i < archivos.length; i++) {
			if (isSessionMidi(archivos[i])) {
				fileNames[j] = archivos[i].replace(".mid", "");
				j++;
			}
		}
		if (fileNames.length == 0) {
			hasFiles = false;
		} else {
			hasFiles = true;
		}
	}

	/**
	 * Rebuilds tracks 1 to 6, keeping only NoteOn (forced to velocity 127) and NoteOff, all on
	 * channel 0; the switch sends track k to outPistas[k - 1]. The six originals are removed and
	 * the rebuilt tracks are appended in reverse, so old track 6 comes first, and the result is
	 * written to name_asset.mid. tracks.get(k) needs at least seven tracks.
	 */
	public String importaMidi(String name) {
		File origin = new File(getActivity().getFilesDir() + "/" + name + ".mid");
		MidiFile midi = null;
		try {
			midi = new MidiFile(origin);
		} catch (IOException e) {
			Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			return null;
		}
		List<MidiTrack> tracks = midi.getTracks();
		int cuerdas = 6;
		MidiTrack[] outPistas = new MidiTrack[cuerdas];
		for (int i = 0; i < outPistas.length; i++) outPistas[i] = new MidiTrack();
		int canalOfPista[] = {0, 0, 0, 0, 0, 0};
		for (int k = 1; k < (cuerdas + 1); k++) {
			for (MidiEvent evento : tracks.get(k).getEvents()) {
				if (evento instanceof NoteOn) {
					NoteOn note_on = (NoteOn) evento;
					note_on.setChannel(canalOfPista[k - 1]);
					note_on.setVelocity(127);
					switch (k) {
						case 1:
							outPistas[0].insertEvent(note_on);
							break;
						case 2:
							outPistas[1].insertEvent(note_on);
							break;
						case 3:
							outPistas[2].insertEvent(note_on);
							break;
						case 4:
							outPistas[3].insertEvent(note_on);
							break;
						case 5:
							outPistas[4].insertEvent(note_on);
							break;
						case 6:
							outPistas[5].insertEvent(note_on);
							break;
					}
				} else if (evento instanceof NoteOff) {
					NoteOff note_off = (NoteOff) evento;
					note_off.setChannel(canalOfPista[k - 1]);
					switch (k) {
						case 1:
							outPistas[0].insertEvent(note_off);
							break;
						case 2:
							outPistas[1].insertEvent(note_off);
							break;
						case 3:
							outPistas[2].insertEvent(note_off);
							break;
						case 4:
							outPistas[3].insertEvent(note_off);
							break;
						case 5:
							outPistas[4].insertEvent(note_off);
							break;
						case 6:
							outPistas[5].insertEvent(note_off);
							break;
					}
				}
			}
		}
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);

		midi.addTrack(outPistas[5]);
		midi.addTrack(outPistas[4]);
		midi.addTrack(outPistas[3]);
		midi.addTrack(outPistas[2]);
		midi.addTrack(outPistas[1]);
		midi.addTrack(outPistas[0]);
		File midiFile = new File(getActivity().getFilesDir() + "/" + name + "_asset.mid");
		try {
			midi.writeToFile(midiFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return midiFile.getName();
	}

	/**
	 * Resets the cancel flag. For MP3 or OGG it only builds the Download path; for MIDI it copies
	 * the temporary file there with "_tmp" removed, e.g. "riff_tmp.mid" to "Download/riff.mid",
	 * and deletes the temporary file. After 150 ms it asks on the UI thread whether to share the
	 * file.
	 */
	public void muestraDialogoExportar(String name, final int format) throws IOException {
		setCancelRequested(false);
		String nombre = "";
		if (format == FORMATO_MP3) {
			nombre = Environment.getExternalStorageDirectory() + "/Download/" + name + ".mp3";
		} else if (format == FORMATO_OGG) {
			nombre = Environment.getExternalStorageDirectory() + "/Download/" + name + ".ogg";
		} else {
			FileChannel src = new FileInputStream(getActivity().getFilesDir() + "/" + name).getChannel();
			FileChannel dest = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + name.replace("_tmp", "")).getChannel();
			try {
				src.transferTo(0, src.size(), dest);
			} catch (IOException e) {
				if (src != null) {
					src.close();
				}
				if (dest != null) {
					dest.close();
				}
				e.printStackTrace();
			}
			getActivity().deleteFile(name);
			nombre = Environment.getExternalStorageDirectory() + "/Download/" + name.replace("_tmp", "");
		}
		final String finalName = nombre;
		// Muestra el diálogo tras 150 ms
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				final Activity activity = getActivity();
				// The fragment can detach between the timer thread and the UI thread, so the same
				// checks are made in both.
				if (activity == null || activity.isFinishing() || !isAdded()) return;
				// Cambiar al subproceso de la interfaz de usuario para manejar la interacción con el usuario
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded() || getActivity() == null) return;

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setMessage(getResources().getString(R.string.location_message) + finalName + "\n\n" + getResources().getString(R.string.share_mp3_ask));
						builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								File imagePath = new File(finalName);
								// Shares through the FileProvider authority with a MIME type
								// chosen per format; GestorAnuncios is told a chooser is open
								// before it starts.
								Uri newFile = FileProvider.getUriForFile(getActivity(),"brirora.guitar.solo.hd.provider", imagePath);
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								if (format == FORMATO_MP3) {
									shareIntent.setType("audio/mp3");
								} else if (format == FORMATO_OGG) {
									shareIntent.setType("audio/ogg");
								} else {
									shareIntent.setType("audio/mid");
								}
								shareIntent.putExtra(Intent.EXTRA_STREAM, newFile);
								GestorAnuncios.get().setEligiendoArchivos(true);
								startActivity(Intent.createChooser(shareIntent, getString(R.string.share_mp3)));
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						if (!getActivity().isFinishing()) {
							DialogoGlass.muestraDialogoGlass(builder);
						}
					}
				});
			}
		}, 150);
	}

	/**
	 * Shows a dialog that can't be dismissed by tapping outside, whose only button sets the cancel
	 * flag. A thread reads the percent every 100 ms and posts it to the bar through
	 * progressHandler. At 100 it dismisses the dialog and resets both progress values to 0, so the
	 * next export starts from zero.
	 */
	public void muestraProgreso() {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.layout_progreso_glass, null);

		progressBar = dialoglayout.findViewById(R.id.barraProgresoHorizontal);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.mytheme);
		builder.setView(dialoglayout);
		builder.setCancelable(false);

		builder.setNegativeButton(
				getString(R.string.cancelButtonText),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setCancelRequested(true);
					}
				});
		progressDialog = DialogoGlass.muestraDialogoGlass(builder);

		// Lanzar thread para leer el progreso cada 100 ms
		new Thread(
				new Runnable() {
					public void run() {
						while (progress < 100) {
							progress = getProgressPercent();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Actualiza la barra de progreso
							progressHandler.post(
									new Runnable() {
										public void run() {
											if (progressBar != null) {
												progressBar.setProgress(progress);
											}
										}
									});
						}
						if (progress >= 100) {
							// Cerrar el diálogo de progreso automáticamente
							final AlertDialog toDismiss = progressDialog;
							progressHandler.post(
									new Runnable() {
										public void run() {
   											Activity activity = getActivity();
											if (toDismiss != null && toDismiss.isShowing() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
												toDismiss.dismiss();
											}
										}
									});
							setProgressFraction(0);
							progress = 0;
						}
					}
				})
						.start();
	}

	private Handler progressHandler = new Handler();

	/**
	 * Loads the file names before any view work. It then finds the views and restores the scroll
	 * position saved for the current mode, using the keys written by returnSelectedFile, and only
	 * then builds the rows.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplicationContext();

		creaListaFicheros();

		titleView = (TextView) getView().findViewById(brirora.lib.social.R.id.titleListado);
		titleView.setText(getText(R.string.listadoSessions));
		listContainer = (LinearLayout) getView().findViewById(brirora.lib.social.R.id.listado);
		scrollBar = getView().findViewById(R.id.scrollBarra);
		scrollBar.setSmoothScrollingEnabled(true);


		SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE);
		scrollBar.vuelveA(prefs.getInt(isTablaturaMode() ? "scrollPantallaTablaturas" : "scrollPantallaSesiones", 0));

		buildFileList();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Shows the empty-list toast only in session mode, because tablature mode always has its
	 * import row.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isAdded() && isVisibleToUser && !hasFiles && !isTablaturaMode()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.no_files, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * BASS is stopped and freed on every pause, which is why encodeAndExport checks BASS_IsStarted
	 * and sets it up again on the next export.
	 */
	@Override
	public void onPause() {
		app.ejecutaTask(new Runnable() {
			public void run() {
				// An export still decoding finishes before BASS is freed under it.
				try {
					if (exporterThread != null) exporterThread.join();
				} catch (InterruptedException e) {
				}
				BASS.BASS_Stop();
				BASS.BASS_Free();
			}
		});
		super.onPause();
	}

	/**
	 * Handles the file picked after the import row called ImportaGuitarPro.abreSelector; once the
	 * import completes, the list is rebuilt only if the fragment is still attached.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ImportaGuitarPro.CODIGO && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
			ImportaGuitarPro.importa(getActivity(), intent.getData(), () -> {
				if (!isAdded()) return;
				creaListaFicheros();
				buildFileList();
			});
		}
	}

	/**
	 * Prepended to names to form paths relative to the files directory, e.g. "tablaturas/riff.mid"
	 * in tablature mode and "riff.mid" otherwise.
	 */
	String getFolderPrefix() {
		return isTablaturaMode() ? CARPETA_TABLATURAS + "/" : "";
	}

	/**
	 * True only for instances made by newInstanceTablaturas.
	 */
	boolean isTablaturaMode() {
		return getArguments() != null && getArguments().getBoolean(CARPETA_TABLATURAS, false);
	}
}
