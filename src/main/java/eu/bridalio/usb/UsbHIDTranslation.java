/*
 * Classifies single USB HID keyboard usage ids for the pipe listener: which id ends a card number,
 * which ids are kept as card characters, and which are control keys to drop. A lookup table gives
 * the printable character for ids below 0x80.
 */
package eu.bridalio.usb;

import eu.bridalio.logger.Logger;

final class UsbHIDTranslation {

    private static final String SUBSYS = "HIDTrans";

    // USB HID keyboard usage id -> character; 0 where the key has no visible character
    private static char[] TRANSLATION_TABLE = new char[]{
            0, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', // 0x00
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '1', '2', // 0x10
            '3', '4', '5', '6', '7', '8', '9', '0', 0, 0, 0, 0, ' ', '-', '=', '[', // 0x20
            ']', '\\', '#', ';', '\'', '`', ',', '.', '/', 0, 0, 0, 0, 0, 0, 0, // 0x30
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 0x40
            0, 0, 0, 0, '/', '*', '-', '+', 0, '1', '2', '3', '4', '5', '6', '7', // 0x50
            '8', '9', '0', '.', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 0x60
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 0x70
    };

    /**
     * Java bytes are signed, so ids 0x80 to 0xFF arrive negative and are caught by the sign test,
     * while ids 0 to 127 index the 128-entry table directly. Examples: 0x04 gives 'a', 0x59 gives
     * '1', 0x28 gives 0.
     */
    static char translateChar(byte character) {
        return character < 0 ? 0 : TRANSLATION_TABLE[character]; // 0x80 and above: no visible character
    }

    /**
     * Only id 40 (0x28) ends a card number, and its table entry is 0, so Enter never becomes a
     * character itself. Id 88 is accepted only by isEscapeChar and does not end a number.
     */
    static boolean isEnter(byte character) {
        return character == 40;
    }

    static boolean isReaderLetter(byte character) {
        // Accepts exactly 0x04 to 0x09, 0x1e to 0x27 and 0x59 to 0x62. The table maps these to 'a'
        // to 'f', '1' to '9' then '0', and keypad '1' to '9' then '0', so card text is limited to
        // hex digits; 0x27 and 0x62 both give '0'. The uneven parentheses don't change the result
        // because && binds tighter than ||.
        return ((character >= 0x04) && (character <= 0x09)) || ((character >= 0x1e) && (character <= 0x27) || ((character >= 0x59) && (character <= 0x62)));
    }

    /**
     * Returns true for the listed control ids and logs each at debug level, most by name; 58 to 69
     * log an empty message. readByte calls this only after isEnter and isReaderLetter fail, so
     * case 40 is not reached from there. A true result makes readByte drop the byte with no
     * further logging.
     */
    static boolean isEscapeChar(byte character) {
        switch (character) {
            case 40:
                Logger.writeMessage("ENTER", SUBSYS, Logger.DEBUG);
                return true;
            case 41:
                Logger.writeMessage("ESCAPE", SUBSYS, Logger.DEBUG);
                return true;
            case 48:
                Logger.writeMessage("BACKSPACE", SUBSYS, Logger.DEBUG);
                return true;
            case 49:
                Logger.writeMessage("TAB", SUBSYS, Logger.DEBUG);
                return true;
            case 57:
                Logger.writeMessage("CAPS LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case 58:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 59:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 60:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 61:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 62:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 63:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 64:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 65:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 66:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 67:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 68:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 69:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case 70:
                Logger.writeMessage("PRINT SCREEN", SUBSYS, Logger.DEBUG);
                return true;
            case 71:
                Logger.writeMessage("SCROLL LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case 72:
                Logger.writeMessage("BREAK/PAUSE", SUBSYS, Logger.DEBUG);
                return true;
            case 73:
                Logger.writeMessage("INSERT", SUBSYS, Logger.DEBUG);
                return true;
            case 74:
                Logger.writeMessage("HOME", SUBSYS, Logger.DEBUG);
                return true;
            case 75:
                Logger.writeMessage("PAGE UP", SUBSYS, Logger.DEBUG);
                return true;
            case 76:
                Logger.writeMessage("DELETE", SUBSYS, Logger.DEBUG);
                return true;
            case 77:
                Logger.writeMessage("END", SUBSYS, Logger.DEBUG);
                return true;
            case 78:
                Logger.writeMessage("PAGE DOWN", SUBSYS, Logger.DEBUG);
                return true;
            case 79:
                Logger.writeMessage("RIGHT ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case 80:
                Logger.writeMessage("LEFT ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case 81:
                Logger.writeMessage("DOWN ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case 82:
                Logger.writeMessage("UP ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case 83:
                Logger.writeMessage("NUM LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case 88:
                Logger.writeMessage("KEYPAD ENTER", SUBSYS, Logger.DEBUG);
                return true;
            // Any other id returns false, and readByte then logs its translated character or its
            // hex value.
            default:
                return false;
        }
    }
}
