/*
 * Starts the main activity as the launcher would and checks what its start-up path can raise: the
 * splash, tour and card screens, the prompts, the ad breaks, the remote config and the VIP screen.
 * Each launch is set up in shared preferences before the start, with the launch count, the
 * first-run date and flags. The process-wide singletons for ads, billing and MisAcordes are reset
 * by reflection before and after every test, so each test runs as a fresh install. Screens the
 * activity starts for a result are rebuilt from the intent it sent, and their result is fed back,
 * so the whole round trip runs inside one test.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.bannervip.PantallaVIP;
import brirora.lib.iap.GestorCompras;
import brirora.lib.notificaciones.NotificacionReceiver;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.sliderinstrumento.SelectorInstrumento;

// Splash, first-run tour, what's new, reminders, rating prompt, ads, remote config and the VIP
// screen, each driven from the main activity as the launcher starts it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class EnganchesTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    @Before
    public void otraApp() throws Exception {
        // The ad clock and the billing state are kept for the process; each test is a new install.
        for (Class<?> c : new Class<?>[]{GestorAnuncios.class, GestorCompras.class, MisAcordes.class}) {
            // Clears each class's static instancia field. Each of the three classes must declare
            // it, or getDeclaredField throws and the test fails before it starts.
            Field instancia = c.getDeclaredField("instancia");
            instancia.setAccessible(true);
            instancia.set(null, null);
        }
    }

    @After
    public void libera() throws Exception {
        // Closes the activities first, so none of their timers can act on a fresh singleton, and
        // only then resets the singletons.
        ActividadPrincipal.cierra();
        // The paid user that a test makes is not left to the test classes after this one.
        otraApp();
    }

    /**
     * Registers the controller with ActividadPrincipal, so cierra closes the activity after the
     * test.
     */
    private static <T extends Activity> T guarda(ActivityController<T> c) {
        return ActividadPrincipal.guarda(c).get();
    }

    private static SharedPreferences prefs() {
        return ActividadPrincipal.preferencias();
    }

    /** A later launch: the stored launch count is {@code ejecuciones}, the tour already seen. */
    private static void lanzamiento(int ejecuciones, boolean novedadesVistas) {
        // commit writes synchronously, so the activity built next reads these values.
        prefs().edit().putInt("ejecuciones", ejecuciones).putBoolean("tutorial_mostrado", true).commit();
        // novedadesVistas true marks the what's-new card as seen; false lets this launch show it.
        RuntimeEnvironment.getApplication().getSharedPreferences("novedades", Context.MODE_PRIVATE)
                .edit().putBoolean("novedades_tablaturas", novedadesVistas).commit();
    }

    /** Starts the activity and runs its splash timer's task, as the launcher and 3.1 s would. */
    private static GuitarSoloHDActivity arranca(Intent intent) {
        // Waiting on the task thread and the looper before the splash task lets setup's own audio
        // and timers settle first.
        GuitarSoloHDActivity a = guarda(Robolectric.buildActivity(GuitarSoloHDActivity.class, intent).setup());
        ActividadPrincipal.esperaAudio();
        // The splash timer's task is run directly, not after 3.1 s of wall clock.
        new StartupTimerTask(a).run();
        ActividadPrincipal.esperaAudio();
        return a;
    }

    private static GuitarSoloHDActivity arranca() {
        return arranca(null);
    }

    private static String mensaje(Dialog d) {
        // android.R.id.message holds an alert dialog's message; a dialog without it gives null.
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // The screen the main activity started, built from the intent it sent.
    private static <T extends Activity> T abre(GuitarSoloHDActivity a, Class<T> clase, int codigo) {
        ShadowActivity.IntentForResult pedido;
        do {
            // The system's permission screen may be asked for too (reminders, 4th launch on).
            pedido = shadowOf(a).getNextStartedActivityForResult();
            assertNotNull(clase.getSimpleName() + " was not started", pedido);
        } while (pedido.intent.getComponent() == null);
        assertEquals(clase.getName(), pedido.intent.getComponent().getClassName());
        // The request code must match too, since the activity tells its results apart by it.
        assertEquals(codigo, pedido.requestCode);
        // Rebuilt from the very intent that was sent and registered for closing after the test.
        return guarda(Robolectric.buildActivity(clase, pedido.intent).setup());
    }

    private static void devuelve(GuitarSoloHDActivity a, Activity pantalla) {
        // The screen must have finished itself, as it does once a button has set its result.
        assertTrue(pantalla.isFinishing());
        // getIntent is the intent the screen was started with, so the result lands on the main
        // screen's pending request.
        shadowOf(a).receiveResult(pantalla.getIntent(), shadowOf(pantalla).getResultCode(),
                shadowOf(pantalla).getResultIntent());
        ActividadPrincipal.esperaAudio();
    }

    @Test
    public void theNeckTakesTouchesOnlyOnceTheSplashHides() {
        prefs().edit().putBoolean("tutorial_mostrado", true).commit();
        GuitarSoloHDActivity a = guarda(Robolectric.buildActivity(GuitarSoloHDActivity.class).setup());
        // The main looper is not run until the splash task below: the splash timer, 3.1 s later
        // on the wall clock, could otherwise have hidden it already on a slow machine.
        ActividadPrincipal.esperaTareas();
        View mastil = a.findViewById(R.id.piano_solo);
        // The square at index 2 × frets per string + 5, on the string that cuerdaSuena(2) checks
        // below.
        Cuadrado c = a.squares[2 * GuitarSoloHDActivity.fretsPerString + 5];
        // The square's centre, in the neck view's own coordinates.
        float x = c.x + c.ancho / 2f, y = c.y + c.alto / 2f;

        assertEquals(View.VISIBLE, a.animacionSplash.isVisible());
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, x, y);
        // While the splash shows, a down on the neck sounds no string.
        assertFalse(a.midi.cuerdaSuena(2));
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_UP, x, y);

        new StartupTimerTask(a).run();
        // One second of looper time lets the splash finish hiding.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, a.animacionSplash.isVisible());
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, x, y);
        // The same down after the splash sounds the string.
        assertTrue(a.midi.cuerdaSuena(2));
    }

    private static MaterialShowcaseView pasoDelTour(Activity a) {
        // Tour steps are added to the window's decor view. The first one found is the current
        // step; null means none is left.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) return (MaterialShowcaseView) decor.getChildAt(i);
        return null;
    }

    @Test
    public void theFirstRunTourWalksOverTheMainButtonsOnce() throws Exception {
        GuitarSoloHDActivity a = arranca();
        assertTrue(prefs().getBoolean("tutorial_mostrado", false));
        // 1200 ms of looper time lets the first step appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        int[] botones = {R.id.selectorModos, R.id.play, R.id.cambiarGuitarra, R.id.botonEfectos, R.id.botonJack};
        // The private objetivos field is read to check which view each step points at.
        Field objetivos = MaterialShowcaseView.class.getDeclaredField("objetivos");
        objetivos.setAccessible(true);
        for (int id : botones) {
            MaterialShowcaseView paso = pasoDelTour(a);
            assertNotNull("no tour step for " + a.getResources().getResourceEntryName(id), paso);
            View[] v = (View[]) objetivos.get(paso);
            assertSame(a.findViewById(id), v[0]);
            // An up near the step's top-left corner dismisses it; 200 ms later the next step is in
            // place.
            ActividadPrincipal.toca(paso, MotionEvent.ACTION_UP, 1, 1);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // After the five steps, none is left.
        assertNull(pasoDelTour(a));

        // The next launch never shows the tour again.
        GuitarSoloHDActivity otra = arranca();
        // The same wait as on the first launch, so a step would have appeared if one were coming.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(pasoDelTour(otra));
    }

    @Test
    public void whatsNewShowsOnceOnALaterLaunch() throws Exception {
        // A stored count of 1, with the tour seen and the card not seen.
        lanzamiento(1, false);
        arranca();
        Dialog novedades = ShadowDialog.getLatestDialog();
        assertNotNull(novedades);
        assertTrue(novedades.isShowing());
        // The title is looked for among all text views of the dialog's window, not only its
        // message view.
        assertTrue(textos(novedades.getWindow().getDecorView()).contains(texto(R.string.whats_new_title)));

        // Its own-promo mark is cleared, so only the card's "shown once" keeps it away.
        otraApp();
        arranca();
        // The latest dialog is still the same object, so the second start showed no card.
        assertSame(novedades, ShadowDialog.getLatestDialog());
    }

    private static List<String> textos(View v) {
        // Collects the text of this view and, depth first, of all views under it.
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        return r;
    }

    @Test
    public void remindersAreRegisteredFromTheFourthLaunchAndOneOpensTheMainScreen() throws Exception {
        SharedPreferences recordatorios = RuntimeEnvironment.getApplication()
                .getSharedPreferences("notificaciones_lib", Context.MODE_PRIVATE);
        // A stored count of 2: this start is the third, too early for reminders, so the stored
        // events stay an empty JSON array.
        lanzamiento(2, true);
        arranca();
        assertEquals("[]", recordatorios.getString("eventos", "[]"));

        // This launch found ejecuciones = 3: the fourth.
        GuitarSoloHDActivity a = arranca();
        // Eight reminder events are stored on the fourth launch, and notification permission is
        // asked for on the same start.
        assertEquals(8, new org.json.JSONArray(recordatorios.getString("eventos", "[]")).length());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // Granted, then eleven days without use: the daily check sends a reminder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Marks the last use as 11 days back.
        recordatorios.edit().putLong("ultimo_uso", System.currentTimeMillis() - 11 * DIA).commit();
        // The receiver is called directly with an empty intent, as the daily check would reach it.
        new NotificacionReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> enviadas = shadowOf(nm).getAllNotifications();
        // Exactly one notification is sent, with the first guitar reminder's title.
        assertEquals(1, enviadas.size());
        assertEquals(texto(R.string.titulo_01_notificacion_guitarra),
                enviadas.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notification's content intent opens the main activity, and the test starts the
        // activity from that very intent.
        Intent abre = shadowOf(enviadas.get(0).contentIntent).getSavedIntent();
        assertEquals(GuitarSoloHDActivity.class.getName(), abre.getComponent().getClassName());
        GuitarSoloHDActivity abierta = arranca(abre);
        assertFalse(abierta.isFinishing());
        assertTrue(abierta.autoScroll);
        assertNotNull(abierta.findViewById(R.id.piano_solo));
    }

    @Test
    public void withNoInterstitialToShowTheRatingPromptOrElseTheVipOfferComes() throws Exception {
        // A stored count of 6 and a first run four days back. This is past ControlVoto's 5
        // launches and 3 days, and with no prompt recorded the last request reads as 0, so this
        // start may ask.
        lanzamiento(6, true);
        prefs().edit().putLong("fecha_primera_ejecucion", System.currentTimeMillis() - 4 * DIA)
                // Set when effects were touched: the next return to the main screen is an ad break.
                .putBoolean("efectos_tocados", true).commit();
        GuitarSoloHDActivity a = arranca();
        Dialog voto = ShadowDialog.getLatestDialog();
        assertNotNull(voto);
        assertTrue(voto.isShowing());
        assertEquals(texto(R.string.voto_mensaje), mensaje(voto));
        // The break takes the flag, so it does not trigger a second time.
        assertFalse(prefs().getBoolean("efectos_tocados", true));
        // The prompt was the break: no VIP offer at start right after it.
        assertFalse(abrioVip(a));

        // The next break, the rating having just been asked: the own promo, the VIP screen.
        otraApp();
        prefs().edit().putBoolean("efectos_tocados", true).commit();
        // This time no splash task is run; the VIP request is looked for right after setup.
        GuitarSoloHDActivity b = guarda(Robolectric.buildActivity(GuitarSoloHDActivity.class).setup());
        ActividadPrincipal.esperaAudio();
        // The rating was asked moments ago, so ControlVoto's 3-day wait keeps it back, and the
        // break goes to the VIP screen.
        assertTrue(abrioVip(b));
    }

    private static boolean abrioVip(Activity a) {
        boolean vip = false;
        ShadowActivity.IntentForResult pedido;
        // Drains all pending requests and is true if any of them starts PantallaVIP with code 359.
        while ((pedido = shadowOf(a).getNextStartedActivityForResult()) != null)
            vip |= pedido.requestCode == 359 && pedido.intent.getComponent() != null
                    && pedido.intent.getComponent().getClassName().equals(PantallaVIP.class.getName());
        return vip;
    }

    @Test
    public void freeUsersKeepTheBannerSlotAndPaidUsersGetNoAdBreak() throws Exception {
        GuitarSoloHDActivity libre = ActividadPrincipal.arranca().get();
        View banner = libre.findViewById(R.id.barrasuperior);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(libre.premium);

        // Only a test can make the user paid.
        Field paga = GestorCompras.class.getDeclaredField("premium");
        paga.setAccessible(true);
        paga.setBoolean(GestorCompras.get(), true);
        lanzamiento(6, true);
        // Stores the paid flag as well, with the same launch state that gives a free user the
        // rating prompt and an ad break.
        prefs().edit().putBoolean("premium", true)
                .putLong("fecha_primera_ejecucion", System.currentTimeMillis() - 4 * DIA)
                .putBoolean("efectos_tocados", true).commit();
        Dialog antes = ShadowDialog.getLatestDialog();
        GuitarSoloHDActivity pagado = guarda(Robolectric.buildActivity(GuitarSoloHDActivity.class).setup());
        ActividadPrincipal.esperaAudio();
        assertTrue(pagado.premium);
        assertEquals(View.INVISIBLE, pagado.findViewById(R.id.barrasuperior).getVisibility());
        // No dialog came up on this start, neither a prompt nor an offer.
        assertSame(antes, ShadowDialog.getLatestDialog());

        // A paid user's splash has its own 3 s timer (wall clock) and no start-up offer.
        for (int i = 0; i < 50 && !pagado.autoScroll; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(pagado.autoScroll);
        // Then one second of looper time lets the splash hide.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, pagado.animacionSplash.isVisible());

        // Nothing in the picker is locked for a paid user: clean electric is chosen at once.
        ActividadPrincipal.toca(pagado.findViewById(R.id.cambiarGuitarra));
        // The picker is started with request code 358.
        SelectorInstrumento picker = abre(pagado, SelectorInstrumento.class, 358);
        ViewGroup pantalla = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The screen's second child, then its first child, then that view's first card: clean
        // electric.
        ActividadPrincipal.toca(((ViewGroup) ((ViewGroup) pantalla.getChildAt(1)).getChildAt(0)).getChildAt(0));
        devuelve(pagado, picker);
        // Once the picker's result is handled, the static chosen pack is 4.
        assertEquals(4, GuitarSoloHDActivity.packElegido);
    }

    /**
     * The single request that the start-up sends for the remote config.
     */
    private static final String URL_CONFIG = "https://config.example/apps_config/json/guitarsolohd.json";

    /** Requests that finished in the app's Volley queue, by URL. */
    private static List<String> peticionesTerminadas() throws Exception {
        VolleySingleton v = VolleySingleton.getInstance(RuntimeEnvironment.getApplication());
        Field cola = VolleySingleton.class.getDeclaredField("cola");
        cola.setAccessible(true);
        List<String> terminadas = new ArrayList<>();
        ((RequestQueue) cola.get(v)).addRequestEventListener((Request<?> r, int evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                synchronized (terminadas) {
                    terminadas.add(r.getUrl());
                }
            }
        });
        return terminadas;
    }

    @Test
    public void theRemoteConfigGoesThroughVolleyAndItsFailureKeepsTheStoredTimings() throws Exception {
        List<String> terminadas = peticionesTerminadas();
        // Preset timings and a network slot, to show that a failed download leaves them untouched.
        prefs().edit().putLong("t_sin_anuncios", 90000).putInt("pos0", 1).commit();
        ActividadPrincipal.arranca().get();
        // No network here: the request fails and Volley delivers the error on the main thread.
        for (int i = 0; i < 100 && terminadas.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one request finished, and it is the config request.
        assertEquals(List.of(URL_CONFIG), terminadas);
        ActividadPrincipal.esperaAudio();
        assertEquals(90000, prefs().getLong("t_sin_anuncios", 0));
        assertEquals(1, prefs().getInt("pos0", -5));
        // A failure records no download time.
        assertEquals(0, prefs().getLong("t_ultima_descarga_servidor", 0));

        // Within the expiry hour of a download, no request is sent.
        prefs().edit().putLong("t_ultima_descarga_servidor", System.currentTimeMillis() - 600000).commit();
        terminadas.clear();
        ActividadPrincipal.arranca().get();
        // One second of wall clock, in which a request would have finished if one had been sent.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(terminadas.isEmpty());
    }

    private static void respuesta(GuitarSoloHDActivity a, String json) throws Exception {
        // The private processAdResponse is called by reflection with a response made up here, with
        // no network involved.
        Method m = GuitarSoloHDActivity.class.getDeclaredMethod("processAdResponse", JSONObject.class);
        m.setAccessible(true);
        m.invoke(a, new JSONObject(json));
    }

    @Test
    public void aServerResponseStoresItsTimingsAndNetworkOrder() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // An estado of "2" stores nothing, not even the first network slot.
        respuesta(a, "{\"estado\":\"2\",\"mensaje\":{}}");
        assertFalse(prefs().contains("pos0"));

        respuesta(a, "{\"estado\":\"1\",\"mensaje\":{\"tiempoSinAnuncios\":\"120000\","
                + "\"tiempoSinAnunciosFinal\":\"50000\",\"tiempoSinAnunciosInicial\":\"20000\","
                + "\"primeraRed\":\"UNITY\",\"segundaRed\":\"ADMOB\",\"terceraRed\":\"OTRA\","
                + "\"primeraRedFinal\":\"FBAN\",\"segundaRedFinal\":\"UNITY\",\"terceraRedFinal\":\"ADMOB\","
                + "\"siAnuncioHome\":\"1\",\"siAnuncioFinal\":\"0\","
                + "\"urlImagenCross\":\"https://img.example/x.png\",\"urlCrossGP\":\"https://app.example/y\"}}");
        SharedPreferences p = prefs();
        assertEquals(120000, p.getLong("t_sin_anuncios", 0));
        assertEquals(50000, p.getLong("t_sin_anuncios_final", 0));
        assertEquals(20000, p.getLong("t_sin_anuncios_inicial", 0));
        // The expected values of the slots pos0 to pos9 for the two network orders in the
        // response. A slot that the response does not fill reads −1.
        int[] orden = {1, 0, -1, -1, -1, 2, 1, 0, -1, -1};
        for (int i = 0; i < 10; i++) assertEquals("pos" + i, orden[i], p.getInt("pos" + i, -5));
        // siAnuncioHome is stored under anuncio_inicial_nuevo and siAnuncioFinal under
        // anuncio_final.
        assertEquals(1, p.getInt("anuncio_inicial_nuevo", -5));
        assertEquals(0, p.getInt("anuncio_final", -5));
        assertEquals("https://img.example/x.png", p.getString("direccionImagen", null));
        assertEquals("https://app.example/y", p.getString("direccionAplicacionGP", null));
        // A successful response records the time of the download.
        assertTrue(p.getLong("t_ultima_descarga_servidor", 0) > 0);
        // The new timings also reach the ad manager's live config, not only the stored
        // preferences.
        assertEquals(120000, GestorAnuncios.get().config().sinAnuncios);
        assertEquals(20000, GestorAnuncios.get().config().sinAnunciosInicial);
    }

    @Test
    public void theStartUpVipOfferFromTheFourthLaunchEndsInThePurchaseWithoutResponseNotice() {
        // A stored count of 3, so this start is the fourth launch.
        lanzamiento(3, true);
        GuitarSoloHDActivity a = arranca();
        PantallaVIP vip = abre(a, PantallaVIP.class, 359);
        assertFalse("the VIP screen closed itself", vip.isFinishing());
        assertNotNull(vip.findViewById(R.id.comprarVip));
        vip.findViewById(R.id.comprarVip).performClick();
        // Buying sets RESULT_OK with "premium" as the choice.
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        assertEquals("premium", shadowOf(vip).getResultIntent().getStringExtra("eleccion"));
        devuelve(a, vip);

        // The test gets no billing response, so the main screen shows the no-response notice and
        // the user stays free.
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        assertEquals(texto(brirora.lib.iap.R.string.iap_compra_sin_respuesta), mensaje(aviso));
        assertFalse(a.premium);
    }

    @Test
    public void aLockedInstrumentFindsNoRewardedAdAndTheVipScreenOpensFromThePickerAndFromSettings() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        a.findViewById(R.id.cambiarGuitarra).performClick();
        SelectorInstrumento picker = abre(a, SelectorInstrumento.class, 358);
        // Clean electric, the first card, is the one locked instrument: only its card has the VIP
        // badge.
        ViewGroup pantalla = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The carousel of instrument cards: the screen's second child, then its first child.
        ViewGroup carrusel = (ViewGroup) ((ViewGroup) pantalla.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < carrusel.getChildCount(); i++) {
            ViewGroup t = (ViewGroup) carrusel.getChildAt(i);
            // On each card, only the first card's last child, the VIP badge, has a click listener.
            assertEquals(i == 0, t.getChildAt(t.getChildCount() - 1).hasOnClickListeners());
        }
        ViewGroup bloqueada = (ViewGroup) carrusel.getChildAt(0);
        assertNotNull(PruebaEfectos.conTexto(bloqueada, texto(R.string.clean_electric)));
        // It asks for a rewarded ad: none comes, so the picker stays open.
        ActividadPrincipal.toca(bloqueada);
        assertFalse(picker.isFinishing());
        assertEquals(texto(R.string.anuncio_no_disponible), ShadowToast.getTextOfLatestToast());
        // The badge's tap closes the picker, and its result makes the main screen start the VIP
        // screen.
        ActividadPrincipal.toca(bloqueada.getChildAt(bloqueada.getChildCount() - 1));
        devuelve(a, picker);
        PantallaVIP desdeSelector = abre(a, PantallaVIP.class, 359);
        assertFalse(desdeSelector.isFinishing());

        a.findViewById(R.id.opciones).performClick();
        // Settings is started with request code 2318.
        Settings ajustes = abre(a, Settings.class, 2318);
        ajustes.findViewById(R.id.ajustesVip).performClick();
        devuelve(a, ajustes);
        PantallaVIP desdeAjustes = abre(a, PantallaVIP.class, 359);

        // The portrait layout: closing it returns no choice, so nothing is bought.
        Intent vertical = new Intent(desdeAjustes.getIntent()).putExtra("portrait", true);
        PantallaVIP retrato = guarda(Robolectric.buildActivity(PantallaVIP.class, vertical).setup());
        assertFalse(retrato.isFinishing());
        Dialog antes = ShadowDialog.getLatestDialog();
        retrato.findViewById(R.id.closeImage).performClick();
        devuelve(a, retrato);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(retrato).getResultCode());
        // Closing without a choice raises no dialog.
        assertSame(antes, ShadowDialog.getLatestDialog());
    }
}
