package jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * data saving and loading routines
 */
public class SaveLoad {
	/** square number of the puzzle */
	private static final int SQUARE_NUM = 9 * 9;

	/** current context */
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 */
	public SaveLoad(Context context) {
		mContext = context;
	}
	
	/**
	 * Load the puzzle internally stored
	 * @param	  no   the number of puzzle, 0 is for "BOSS PUZZLE"
	 * @return	       the short array of the puzzle
	 */
	public short[] loadInnerPuzzle(int no) {
		// Returns null when no raw resource named "warming_up<no>" (or "boss" for 0 or below)
		// exists, or when reading it fails.
		short [] ss = null;
		String resName;
		if (no > 0) {
			resName = "warming_up" + no;
		} else {
			resName = "boss";
		}
		int resId = mContext.getResources().getIdentifier(resName, "raw", mContext.getPackageName());
		if (resId != 0) {
			InputStream is = mContext.getResources().openRawResource(resId);
			try {
				String strPuzzle= loadText(is, "UTF-8");
				ss = getPuzzleShort(strPuzzle);
			} catch (Exception e) {

			}
		}
		return ss;
	}

	/**
	 * Convert the puzzle data in short integer array to string in Ascii code
	 * @param	 puzzle2  the puzzle data to be converted
	 * @return	          string of puzzle data in ascii code, and null when fails
	 */
	public final String getPuzzleString(short[][] puzzle2){
		// Writes two characters per cell and a newline after each row: 9 * (18 + 1) = 171 bytes,
		// which equals SQUARE_NUM * 2 + 9. puzzle2 must be at least 9x9.
		String strPuzzle = null;
		int bx, by;
		int k = 0;
		byte[] asciiCodes = new byte [SQUARE_NUM * 2 + 9];
		for (by = 0; by < 9; by++) {
			short[] p = puzzle2[ by ];
			for (bx = 0; bx < 9; bx++) {
				// Shift binds tighter than &, so this is (p >> 8) & 0xff.
				byte b1 = (byte)(p[ bx ] >> 8 & 0xff);
				byte b2 = (byte)(p[ bx ] & 0xff);
				b1 |= 0x20;
				// Low bytes with both 0x30 bits set are digit characters and are kept as they are;
				// the other values get 0x40 or 0x20 ORed in. Example: 0x0035 is written as " 5".
				if ((b2 & 0x30) == 0x30) {
					/* for number */
				} else if ((b2 & 0x10) != 0) {
					b2 |= 0x40;
				} else {
					b2 |= 0x20;
				}
				asciiCodes[ k++ ] = b1;
				asciiCodes[ k++ ] = b2;
			}
			asciiCodes[ k++ ] = 10;
		}
		try {
			strPuzzle = new String(asciiCodes, "US-ASCII");
		} catch (Exception e) {
			strPuzzle = null;
		}
		return strPuzzle;
	}

	/**
	 * Convert the string to short integer array
	 * @param	strPuzzle  the puzzle data in string to be converted
	 * @return	           the converted puzzle data in short integer array, and null when fails
	 */
	public final short[] getPuzzleShort(String strPuzzle) {
		short[] puzzle = null;
		byte[] asciiCodes;
		try {
			// A null string throws here as well, so null input returns null.
			asciiCodes = strPuzzle.getBytes("US-ASCII");
		} catch (Exception e) {
			return puzzle;
		}
		puzzle = new short[SQUARE_NUM];
		int n = 0;	/* number of square info */
		int p = 0;	/* pointer of ascii codes */
		// Control characters, including newlines, are skipped. A line starting with '@' is a
		// header, such as the one saveToPrivateFile writes, and is skipped up to the next control
		// character. Cells not read stay 0.
		while (n < SQUARE_NUM && p < asciiCodes.length) {
			if (asciiCodes[p] < 0x20) {
				p++;
			} else if (asciiCodes[p] == '@') {
				p++;
				while (p < asciiCodes.length && asciiCodes[p] >= 0x20) p++;
			} else {
				int b1 = asciiCodes[p++] & 0xff;
				if (p >= asciiCodes.length || asciiCodes[p] < 0x20) break;
				int b2 = asciiCodes[p++] & 0xff;
				// A '0' digit after ' ' or '`' is read as an empty cell, e.g. " 0" becomes 0x2020.
				if ((b1 == ' ' || b1 == '`') && b2 == '0') {
					b2 = ' ';
				}
				puzzle[n++] = (short)(b1 << 8 | b2);
			}
		}
		return puzzle;
	}
	
