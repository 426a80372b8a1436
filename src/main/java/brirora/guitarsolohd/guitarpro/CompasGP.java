package brirora.guitarsolohd.guitarpro;

import java.util.ArrayList;
import java.util.List;

/** Compás de una pista: una lista de golpes por cada voz. */
public class CompasGP {

    public List<List<GolpeGP>> voces = new ArrayList<List<GolpeGP>>();
}
