package com.talbeza.util.epub.preprocess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * Verify that the encrypted json file and the images are readable.
 */
public class CheckPackJson {

	/** Fixed string */
	private static final String JSON_EXTENSION = ".json";
	private static final String JPEG_EXTENSION = ".jpeg";
	/* second level */
	private static final String ATTRIBUTE_NAME_CONTENTS = "contents";
	/* third level */
	private static final String ATTRIBUTE_NAME_FILE = "file";
	private static final String ATTRIBUTE_NAME_FILELINKINFO = "FileLinkInfo";
	private static final String ATTRIBUTE_NAME_PAGECOUNT = "PageCount";
	private static final String ATTRIBUTE_NAME_DATA = "data";
	private static final String ATTRIBUTE_NAME_CT = "ct";
	private static final String ATTRIBUTE_NAME_ST = "st";
	private static final String ATTRIBUTE_NAME_ET = "et";
	private static final String ATTRIBUTE_NAME_FILE_NAME_VERSION = "file-name-version";

	/** Error code */
	private static final String ERROR_IMAGE_CHECK = "[Error] Image check error: ";
	private static final String ERROR_FILE_NOT_FOUND = "[Error] File not found: ";
	private static final String ERROR_ILLEAGAL_JSON = "[Error] Illeagal json file.";
	private static final String ERROR_DECRYPT_JSON = "[Error] decrypt json error.";
	private static final String ERROR_TOO_FEW_ARGUMENTS = "[Error] too few arguments.";
	private static final String ERROR_ILLEAGAL_FILENAME = "[Error] Illeagal file name.";

	
	/** JPEG Marker Codes */
	private static final byte[]	JPEG_SOI = {(byte)0xFF, (byte)0xD8};	// SOI
	private static final byte[]	JPEG_EOI = {(byte)0xFF, (byte)0xD9};	// EOI
	
	/**
	 * All members are static, so no instances are created.
	 */
	private CheckPackJson() {
	}

	/**
	 * Entry point
	 */
	public static void main(final String[] args) throws IOException, JSONException {
		if (args.length < 1) {
			System.err.println(ERROR_TOO_FEW_ARGUMENTS);
			printUsage();
			System.exit(1);
		}

		File file = new File(args[0]);
		String fileName = file.getName();  // Cut off the directory part
		// The suffix is matched as a regex anchored at the end, so "book_pack.json" gives "book".
		// A name with no match comes back whole and fails the equals test. A name that is exactly
		// the suffix yields an empty array, which the length test catches.
		String[] splitFileName = fileName.split("_pack" + JSON_EXTENSION + "$");
		if (splitFileName.length < 1 || fileName.equals(splitFileName[0])) {
			System.err.println(ERROR_ILLEAGAL_FILENAME);
			System.exit(1);
		}

		// Verify json file and image.
		if (!check(args[0], splitFileName[0])) {
			System.exit(1);
		}

		System.out.println("Checking " + fileName + " is OK.");
		return;
	}

	/**
	 * Verify json and images.
	 * @param jsonPath_ [IN] The pach for json file.
	 * @param packName_ [IN] Pack-Name.
	 * @return processing result.
	 * @throws IOException 
	 */
	public static boolean check(final String jsonPath_, final String packName_) throws IOException, JSONException {
		// A null map means an error message has already been printed.
		Map<String, Object> packMap = getDecryptedPackJson(jsonPath_, packName_);
		if (packMap == null) {
			return false;
		} else {
			String[] files = getFiles(packMap, packName_);
			if (files == null) {
				return false;
			} else {
				File jsonFile = new File(jsonPath_);
				String dirName = jsonFile.getParent() + "/";
				return checkFiles(packMap, packName_, dirName, files);
			}
		}
	}