	/** 
	 * Convert the slash data in short integer array to string in Ascii code
	 * @param	 slash  the slash data in two-dimensional integer array to be converted
	 * @return	        String of slash data, and null when fails
	 */
	public final String getSlashString(short[][] slash) {
		String strSlash = null;
		int nSlash = 0;
		for (int by = 0; by < 9; by++) {
			short[] sls = slash[ by ];
			for (int bx = 0; bx < 9; bx++) {
				if (sls[ bx ] != 0) nSlash++;
			}
		}
		if (nSlash > 0) {
			int k = 0;
			int pn, ptn;
			byte[] asciiCodes = new byte [nSlash * 3 + 1];
			for (int by = 0; by < 9; by++) {
				short[] sls = slash[ by ];
				for (int bx = 0; bx < 9; bx++) {
					if (sls[ bx ] != 0) {
						pn = by * 9 + bx;
						ptn= sls[ bx ];
						asciiCodes[ k++ ] = (byte)((pn & 0x1f) + 0x50);
						asciiCodes[ k++ ] = (byte)((ptn >> 4 & 0x1f) + 0x50);
						asciiCodes[ k++ ] = (byte)(((pn >> 1 & 0x30) | (ptn & 0xf)) + 0x41);
					}
				}
			}
			asciiCodes[ k++ ] = 10;
			try {
				strSlash = new String(asciiCodes, "US-ASCII");
			} catch (Exception e) {
				strSlash = null;
			}
		}
		return strSlash;
	}
	
	/** 
	 * Convert the string of slash data to short integer array
	 * @param	strPuzzle  the slash data in string to be converted
	 * @return	           the converted slash data in short integer array, and null when fails
	 */
	public final short[] getSlashShort(String strPuzzle) {
		short[] slash = null;
		byte[] asciiCodes;
		int n = 0;	/* pointer of square info */
		int p = 0;	/* pointer of ascii codes */
		int diff, pn, ptn;
		try {
			asciiCodes = strPuzzle.getBytes("US-ASCII");
		} catch (Exception e) {
			return slash;
		}
		/* check slash data */
		while (n < SQUARE_NUM && p < asciiCodes.length) {
			if (asciiCodes[p] < 0x20) {
				p++;
			} else if (asciiCodes[p] == '@') {
				p++;
				while (p < asciiCodes.length && asciiCodes[p] >= 0x20) p++;
			} else {
				p++;
				if (p >= asciiCodes.length) {
					return slash;
				} else if (asciiCodes[p] < 0x20) {
					return slash;
				}
				p++;
				n++;
			}
		}
		if (p >= asciiCodes.length) {
			return slash;
		} else if (asciiCodes[p] >= 0x20) {
			return slash;
		}
		p++;
		/* convert slash data */
		if (p >= asciiCodes.length) {
			return slash;
		} else if (asciiCodes[p] == '@') {
			return slash;
		}
		slash = new short[SQUARE_NUM];
		while (p < asciiCodes.length) {
			if (asciiCodes[p] < 0x20) {
				break;
			}
			if (++p >= asciiCodes.length) {
				break;
			} else if (asciiCodes[p] < 0x20) {
				break;
			}
			if (++p >= asciiCodes.length) {
				break;
			} else if (asciiCodes[p] < 0x20) {
				break;
			}
			p++;
			// Subtraction binds tighter than &, so this is (c - 0x41) & 0x30, which is the reverse
			// of getSlashString. Positions of 81 or more are ignored.
			diff = (asciiCodes[p-1] - 0x41 & 0x30) << 1;
			pn = (asciiCodes[p-3] - 0x50 & 0x1f) | diff;
			diff = (asciiCodes[p-2] - 0x50 & 0x1f) << 4;
			ptn = diff | (asciiCodes[p-1] - 0x41 & 0xf);
			if (pn < SQUARE_NUM) slash[pn] = (short)ptn;
		}
		return slash;
	}
	
	/**
	 * Read characters from local file into a string
	 * @param	filePath		path name of the file
	 * @return	Returns a string, and null when failed
	 */
	public final String loadTextLocal(String filePath) {
		String s = null;
		InputStream is;
		
		try {
			is = new FileInputStream(filePath);
			// Returns null for a missing file or any read failure; readStream closes the stream.
			s = loadText(is, "UTF-8");
		} catch(Exception e) {}
		
		return s;
	}

	/**
	 * Read characters from input stream into a string
	 * @param	inputStream		inputStream to be read
	 * @param	charsetName		charset name of the inputStream
	 * @return	a string
	 */
	private final String loadText(InputStream inputStream, String charsetName) 
		throws IOException, UnsupportedEncodingException {
		return new String(readStream(inputStream, 1024), charsetName);
	}

