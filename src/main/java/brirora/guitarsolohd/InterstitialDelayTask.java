package brirora.guitarsolohd;

// Pide en el hilo de la interfaz mostrar el intersticial, si procede.
class InterstitialDelayTask implements Runnable {
    final GuitarSoloHDActivity activity;


    final float delay;

    InterstitialDelayTask(GuitarSoloHDActivity owner, float interstitioDelay) {
        activity = owner;
        delay = interstitioDelay;
    }

    @Override
    public void run() {
        // The task may run off the UI thread, so the ad check is posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.muestraSiProcedeInterstitial(delay);
            }
        });
    }
}