	/**
	 * Obtain the file list.
	 * @param packMap_   [IN] The json information after the decryption.
	 * @param packName_  [IN] Pack-Name.
	 * @return The file list.
	 */
	private static String[] getFiles(final Map<String, Object> packMap_,
									 final String packName_) {
		// Json Analysis
		Object tmpObject;

		tmpObject = packMap_.get(packName_);
		if (tmpObject == null) {
			System.err.println(ERROR_ILLEAGAL_JSON);
			return null;
		}
		Map<String, Object> packEntryMap = (Map<String, Object>)tmpObject;

		tmpObject = packEntryMap.get(ATTRIBUTE_NAME_CONTENTS);
		if (tmpObject == null) {
			System.err.println(ERROR_ILLEAGAL_JSON);
			return null;
		}
		ArrayList<Object> contentsArray = (ArrayList<Object>)tmpObject;

		ArrayList<String> fileLists = new ArrayList<String>();
		for (int i = 0; i < contentsArray.size(); i++) {
			Map<String, Object> fileInfoMap = (Map<String, Object>)contentsArray.get(i);
			// Entries without a "file" attribute are skipped instead of failing the check.
			String fileTmp = (String)fileInfoMap.get(ATTRIBUTE_NAME_FILE);
			if (fileTmp != null) {
				fileLists.add(fileTmp);
			}
		}

		return fileLists.toArray(new String[0]);
	}

	/**
	 * Verify the file list images.
	 *
	 * @param packMap_        [IN] The json information after the decryption.
	 * @param packName_       [IN] Pack-Name.
	 * @param baseDir_        [IN] Directory of the json file.
	 * @param packFileName_   [IN] The image file list.
	 * @return processing result.
	 * @throws IOException 
	 */
	private static boolean checkFiles(final Map<String, Object> packMap_,
									  final String packName_,
									  final String baseDir_,
									  final String packFileName_[]) throws IOException {
		boolean checkResult = true;

		Map<String, Object> packMap = packMap_;
		Object tmpObject;

		// Json Analysis
		tmpObject = packMap.get(packName_);
		if (tmpObject == null) {
			System.err.println(ERROR_ILLEAGAL_JSON);
			return false;
		}
		Map<String, Object> packEntryMap = (Map<String, Object>)tmpObject;
	
		// The mere presence of "file-name-version" on the pack entry switches page names to hashed
		// ones. The ct, st and et values it then needs are read from the top level of the map, not
		// from the pack entry.
		boolean useFileNameVersionItems = (packEntryMap.get(ATTRIBUTE_NAME_FILE_NAME_VERSION) != null);
		// If using the version of file name
		FileNameHash helper = null;
		if (useFileNameVersionItems) {
			String ct = (String)packMap.get(ATTRIBUTE_NAME_CT);
			String st = (String)packMap.get(ATTRIBUTE_NAME_ST);
			String et = (String)packMap.get(ATTRIBUTE_NAME_ET);
			if (ct == null || st == null || et == null) {
				System.err.println(ERROR_ILLEAGAL_JSON);
				return false;
			}
			helper = new FileNameHash(ct, st, et);
		}

		for (int i = 0; i < packFileName_.length; i++) {
			// Each name from the contents list must also be a top-level key whose FileLinkInfo
			// holds the page count.
			tmpObject = packMap.get(packFileName_[i]);
			if (tmpObject == null) {
				System.err.println(ERROR_ILLEAGAL_JSON);
				return false;
			}
			Map<String, Object> fileJsonMap = (Map<String, Object>)tmpObject;

			tmpObject = fileJsonMap.get(ATTRIBUTE_NAME_FILELINKINFO);
			if (tmpObject == null) {
				System.err.println(ERROR_ILLEAGAL_JSON);
				return false;
			}
			Map<String, Object> fileInfoMap = (Map<String, Object>)tmpObject;

			tmpObject = fileInfoMap.get(ATTRIBUTE_NAME_PAGECOUNT);
			if (tmpObject == null) {
				System.err.println(ERROR_ILLEAGAL_JSON);
				return false;
			}
			// The cast expects the JSON decoder to produce BigDecimal for numbers. Pages are named
			// 0 to PageCount-1, so PageCount 3 for file "a" checks a/0.jpeg, a/1.jpeg and a/2.jpeg
			// under the json file's directory.
			BigDecimal pageCountObj = (BigDecimal)tmpObject;
			String[] imagePathList = new String[pageCountObj.intValue()];
			String baseFilePath = baseDir_ + packFileName_[i] + "/";
			for (int j = 0; j < pageCountObj.intValue(); j++) {
				String pageNumStr = String.valueOf(j);
				String hashedFileNameStr;
				if (useFileNameVersionItems) {
					// Hashed File Name
					hashedFileNameStr = helper.getHashedFileName(packFileName_[i], pageNumStr);
				}
				else {
					// Use the original file name as it is.
					hashedFileNameStr = pageNumStr;
				}
				imagePathList[j] = baseFilePath + hashedFileNameStr + JPEG_EXTENSION;
			}

			// Verify images.
			checkResult = checkImage(imagePathList);
			if (!checkResult) {
				break;
			}
		}

		return checkResult;
	}
	
