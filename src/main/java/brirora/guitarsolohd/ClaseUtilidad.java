/*
 * Builds boolean fretboard maps that mark which positions belong to a chosen scale or to its root
 * alone, and returns fixed chord fingering shapes. Each 12-entry mask is indexed by semitones
 * above the root. cambiaArray rotates a mask to the chosen key, and the two fretboard builders lay
 * that rotation onto six 25-position segments of a 150-entry array, each segment with its own
 * semitone shift. chordShape picks a six-entry fret array by code and reverses it. normalized
 * scales a fret index by the activity's fretsPerString.
 */
package brirora.guitarsolohd;

public class ClaseUtilidad {
	/**
	 * Length of every pattern that cambiaArray rotates; shifts wrap at this value.
	 */
	static int semitones=12;
	/**
	 * Six segments of arraySize/6 = 25 positions each, so every segment covers positions 0 to 24.
	 */
	static int arraySize=150;
	
	/**
	 * Six increasing fractions from 0.139 to 0.855, spaced about 0.14 apart.
	 */
	static float stringRatios[]={.139f,.285f,.425f,.572f,.711f,.855f};
	/**
	 * Each mask is true at the semitones, counted from the root at index 0, that the pattern
	 * contains; cambiaArray reads only indices 0 to 11 of a mask.
	 */
	static boolean majorScaleMask[]={true,false,true,false,true,true,false,true,false,true,false,true};
	static boolean naturalMinorMask[]={true,false,true,true,false,true,false,true,true,false,true,false};
	static boolean pentatonicMinorMask[]={true,false,false,true,false,true,false,true,false,false,true,false};
	static boolean harmonicMinorMask[]={true,false,true,true,false,true,false,true,true,false,false,true};
	static boolean melodicMinorMask[]={true,false,true,true,false,true,false,true,false,true,false,true,true};
	static boolean bluesMask[]={true,false,false,true,false,true,true,true,false,false,true,false,true};
	static boolean bluesMajorSeventhMask[]={true,false,false,true,false,true,true,true,false,false,true,true,true};
	static boolean dorianMask[]={true,false,true,true,false,true,false,true,false,true,true,false,true};
	static boolean phrygianMask[]={true,true,false,true,false,true,false,true,true,false,true,false,true};
	static boolean lydianMask[]={true,false,true,false,true,false,true,true,false,true,false,true,true};
	static boolean mixolydianMask[]={true,false,true,false,true,true,false,true,false,true,true,false,true};
	static boolean locrianMask[]={true,true,false,true,false,true,true,false,true,false,true,false};
	static boolean pentatonicMajorMask[]={true,false,true,false,true,false,false,true,false,true,false,false};
	static boolean phrygianDominantMask[]={true,true,false,false,true,true,false,true,true,false,true,false};
	/**
	 * Indexed by idEscala in dameArrayEscalas, in the order listed, so valid indices run from 0 to
	 * 13.
	 */
	static boolean scaleTable[][]={majorScaleMask,naturalMinorMask,pentatonicMinorMask,harmonicMinorMask,
		melodicMinorMask,bluesMask,bluesMajorSeventhMask,dorianMask,phrygianMask,lydianMask,mixolydianMask,locrianMask,
		pentatonicMajorMask,phrygianDominantMask};
	/**
	 * Only the root is true, so a rotated copy marks just the key's root positions.
	 */
	static boolean tonicMask[]={true,false,false,false,false,false,false,false,false,false,false,false};
	
	
	/**
	 * Rotates patron right by unos steps, so copia[i] = patron[(i - unos) mod 12] and the root at
	 * index 0 moves to index unos. For unos 2, copia[0] = patron[10], copia[1] = patron[11] and
	 * copia[2] = patron[0]. unos must be 0 to 12; both 0 and 12 return an unrotated copy, and
	 * patron itself is left unchanged.
	 */
	public static boolean[] cambiaArray(boolean patron[],int unos)
	{
		boolean copia[]=new boolean[semitones];
		for (int i=0;i<unos;i++)
			copia[i]=patron[semitones-unos+i];
		for (int i=unos;i<semitones;i++)
			copia[i]=patron[i-unos];
		return(copia);
	}
	
