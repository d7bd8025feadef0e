package eu.bridalio.utils;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import jp.co.ricoh.dsdk.panel.Text;

/**
 * General string utils
 */
public class StringUtils {

	private static final Log log = LoggerFactory.getLogger("StringUtils");
	
	private static final String TEXT_INDENT="";

	public static final String EMPTY_STRING = "";

	public static final String SPACE = " ";
	
	/**
	 * Splits item delimited by delim to tokens
	 * 
	 * @param what
	 *            to be split
	 * @param delim
	 *            delimiter
	 * @return splitted array
	 */
	public static String[] split(String what, String delim) {
		// The delimiter is a set of characters; runs of them give no empty tokens, so "a  b"
		// splits to {"a", "b"}.
		StringTokenizer st = new StringTokenizer(what, delim, false);
		ArrayList a = new ArrayList();
		while (st.hasMoreTokens())
			a.add(st.nextToken());
		String[] arr = (String[]) a.toArray(new String[a.size()]);
		a.clear();
		return arr;
	}

	public static String join(Collection collection, String separator) {

		// null or empty collection gives an empty string
		if (collection == null || collection.size() == 0) {
			return EMPTY_STRING;
		}

		StringBuffer sb = new StringBuffer();
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object member = iterator.next();
			// Null members are written as "null".
			sb.append(member);
			if (iterator.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the texts and wraps them into lines that fit the component width.
	 * 
	 * @param source
	 *            texts to wrap
	 * @param compWidth
	 *            width of the component
	 * @param fontSize
	 *            width of one character
	 * @return wrapped lines, or the source if they cannot be wrapped
	 */
	public static Text[] createWrappedText(Text[] source, int compWidth, int fontSize) {
		if (source.length == 0) {
			log.warn("Input resource is empty.");
			return new Text[0];
		}

		if (compWidth <= 0) {
			log.warn("Component width is zero or negative.");
			// The texts are returned unresolved and unwrapped.
			return source;
		}

		if (fontSize <= 0) {
			log.warn("Font size is zero or negative.");
			return source;
		}

		try {
			ArrayList result = new ArrayList();

			ResourceBundle bundle = getResourceBundle();
			
			// This uses integer division: a width of 200 with a font size of 12 allows 16
			// characters.
			int maxCharCount = compWidth / fontSize;

			for (int i = 0; i < source.length; i++) {
				String resource = source[i].getText(bundle);
				
				String[] multiStringSplit = split(resource, " ");
				// A text that resolves to spaces only produces no line at all.
				if (multiStringSplit.length > 0) {
					
					String line = TEXT_INDENT + multiStringSplit[0];
					
					if (!EMPTY_STRING.equals(line)) {
						if(multiStringSplit.length > 1) {
							
							for (int j = 1; j < multiStringSplit.length; j++) {
								String temp = line + " " + multiStringSplit[j];
								
								// Using >= keeps each line strictly shorter than maxCharCount:
								// with 16, a 16-character join breaks. A single word longer than
								// the limit stays whole on its own line.
								if (temp.length() >= maxCharCount) {
									result.add(new Text(line));
									line = TEXT_INDENT + multiStringSplit[j];
								} else {
									line = temp;
								}
							}
						}
						
						result.add(new Text(line));
					}
				}
			}
			return (Text[]) result.toArray(new Text[result.size()]);
		} catch (MissingResourceException e) {
			log.error("Unable to resolve the resource", e);
			return source;
		}
	}

	/**
	 * Creates string filled with pattern
	 * 
	 * @param size
	 *            new string size
	 * @param pattern
	 *            pattern to be put in the new string size time"s
	 * @return
	 */
	public static String fill(int size, char pattern) {
		// A negative size also gives "", because the loop never runs.
		if (size == 0)
			return "";
		String str = "";
		for (int i = 0; i < size; i++) {
			str = str + pattern;
		}
		return str;
	}

	/**
	 * Creates string filled with pattern with size of a src string
	 * 
	 * @param src
	 *            original string
	 * @param pattern
	 *            pattern to be filled with to have same size of a src string
	 * @return string of "pattern"s with size of src string passed
	 */
	public static String fill(String src, char pattern) {
		return fill(src.length(), pattern);
	}

	/**
	 * Hashes password passed to md5 hex string
	 * 
	 * @param pass
	 *            password to be hashed
	 * @return hashed password
	 * @throws NoSuchAlgorithmException
	 */
	public static String cryptPass(String pass) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] md = md5.digest(pass.getBytes());
		String cpass = "";
		for (int i = 0; i < md.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero:
			// 0x0a becomes "10a", then "0a". The result is always 32 characters.
			cpass += Integer.toString((md[i] & 0xff) + 0x100, 16).substring(1);
		}
		return cpass;
	}