	/**
	 * Convert input stream to byte array
	 * @param	inputStream		inputStream to be converted
	 * @return	byte array
	 */
	private final byte[] readStream(InputStream inputStream, int readLength) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(readLength);
		byte[] bytes = new byte[readLength];
		int len;
		// read all contents by every readLength time
		BufferedInputStream bis = new BufferedInputStream(inputStream, readLength); 

		try {
			for (;;) {
				len = bis.read(bytes, 0, readLength);
				if (len <= 0) {
					// read returns -1 at end of stream. The returned array is built before the
					// finally block runs, so reset() does not empty it. The caller's stream is
					// closed here as well.
					return byteStream.toByteArray();
				}
				byteStream.write(bytes, 0, len);
			}
		} finally {
			try {
				byteStream.reset();
				bis.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Write a string into a local file
	 * @param	filePath		file path where written
	 * @param	writeData		string to be written
	 * @return	boolean			false when successfully saved, true when not
	 */
	public boolean saveTextLocal(String filePath, String writeData) {
		boolean result = true;
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(writeData);
			osw.flush();
			osw.close();
			result = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Load the puzzle from files previously saved inside
	 * @param	successCnt   modified number of quizzes solved successfully by a user
	 * @return	the puzzle data
	 */
	public short[] loadFromPrivateFile(int successCnt) {
		short[] puzzle = null;
		String buffer;
		// Same name pattern as saveToPrivateFile, e.g. successCnt 7 gives "es0007.txt". Locale.US
		// keeps the digits ASCII.
		String fName = String.format(Locale.US, "es%04d.txt", successCnt);
		String localFilePath = mContext.getFilesDir() + "/" + fName;
		/* read puzzle data from local file */
		buffer = loadTextLocal(localFilePath);
		if (buffer == null) return puzzle;
		/* convert puzzle data */
		puzzle = getPuzzleShort(buffer);
		return puzzle;
	}

	/**
	 * Save the puzzle inside applications
	 * @param	successCnt   modified number of quizzes solved successfully by a user
	 * @param	puzzle2      the puzzle data to be saved
	 * @return	the filename of saved quiz data
	 */
	public String saveToPrivateFile(int successCnt, short[][] puzzle2) {
		String filename = "";
		String strPuzzle = getPuzzleString(puzzle2);
		if (strPuzzle != null) {
			filename = String.format(Locale.US, "es%04d.txt", successCnt);
			// The "@" header line is skipped by getPuzzleShort when the file is loaded. An empty
			// name is returned when the file could not be written.
			strPuzzle = "@" + filename + "\n" + strPuzzle;
			try {
				FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				pw.write(strPuzzle);
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
				filename = "";
			}
		}
		return filename;
	}

	/**
	 * Load the puzzle from files previously saved inside, which file is available for debugging
	 * @return	the puzzle data
	 */
	public short[] loadFromDebugFile() {
		short[] puzzle = null;
		String buffer;
		String strFolder;
		String fName = "SN20000202_000000.txt";
		strFolder = Environment.getExternalStorageDirectory().getPath();
		strFolder += "/Documents/SudokuDebug/";
		String localFilePath = strFolder + fName;
		/* read puzzle data from local file */
		buffer = loadTextLocal(localFilePath);
		if (buffer == null) return puzzle;
		/* convert puzzle data */
		puzzle = getPuzzleShort(buffer);
		return puzzle;
	}

	/**
	 * Save the puzzle inside applications, which file is available for debugging
	 * @param	puzzle2      the puzzle data to be saved
	 * @return	the filename of saved quiz data
	 */
	public String saveToDebugFile(short[][] puzzle2) {
		String fName = "";
		String homeDirPath, fPath, bPath;
		String strPuzzle = getPuzzleString(puzzle2);
		if (strPuzzle != null) {
			String title = "@Extraordinary Sudoku";
			strPuzzle = title + "\n" + strPuzzle;
			homeDirPath = Environment.getExternalStorageDirectory().getPath();
			fName = "SN20000101_000000.txt";
			fPath = "/Documents/SudokuDebug/";
			bPath = homeDirPath + fPath + fName;
			try (FileOutputStream fos = new FileOutputStream(bPath)) {
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(strPuzzle);
				osw.flush();
				osw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fName = "";	// not successful
			} catch (IOException e) {
				e.printStackTrace();
				fName = "";	// not successful
			}
		}
		return fName;
	}

	/**
	 * Load the saved bitmap image
	 * @param	fileName  the filename of the image
	 * @return	        the loaded bitmap image
	 */
	public Bitmap loadBitmap(String fileName) {
		Bitmap bitmap = null;
		String localFilePath = mContext.getFilesDir() + "/" + fileName;
		File file = new File(localFilePath);
		if (file.exists()) bitmap = BitmapFactory.decodeFile(file.getPath());
		return bitmap;
	}

	/**
	 * Load the saved bitmap image, which file is available for debugging
	 * @param	fileName  the filename of the image
	 * @return	        the loaded bitmap image
	 */
	public Bitmap loadDebugBitmap(String fileName) {
		Bitmap bitmap = null;
		String strFolder = Environment.getExternalStorageDirectory().getPath();
		strFolder += "/Documents/SudokuDebug/";
		File file = new File(strFolder + fileName);
		if (file.exists()) bitmap = BitmapFactory.decodeFile(file.getPath());
		return bitmap;
	}

	/**
	 * Save the bitmap for the background image
	 * @param	bmp  the image to be saved
	 * @param	fnam the filename to be saved
	 * @return	      none
	 */
	public void saveBitmapForBackground(Bitmap bmp, String fnam) {
		try {
			FileOutputStream fos = mContext.openFileOutput(fnam, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Append the scoring data onto local file
     * @param  fnam         the filename where the game score is logged in
     * @param  successCnt   the number of quizzes solved successfully so far
     * @param  score        the score gotten for the game
     * @param  elapsedTime  the elapsed time for the game in seconds
     * @param  pzlID        the ID number of the quiz
     */
    public void saveScoreHistory(String fnam, int successCnt, int score, int elapsedTime, int pzlID) {
    	FileOutputStream fos;
    	PrintWriter pw;
    	Date date = new Date();
    	// The leading and trailing commas in the pattern separate the date from the numbers around
    	// it. The record becomes successCnt,score,elapsedTime,yyyyMMdd,HHmmss,pzlID.
    	SimpleDateFormat dateFmt = new SimpleDateFormat(",yyyyMMdd,HHmmss,");
    	String strDate = dateFmt.format(date);
    	String strRec = successCnt + "," + score + "," + elapsedTime + strDate + pzlID + "\n";
		try {
			// MODE_APPEND adds each record at the end of the file.
			fos = mContext.openFileOutput(fnam, Context.MODE_PRIVATE | Context.MODE_APPEND);
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.append(strRec);
			pw.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Load the scoring data from local file
     * @param  fnam         the filename where the game score is logged in
     * @return               the loaded score history data in string
     */
    public String loadScoreHistory(String fnam) {
		String localFilePath = mContext.getFilesDir() + "/" + fnam;
		String strBuff = null;
		File file = new File(localFilePath);
		if (file.exists()) {
			strBuff = loadTextLocal(file.getPath());
		}
		return strBuff;
    }

    /**
     * Try checking whether the scoring data is available
     * @param  context      the current application context
     * @param  fnam         the filename where the game score is logged in
     * @return               true when data is available, false when not
     */
    public static boolean checkScoreHistory(Context context, String fnam) {
		String localFilePath = context.getFilesDir() + "/" + fnam;
		boolean hasHistory = false;
		File file = new File(localFilePath);
		if (file.exists()) {
			// An empty file counts as having no history.
			if (file.length() > 0) hasHistory = true;
		}
		return hasHistory;
    }

    /**
     * Load the scoring data from local file for debug
     * @param  fnam         the filename where the game score is logged in
     * @return               the loaded score history data in string
     */
    public String loadDebugScoreHistory(String fnam) {
		String strFolder = Environment.getExternalStorageDirectory().getPath();
		strFolder += "/Documents/SudokuDebug/";
		String strBuff = null;
		File file = new File(strFolder + fnam);
		if (file.exists()) {
			strBuff = loadTextLocal(file.getPath());
		}
		return strBuff;
    }

    /**
     * delete local file of score history
     * @param  fnam         the filename where the game score is logged in
     * @return	            none
     */
    public void deleteScoreHistory(String fnam) {
    	mContext.deleteFile(fnam);
    }

	/**
	 * Exhibit the score history onto a local file for debug
	 * @param	fnam  the filename to be saved for the score history
	 * @return	none
	 */
    public void exhibitDebugScoreHistory(String fnam) {
		String strFolder;
		String strBuff = loadScoreHistory(fnam);
		// Copies only when the private history exists.
		if (strBuff != null) {
			strFolder = Environment.getExternalStorageDirectory().getPath();
			strFolder += "/Documents/SudokuDebug/";
			saveTextLocal(strFolder + fnam, strBuff);
		}
    }

}
