package brirora.guitarsolohd.guitarpro;

/** Cabecera de compás, común a todas las pistas. */
public class CabeceraGP {

    // Número de compás, empezando en 1.
    public int numero;
    public int numerador = 4;
    public int denominador = 4;
    // Duración y comienzo en ticks (960 por negra).
    public long duracion;
    public long inicio;
    public boolean abreRepeticion;
    // Pasadas extra al cerrar la repetición; 0 o menos es ninguna.
    public int cierraRepeticion;
    // Bit k: el final alternativo se toca en la pasada k+1.
    public int finalAlternativo;
    // Bits 0..4: Coda, DoubleCoda, Segno, SegnoSegno, Fine.
    public int destinos;
    // Bits 0..13: DaCapo ... DaDoubleCoda.
    public int saltos;
}
