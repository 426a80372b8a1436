/*
 * Holds the remote settings as plain strings. Gson fills each private field whose name matches a
 * JSON key; there are no setters and no conversion. Each getter returns its field unchanged, so a
 * key missing from the response gives null, and a number stays text until the caller parses it.
 */
package brirora.guitarsolohd;

/**
 * Configuracion remota (objeto "mensaje" de la respuesta del servidor), leida con Gson. Los
 * nombres de los campos son las claves del JSON; todos llegan como texto.
 */
public class JSONParametros {

	/**
	 * Field names must stay identical to the JSON keys, because Gson matches them by name and
	 * leaves a renamed field null.
	 */
	private String tiempoSinAnuncios;
	private String tiempoSinAnunciosFinal;
	private String tiempoSinAnunciosInicial;
	private String primeraRed;
	private String segundaRed;
	private String terceraRed;
	private String primeraRedFinal;
	private String segundaRedFinal;
	private String terceraRedFinal;
	private String siAnuncioHome;
	private String siAnuncioFinal;
	private String urlImagenCross;
	private String urlCrossGP;

	public String dameTiempoSinAnuncios() { return tiempoSinAnuncios; }
	public String dameTiempoSinAnunciosFinal() { return tiempoSinAnunciosFinal; }
	public String dameTiempoSinAnunciosInicial() { return tiempoSinAnunciosInicial; }
	public String damePrimeraRed() { return primeraRed; }
	public String dameSegundaRed() { return segundaRed; }
	public String dameTerceraRed() { return terceraRed; }
	public String damePrimeraRedFinal() { return primeraRedFinal; }
	public String dameSegundaRedFinal() { return segundaRedFinal; }
	public String dameTerceraRedFinal() { return terceraRedFinal; }
	public String dameSiAnuncioHome() { return siAnuncioHome; }
	public String dameSiAnuncioFinal() { return siAnuncioFinal; }
	public String dameUrlImagenCross() { return urlImagenCross; }
	public String dameUrlCrossGP() { return urlCrossGP; }
}
