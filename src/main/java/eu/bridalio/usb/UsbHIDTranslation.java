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

    static char translateChar(byte character) {
        return character < 0 ? 0 : TRANSLATION_TABLE[character]; // 0x80 and above: no visible character
    }

    static boolean isEnter(byte character) {
        return character == (byte) 40;
    }

    static boolean isReaderLetter(byte character) {
        return ((character >= 0x04) && (character <= 0x09)) || ((character >= 0x1e) && (character <= 0x27) || ((character >= 0x59) && (character <= 0x62)));
    }

    static boolean isEscapeChar(byte character) {
        switch (character) {
            case (byte) 40:
                Logger.writeMessage("ENTER", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 41:
                Logger.writeMessage("ESCAPE", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 48:
                Logger.writeMessage("BACKSPACE", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 49:
                Logger.writeMessage("TAB", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 57:
                Logger.writeMessage("CAPS LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 58:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 59:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 60:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 61:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 62:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 63:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 64:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 65:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 66:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 67:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 68:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 69:
                Logger.writeMessage("", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 70:
                Logger.writeMessage("PRINT SCREEN", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 71:
                Logger.writeMessage("SCROLL LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 72:
                Logger.writeMessage("BREAK/PAUSE", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 73:
                Logger.writeMessage("INSERT", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 74:
                Logger.writeMessage("HOME", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 75:
                Logger.writeMessage("PAGE UP", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 76:
                Logger.writeMessage("DELETE", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 77:
                Logger.writeMessage("END", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 78:
                Logger.writeMessage("PAGE DOWN", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 79:
                Logger.writeMessage("RIGHT ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 80:
                Logger.writeMessage("LEFT ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 81:
                Logger.writeMessage("DOWN ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 82:
                Logger.writeMessage("UP ARROW", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 83:
                Logger.writeMessage("NUM LOCK", SUBSYS, Logger.DEBUG);
                return true;
            case (byte) 88:
                Logger.writeMessage("KEYPAD ENTER", SUBSYS, Logger.DEBUG);
                return true;
            default:
                return false;
        }
    }
}
