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
        // The stream is loaded with the owner's speed, but ponVelocidad below uses this task's own
        // value.
        owner.activity.midi.iniciaStreamFichero(owner.ruta, desdeRecurso, owner.velocidad); // inicializa y carga el MIDI
        // Effects are stopped and then reapplied once the new stream exists.
        owner.activity.midi.paraEfectos(true);
        owner.activity.applyAudioEffects(true);
        owner.activity.midi.ponVelocidad(velocidad);
    }
}