	/**
	 * Calculates string length; different length for double-bytes
	 * 
	 * @param strTemp
	 *            string to be calculated
	 * @return string length
	 */
	public static int calStringByteLength(String strTemp) {
		int length = 0;
		try {
			// The length is counted in Shift_JIS bytes: ASCII takes 1 byte and most Japanese
			// characters take 2. If the charset is unsupported, the result is 0.
			length = strTemp.getBytes("Shift_JIS").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Checks string length by given length; double-bytes are marked
	 * 
	 * @param strInput
	 *            string to be checked
	 * @param length
	 *            new length for given string
	 * @return checked string with calculated length
	 */
	public static String checkStringByLength(String strInput, int length) {
		String strResult = "";
		int nLength;
		if (strInput == null)
			return strResult;
		nLength = calStringByteLength(strInput);
		if (nLength > length) {
			// Characters are dropped from the end one at a time until the byte length fits. The
			// loop stops at one character, so if even that does not fit, the result is "".
			for (int i = strInput.length() - 1; i > 0; i--) {
				strInput = strInput.substring(0, i);
				if (calStringByteLength(strInput) <= length) {
					strResult = strInput;
					break;
				}
			}
		} else
			strResult = strInput;
		return strResult;
	}

	/**
	 * Trims string to max size.
	 * 
	 * @param value
	 * @param length
	 *            max length of trimmed string.
	 * @return
	 */
	public static String trimToLength(String value, int length) {
		return trimToLength(value, length, TrimPosition.END);
	}

	/**
	 * Trims string to max size.
	 * 
	 * @param value
	 * @param length
	 *            max length of trimmed string.
	 * @param trimPosition
	 *            where to trim the text (in case that its longer then length
	 *            parameter)
	 * @return
	 */
	public static String trimToLength(String value, int length, TrimPosition trimPosition) {
		String appender = "...";
		// Trimming happens only when the limit exceeds the length of "...". For a limit of 3 or
		// less, a longer value is returned unchanged.
		if (value != null && value.length() > length && appender.length() < length) {
			if (TrimPosition.END.equals(trimPosition)) {
				// For example, "abcdefghij" with a limit of 6 becomes "abc...", exactly 6
				// characters.
				value = value.substring(0, length - appender.length()) + appender;
			} else if (TrimPosition.BEGIN.equals(trimPosition)) {
				// For example, "abcdefghij" with a limit of 6 gives 10 + 3 - 6 = 7, so the result
				// is "...hij".
				int index = Math.max(value.length() + appender.length() - length, 0);
				value = appender + value.substring(index);
			} else {
				// An unknown or null position leaves the value untrimmed.
				log.error("Trim alignment [" + trimPosition + "] is unsupported for trimming text [" + value + "]");
			}
		}
		return value;
	}

	public static Text fillinPrefix(Text text) {
		text.addReplace("PREFIX", "");
		return text;
	}

	/**
	 * Converts long string to max supported length with optional startspace.
	 * 
	 * @param text
	 * @param maxCharactersCount
	 * @param indentWithSpace
	 * @param trimPosition
	 * @return
	 */
	public static String trimInputField(String text, int maxCharactersCount, boolean indentWithSpace,
			TrimPosition trimPosition) {
		if (isNullOrEmpty(text)) {
			return "";
		}

		if(indentWithSpace){
			// One character is reserved for the leading space: a limit of 10 trims to 9, then adds
			// the space. A limit of 1 becomes 0, which turns off trimming.
			maxCharactersCount = Math.max((maxCharactersCount - 1), 0);
		}

		// A limit of zero or less means the text is not trimmed.
		text = maxCharactersCount > 0 ? trimToLength(text, maxCharactersCount, trimPosition) : text;

		if(indentWithSpace) {
			text = " " +text;
		}
		
		return text;

	}

	/**
	 * Checks whether the string is null or contains only whitespace.
	 * 
	 * @param str
	 * @return true if the string is null or blank
	 */
	public static boolean isNullOrEmpty(String str) {
		// A string of whitespace only counts as empty.
		return (str == null || "".equals(str.trim()));
	}
	/**
	 * Returns the class name of the object without its package.
	 * 
	 * @param obj
	 * @return simple class name, or "[null]" for null
	 */
	public static String getClassName(Object obj) {
		if (obj == null)
			return "[null]";
		String fullName = obj.getClass().getName();
		// Nested classes keep their outer part, as in "Outer$Inner".
		return fullName.substring(fullName.lastIndexOf(".") + 1);
	}

    /**
     * Checks whether specified text contains another text. <br>
     * Text comparison is case-insensitive.
     * 
     * @param line text to check
     * @param substring text that we want to find
     * @return true if given text contains other text, otherwise false
     */
    public static boolean contains(String line, String substring) {
        return line != null && substring != null && line.toLowerCase().indexOf(substring.toLowerCase()) != -1;
    }

	/**
	 * Replaces pattern in string with given replacement.
	 * 
	 * @param sourceText
	 *            text in which replacement will occur
	 * @param pattern
	 *            to search in sourceString
	 * @param replacement
	 *            of pattern value
	 * @return source string where all patterns were resolved to replacement
	 */
	public static String replace(final String sourceText, String pattern, String replacement) {
		String result = sourceText;

			// Replacement runs from the end backwards, so earlier indexes stay valid in the buffer
			// even when the replacement has a different length. Searching continues in the
			// unchanged source.
			int i = result.lastIndexOf(pattern);
			if (i != -1) {
				StringBuffer buffer = new StringBuffer(result);
				buffer.replace(i, i + pattern.length(), replacement);
				// Stepping back by the pattern length skips overlapping matches: "aaa" with
				// pattern "aa" replaces only the match at 1. An empty pattern inserts the
				// replacement at every position.
				while ((i = result.lastIndexOf(pattern, i - Math.max(pattern.length(), 1))) != -1) {
					buffer.replace(i, i + pattern.length(), replacement);
				}
				result = buffer.toString();
			}
		return result;
	}

    /**
     * Gets current locale resource or fails over to <code>Locale.US</code>
     * @return
     */
    private static ResourceBundle getResourceBundle() {
        try {
            // The default locale is tried first, then Locale.US. If both are missing,
            // MissingResourceException reaches the caller.
            return ResourceBundle.getBundle("SafeQEmbeddedTerminalXlet");
        } catch (MissingResourceException e) {
            log.error("Unable to resolve the resource for locale: [" + Locale.getDefault() + "] "
                    + "using defaultLocale: [" + Locale.US + "]", e);
            return ResourceBundle.getBundle("SafeQEmbeddedTerminalXlet", Locale.US);
        }
    }

}
