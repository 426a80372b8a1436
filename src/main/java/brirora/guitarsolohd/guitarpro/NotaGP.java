package brirora.guitarsolohd.guitarpro;

import java.util.ArrayList;
import java.util.List;

/** Nota de un golpe. */
public class NotaGP {

    // Cuerda, empezando en 1 (la más aguda); en percusión, la nota MIDI.
    public int cuerda;
    public int traste;
    // 0/1 normal, 2 ligada, 3 muerta.
    public int tipo;
    // Dinámica MIDI; sin dinámica en el fichero, forte.
    public int velocidad = 95;
    public boolean hammer;
    // Puntos del bend: {posición 0..12, valor/25}; null sin bend.
    public int[][] estirado;
    // Códigos de slide de la nota.
    public List<Integer> slides = new ArrayList<Integer>();
    public boolean vibrato;
    // 0 ninguno, 1 natural, 2 artificial, 3 tap, 4 pinch, 5 semi.
    public int armonico;
    public boolean notaAdorno;
    public boolean staccato;
    public boolean palmMute;
}
