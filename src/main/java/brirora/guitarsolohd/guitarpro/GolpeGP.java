package brirora.guitarsolohd.guitarpro;

import java.util.ArrayList;
import java.util.List;

/** Golpe (beat) de una voz: las notas que suenan juntas y su posición en ticks (960 por negra). */
public class GolpeGP {

    public long inicio;
    public long duracion;
    public boolean silencio;
    public boolean vibratoAncho;
    // Cambio de tempo en BPM en este golpe; 0 o menos es ninguno.
    public int tempo;
    // Ticks que dura la rampa hasta el tempo nuevo.
    public long tempoRampa;
    // Tempo desde el que sube o baja la rampa; 0 o menos es el tempo actual.
    public int tempoDesde;
    public List<NotaGP> notas = new ArrayList<NotaGP>();
}
