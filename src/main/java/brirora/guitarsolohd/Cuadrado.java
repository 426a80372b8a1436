package brirora.guitarsolohd;

/** Zona rectangular de toque de una casilla del mastil. */
public class Cuadrado {

	public int x;
	public int y;
	public int ancho;
	public int alto;
	/** Dato libre de la casilla (quien llama pasa 0). */
	public int k;

	public Cuadrado(int x, int y, int ancho, int alto, int k) {
		this.x = x;
		this.y = y;
		this.ancho = ancho;
		this.alto = alto;
		this.k = k;
	}

	/** El punto esta dentro: borde izquierdo y superior incluidos, derecho e inferior no. */
	public boolean PuntoDentroCuadrado(int px, int py) {
		return px >= x && px < x + ancho && py >= y && py < y + alto;
	}
}
