package brirora.guitarsolohd;

class StartStreamTask implements Runnable {
    final LoadSongTask owner;


    final boolean desdeRecurso;

    final float velocidad;

    StartStreamTask(LoadSongTask o, boolean fromResource, float velocity) {
        owner =o; desdeRecurso=fromResource; velocidad=velocity;
    }

    @Override
    public void run() {
        // The stream is loaded from the owner's file (a premium demo from musicpremium/); the speed
        // is applied by ponVelocidad below.
        owner.activity.midi.iniciaStreamFichero(owner.fuente, desdeRecurso, owner.forzar); // inicializa y carga el MIDI
        // Effects are stopped and then reapplied once the new stream exists.
        owner.activity.midi.paraEfectos(true);
        owner.activity.applyAudioEffects(true);
        owner.activity.midi.ponVelocidad(velocidad);
    }
}