	/**
	 * Image verification
	 * @param imagePathList [IN] Image file path
	 * @return processing result.
	 * @throws IOException 
	 */
	private static boolean checkImage(String[] imagePathList) throws IOException {
		boolean checkResult = true;
		FileInputStream fis = null;
		for(String imagePath : imagePathList) {
			try {
				fis = new FileInputStream(imagePath);
				// SOI Check
				checkResult = checkJpegMarker(fis, JPEG_SOI);
				if (!checkResult) {
					System.err.println(ERROR_IMAGE_CHECK + imagePath);
					break;
				}
				
				// Seek EOI  
				int skipSize =  fis.available() - JPEG_EOI.length;
				if (fis.skip(skipSize) != skipSize) {
					System.err.println(ERROR_IMAGE_CHECK + imagePath);
					checkResult = false;
					break;
				}
				// EOI Check
				checkResult = checkJpegMarker(fis, JPEG_EOI);
				if (!checkResult) {
					System.err.println(ERROR_IMAGE_CHECK + imagePath);
					break;
				}
				
				// Close input stream.
				fis.close();	
				fis = null;
			} catch (FileNotFoundException ex) {
				System.err.println(ERROR_FILE_NOT_FOUND + imagePath);
				checkResult = false;
				break;
				
			} finally {
				// Close input stream.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		
		return checkResult;
	}
	
	/**
	 * Check Marker 
	 * @param fis [IN] InputStream Object
	 * @param checkMarker [IN] Comparison Marker 
	 * @return true if the next two bytes match the marker.
	 * @throws IOException
	 */
	private static boolean checkJpegMarker(FileInputStream fis, byte[] checkMarker) throws IOException {
		byte[] markBuf = new byte[2];
		// Only end of stream counts as failure here. Otherwise the byte comparison decides the
		// result.
		if (fis.read(markBuf) == -1) {
			return false;
		}
		if (! (markBuf[0] == checkMarker[0] &&  markBuf[1] == checkMarker[1])) {
			return false;
		} 
		
		return true;
	}

	/**
	 * Obtain and decode the plain json file.
	 * @param jsonPath_ [IN] The json file path.
	 * @param packname_ [IN] Pack-Name.
	 * @return The json information after the decryption.
	 * @throws IOException 
	 */
	private static Map<String, Object> getDecryptedPackJson(final String jsonPath_,
															final String packname_) throws IOException {
		Map<String, Object> toc = null;

		Reader jsonFileReader = null;

		try {
			// Reading the json headers.
			File packFile = new File(jsonPath_);
			jsonFileReader = new InputStreamReader(new FileInputStream(packFile));
			toc = JSON.decode(jsonFileReader);
			// The reader is closed and nulled here so the finally block does not close it a second
			// time.
			jsonFileReader.close();
			jsonFileReader = null;

			// If the json file of the argument file is a plain, return to unnecessary decoding process.
			if (toc.get(packname_) != null) {
				return toc;
			}
			// Get the heading of the encryption
			String encryptedData = (String)toc.get(ATTRIBUTE_NAME_DATA);
			if (encryptedData == null) {
				System.err.println(ERROR_ILLEAGAL_JSON);
				return null;
			}
			// The decrypter gets the file name rebuilt from the pack name, not the path given on
			// the command line.
			String oldFileName = packname_ + "_pack.json";
			// decrypt
			DecryptPackJson decrypt = new DecryptPackJson();
			toc = decrypt.decryptPackJson(encryptedData, oldFileName);
			if (toc == null) {
				System.err.println(ERROR_DECRYPT_JSON);
				return null;
			}
			return toc;

		} catch (JSONException ex) {
			System.err.println(ERROR_ILLEAGAL_JSON);
			return null;
		} catch (FileNotFoundException ex) {
			System.err.println(ERROR_FILE_NOT_FOUND + jsonPath_);
			return null;
		} finally {
			// Close the input reader.
			if (jsonFileReader != null) {
				try {
					jsonFileReader.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Display Usage.
	 */
	private static void printUsage() {
		System.out.println("Usage: command inputfile");
		System.out.println("  inputfile             configuration JSON file.");
		return;
	}
}
