package brirora.guitarsolohd.guitarpro;

import java.util.ArrayList;
import java.util.List;

/** Canción leída de un fichero de Guitar Pro: cabeceras de compás y pistas. */
public class CancionGP {

    public String titulo = "";
    public String artista = "";
    // Tempo inicial en BPM; un GPIF sin automatización de tempo no lo cambia.
    public int tempo = 120;
    public List<CabeceraGP> cabeceras = new ArrayList<CabeceraGP>();
    public List<PistaGP> pistas = new ArrayList<PistaGP>();
}
