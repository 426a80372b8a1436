package brirora.guitarsolohd.guitarpro;

import java.util.ArrayList;
import java.util.List;

/** Pista de una canción de Guitar Pro. */
public class PistaGP {

    // Número de pista, empezando en 1.
    public int numero;
    public String nombre = "";
    public boolean percusion;
    // Nota MIDI al aire de cada cuerda, la cuerda 1 (la más aguda) primero.
    public int[] afinacion = new int[0];
    // Programa General MIDI, empezando en 0.
    public int programa;
    // Volumen MIDI 0..127; sin datos de volumen la pista se oye.
    public int volumen = 100;
    public int canalMidi;
    // Traste de la cejilla.
    public int cejilla;
    public List<CompasGP> compases = new ArrayList<CompasGP>();
}