	/**
	 * Fills the six segments from mask idEscala, each rotated by traste plus a segment shift of 0,
	 * -5, -10, -3, -7 and 0 semitones. Each shift is computed as 12 - k + traste and reduced by 12
	 * when above 12. These match open-string offsets of 0, 5, 10, 15, 19 and 24 semitones from the
	 * first segment, taken mod 12. traste must be 0 to 12.
	 */
	public static boolean[] dameArrayEscalas(int idEscala,int traste,boolean dorado)
	{
		boolean tonalidad[]=scaleTable[idEscala];
		// Cada sexto del array es una cuerda; el patrón se desplaza según la afinación de cada cuerda
		boolean fretboard[]=new boolean[ClaseUtilidad.arraySize];
		boolean orden[]=cambiaArray(tonalidad,traste);		
		for (int i=0;i<ClaseUtilidad.arraySize/6;i++)
		{
			// Position j of a segment reads orden[j mod 12]; the three branches cover j from 0 to
			// 11, from 12 to 23, and 24, so position 24 repeats position 0.
			if (i>=2*semitones) fretboard[i]=orden[i-2*semitones];
			else
				if (i>=semitones) fretboard[i]=orden[i-semitones];
				else fretboard[i]=orden[i];
		}
					
		// Example: traste 8 gives 15, which is reduced to 3; traste 4 gives 11 and stays. A result
		// of exactly 12 is kept and acts as no rotation in cambiaArray.
		int nuevoTraste=semitones-5+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*2/6;i++)
		{
			if (i-ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-ClaseUtilidad.arraySize/6];
		}
		nuevoTraste=semitones-10+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=2*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*3/6;i++)
		{
			if (i-2*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-2*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6];
		}
		
		nuevoTraste=semitones-3+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=3*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*4/6;i++)
		{
			if (i-3*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-3*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6];
		}
		
		nuevoTraste=semitones-7+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=4*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*5/6;i++)
		{
			if (i-4*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-4*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6];
		}
		// The last segment reuses the unshifted rotation, so it matches the first segment position
		// for position.
		orden=cambiaArray(tonalidad,traste);
		for (int i=5*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize;i++)
		{
			if (i-5*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-5*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6];
		}
		
		return(fretboard);
	}

	/**
	 * Same layout as dameArrayEscalas, built from tonicMask. Example with traste 3: the first
	 * segment is true only at positions 3 and 15, and the segment with rotation 10 is true only at
	 * 10 and 22.
	 */
	public static boolean[] dameArrayTonicas(int traste,boolean dorado)
	{
		boolean tonalidad[]=tonicMask;
		// Cada sexto del array es una cuerda; el patrón se desplaza según la afinación de cada cuerda
		boolean fretboard[]=new boolean[ClaseUtilidad.arraySize];
		boolean orden[]=cambiaArray(tonalidad,traste);		
		for (int i=0;i<ClaseUtilidad.arraySize/6;i++)
		{
			if (i>=2*semitones) fretboard[i]=orden[i-2*semitones];
			else
				if (i>=semitones) fretboard[i]=orden[i-semitones];
				else fretboard[i]=orden[i];
		}
					
		int nuevoTraste=semitones-5+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*2/6;i++)
		{
			if (i-ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-ClaseUtilidad.arraySize/6];
		}
		nuevoTraste=semitones-10+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=2*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*3/6;i++)
		{
			if (i-2*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-2*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-2*ClaseUtilidad.arraySize/6];
		}
		
		nuevoTraste=semitones-3+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=3*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*4/6;i++)
		{
			if (i-3*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-3*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-3*ClaseUtilidad.arraySize/6];
		}
		
		nuevoTraste=semitones-7+traste;
		if (nuevoTraste>semitones) nuevoTraste-=semitones;
		orden=cambiaArray(tonalidad,nuevoTraste);
		for (int i=4*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize*5/6;i++)
		{
			if (i-4*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-4*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-4*ClaseUtilidad.arraySize/6];
		}
		orden=cambiaArray(tonalidad,traste);
		for (int i=5*ClaseUtilidad.arraySize/6;i<ClaseUtilidad.arraySize;i++)
		{
			if (i-5*ClaseUtilidad.arraySize/6>=2*semitones) fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6-2*semitones];
			else
				if (i-5*ClaseUtilidad.arraySize/6>=semitones) fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6-semitones];
				else fretboard[i]=orden[i-5*ClaseUtilidad.arraySize/6];
		}
		
		return(fretboard);
	}	
	
	// Traste de cada cuerda para la forma del acorde; -1 es cuerda que no toca
	static int[] chordShape(int qChord)
	{
		// Codes 36 to 71 map onto 0 to 35 by a single subtraction; anything still outside 0 to 35,
		// negatives included, matches no case and returns six zeros.
		if (qChord>=3*semitones) qChord=qChord-3*semitones;
		int forma[]=new int[6];
		switch  (qChord)
		{
		case 0:
		{
			// Each case builds a new array literal, so the in-place reversal below never alters
			// the data returned by a later call.
			int patron[]={0,0,1,2,2,0};
			forma=patron;
			break;
		}
		case 1:
		{
			int patron[]={0,0,0,2,2,0};
			forma=patron;
			break;
		}
		case 2:
		{
			int patron[]={-1,-1,0,2,1,0};
			forma=patron;
			break;
		}
		case 3:
		{
			int patron[]={1,1,2,3,3,1};
			forma=patron;
			break;
		}
		case 4:
		{
			int patron[]={1,1,1,3,3,1};
			forma=patron;
			break;
		}
		case 5:
		{
			int patron[]={-1,-1,1,3,2,1};
			forma=patron;
			break;
		}
		case 6:
		{
			int patron[]={2,2,3,4,4,2};
			forma=patron;
			break;
		}
		case 7:
		{
			int patron[]={2,2,2,4,4,2};
			forma=patron;
			break;
		}
		case 8:
		{
			int patron[]={-1,-1,2,4,3,2};
			forma=patron;
			break;
		}
		case 9:
		{
			int patron[]={3,0,0,0,2,3};
			forma=patron;
			break;
		}
		case 10:
		{
			int patron[]={3,3,3,5,5,3};
			forma=patron;
			break;
		}
		case 11:
		{
			int patron[]={-1,-1,3,5,4,3};
			forma=patron;
			break;
		}
		case 12:
		{
			int patron[]={4,4,5,6,6,4};
			forma=patron;
			break;
		}
		case 13:
		{
			int patron[]={4,4,4,6,6,4};
			forma=patron;
			break;
		}
		case 14:
		{
			int patron[]={-1,-1,4,6,5,4};
			forma=patron;
			break;
		}
		case 15:
		{
			int patron[]={0,2,2,2,0,-1};
			forma=patron;
			break;
		}
		case 16:
		{
			int patron[]={0,1,2,2,0,-1};
			forma=patron;
			break;
		}
		case 17:
		{
			int patron[]={-1,1,2,1,0,-1};
			forma=patron;
			break;
		}
		case 18:
		{
			int patron[]={1,3,3,3,1,-1};
			forma=patron;
			break;
		}
		case 19:
		{
			int patron[]={1,2,3,3,1,-1};
			forma=patron;
			break;
		}
		case 20:
		{
			int patron[]={-1,2,3,2,1,-1};
			forma=patron;
			break;
		}
		case 21:
		{
			int patron[]={2,4,4,4,2,-1};
			forma=patron;
			break;
		}
		case 22:
		{
			int patron[]={2,3,4,4,2,-1};
			forma=patron;
			break;
		}
		case 23:
		{
			int patron[]={-1,3,4,3,2,-1};
			forma=patron;
			break;
		}
		case 24:
		{
			int patron[]={0,1,0,2,3,0};
			forma=patron;
			break;
		}
		case 25:
		{
			int patron[]={3,4,5,5,3,-1};
			forma=patron;
			break;
		}
		case 26:
		{
			int patron[]={-1,4,5,4,3,-1};
			forma=patron;
			break;
		}
		case 27:
		{
			int patron[]={4,6,6,6,4,-1};
			forma=patron;
			break;
		}
		case 28:
		{
			int patron[]={4,5,6,6,4,-1};
			forma=patron;
			break;
		}
		case 29:
		{
			int patron[]={-1,5,6,5,4,-1};
			forma=patron;
			break;
		}
		case 30:
		{
			int patron[]={2,3,2,0,0,-1};
			forma=patron;
			break;
		}
		case 31:
		{
			int patron[]={1,3,2,0,-1,-1};
			forma=patron;
			break;
		}
		case 32:
		{
			int patron[]={1,3,1,0,-1,-1};
			forma=patron;
			break;
		}
		case 33:
		{
			int patron[]={3,4,3,1,-1,-1};
			forma=patron;
			break;
		}
		case 34:
		{
			int patron[]={2,4,3,1,-1,-1};
			forma=patron;
			break;
		}
		case 35:
		{
			int patron[]={2,4,2,1,-1,-1};
			forma=patron;
			break;
		}
		}
		// Swaps ends toward the middle, so the returned order runs from the last listed string to
		// the first; case 2, {-1,-1,0,2,1,0}, returns {0,1,2,0,-1,-1}.
		int aux;
		for(int i=0;i<forma.length/2;i++)
		{
			aux=forma[i];
			forma[i]=forma[forma.length-i-1];
			forma[forma.length-i-1]=aux;
		}
		return(forma);
	}
	
	static float normalized(int i)
	{
		// Multiplying by 1.0f forces float division, so i equal to fretsPerString gives 1.0 and
		// half of it gives 0.5 instead of an integer quotient.
		return(i*1.0f/GuitarSoloHDActivity.fretsPerString);
	}

}
