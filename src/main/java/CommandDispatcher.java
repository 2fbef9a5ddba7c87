/*
 * Dispatches the client's user commands and server packets onto shared static state in GameState,
 * the socket session and worker threads. handleCommand splits GameState.focusedAction into parts
 * and branches on the first part, then on the item and source parts, to send protocol messages
 * through session, start HTTP, file, image, camera or voice threads, save settings records, or
 * switch screens. handleIncoming recognises a packet by the prefix it starts with and reads its
 * numbered fields with extractField. Chats are kept as eleven parallel Vectors in GameState
 * indexed by chat position, which openChat, addMessage, clearMessages and removeChat keep aligned,
 * while contact lists are separator-delimited strings that handleStatusUpdate edits and
 * parseContactLists turns into sorted online and offline arrays. Login runs as a packet sequence:
 * the challenge is answered, a successful result requests the contact list, and the contact list
 * moves the UI to screen 5 and may send the extra IM logins.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class CommandDispatcher {

    /**
     * The socket session that every protocol message in this class goes through. It is created
     * when the class loads and is replaced by a fresh SocketThread when starting the existing one
     * throws, so code must read this field each time rather than keep its own copy. loginMode is
     * set just before start, and closing is set to 1 before the logout message is sent.
     */
    public static SocketThread session = new SocketThread();
    /**
     * Becomes 1 the first time a login result succeeds, so the animation task is scheduled on
     * GameState.uiTimer only once; java.util.Timer rejects a second schedule of the same TimerTask
     * with IllegalStateException.
     */
    public static int timerStarted = 0;
    /**
     * Camera helper created fresh by the picture menu items; the [picture] command calls
     * capturePhoto on it, so that command needs one of those items to have run first.
     */
    public static CameraCapture pictureSender;
    /**
     * Holds the System.currentTimeMillis() value of the last contact presence change applied by
     * handleStatusUpdate, set at the moment the top banner text is changed.
     */
    public static long statusBannerTime = 0;
    /**
     * Starts at -1 and is set to the current time in milliseconds by each chat menu's snapshot
     * item.
     */
    public static long snapshotRequestTime = -1;
    /**
     * Derived during the login challenge from the password, the id and the server's second field;
     * the add-contact group sends it along when the entered contact contains a colon.
     */
    public static String sessionKey = "";
    /**
     * Latest WEB_REQUEST packet, kept in a static field because the anonymous worker thread
     * started for that packet reads its fields from here rather than from a local variable.
     */
    public static String webRequestPacket = "";
    /**
     * Accumulates field 1 of each MP_PART packet in arrival order; an MP_END packet swaps the
     * accumulated text in as the packet to dispatch and empties the buffer, so a multi-part
     * response is handled as one packet.
     */
    public static String responseBuffer = "";
    /**
     * Monitor taken by addMessage, so that appending lines to the per-chat Vectors and the
     * trimming that follows are not interleaved between two callers.
     */
    public static Object lock = new Object();

    /**
     * Returns the BMP encoding of the image from BmpEncoder, or null after printing the trace when
     * encoding throws IOException; callers must handle the null.
     */
    public static byte[] encodeImage(Image img) {
        try {
            return BmpEncoder.toBmpBytes(img);
        } catch (IOException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the text between the first startTag and the end tag that follows it, or "" when the
     * end tag is missing or directly follows the start tag. Example: extractBetween("{abc}", "{",
     * "}") finds start 0, the tail "abc}" gives len 3, and the result is "abc"; the emoticon
     * handler uses this to pull the image name out of braces.
     */
    public static String extractBetween(String str, String startTag, String endTag) {

        int len, start;
        String result = "";
        String tail;
        len = 0;
        start = 0;
        int startLength = startTag.length();
        start = indexOf(str, startTag);
        tail = str.substring(start + startLength);
        len = indexOf(tail, endTag);
        if ((start >= 0) & (len > 0)) {
            result = str.substring(start + startLength, start + startLength + len);
        }

        return result;
    }

    /**
     * Thin wrapper over String.indexOf giving the position of the first occurrence, or -1; packet
     * dispatch compares the result with 0 to test whether a packet starts with a prefix.
     */
    public static int indexOf(String s, String sub) {
        return s.indexOf(sub);
    }

    // the string-hiding call: returns its argument as it is
    public static String transform(String s) {
        return s;
    }

    // cuts the 14x14 emoticon and action tiles out of the emoticon sheet
    public static void loadImages() {
        try {
            // Every list is emptied before the tiles are cut, so calling this again, as the
            // emoticon packet can, rebuilds the defaults and drops any codes a pack had appended.
            GameState.smileyImages.removeAllElements();
            GameState.emoticonKeys.removeAllElements();
            GameState.emoticonLabels.removeAllElements();
            GameState.smileyAltFrames.removeAllElements();
            // The sheet is read as a grid of 14 by 14 pixel tiles, seven per row. Rows at y 0, 14,
            // 28, 42 and 56 give emoticons 0 to 34, each paired with the default key and label of
            // the same index, so defaultEmoticonKeys and defaultEmoticonLabels need at least 35
            // entries. Example: i = 9 falls in the second loop and is cut at x (9 - 7) * 14 = 28,
            // y 14.
            for (int i = 0; i < 7; i++) {
                GameState.smileyImages.addElement(Image.createImage(GameState.smileysSheet, i * 14, 0, 14, 14, 0));
                GameState.emoticonKeys.addElement(GameState.defaultEmoticonKeys[i]);
                GameState.emoticonLabels.addElement(GameState.defaultEmoticonLabels[i]);
            }
            for (int i = 7; i < 14; i++) {
                GameState.smileyImages.addElement(Image.createImage(GameState.smileysSheet, (i - 7) * 14, 14, 14, 14, 0));
                GameState.emoticonKeys.addElement(GameState.defaultEmoticonKeys[i]);
                GameState.emoticonLabels.addElement(GameState.defaultEmoticonLabels[i]);
            }
            for (int i = 14; i < 21; i++) {
                GameState.smileyImages.addElement(Image.createImage(GameState.smileysSheet, (i - 14) * 14, 28, 14, 14, 0));
                GameState.emoticonKeys.addElement(GameState.defaultEmoticonKeys[i]);
                GameState.emoticonLabels.addElement(GameState.defaultEmoticonLabels[i]);
            }
            for (int i = 21; i < 28; i++) {
                GameState.smileyImages.addElement(Image.createImage(GameState.smileysSheet, (i - 21) * 14, 42, 14, 14, 0));
                GameState.emoticonKeys.addElement(GameState.defaultEmoticonKeys[i]);
                GameState.emoticonLabels.addElement(GameState.defaultEmoticonLabels[i]);
            }
            for (int i = 28; i < 35; i++) {
                GameState.smileyImages.addElement(Image.createImage(GameState.smileysSheet, (i - 28) * 14, 56, 14, 14, 0));
                GameState.emoticonKeys.addElement(GameState.defaultEmoticonKeys[i]);
                GameState.emoticonLabels.addElement(GameState.defaultEmoticonLabels[i]);
            }
            // Rows at y 70 to 126 add 35 more tiles to smileyAltFrames, at indexes 0 to 34, with
            // no keys or labels attached.
            for (int i = 35; i < 42; i++) {
                GameState.smileyAltFrames.addElement(Image.createImage(GameState.smileysSheet, (i - 35) * 14, 70, 14, 14, 0));
            }

            for (int i = 42; i < 49; i++) {
                GameState.smileyAltFrames.addElement(Image.createImage(GameState.smileysSheet, (i - 42) * 14, 84, 14, 14, 0));
            }

            for (int i = 49; i < 56; i++) {
                GameState.smileyAltFrames.addElement(Image.createImage(GameState.smileysSheet, (i - 49) * 14, 98, 14, 14, 0));
            }
            for (int i = 56; i < 63; i++) {
                GameState.smileyAltFrames.addElement(Image.createImage(GameState.smileysSheet, (i - 56) * 14, 112, 14, 14, 0));
            }

            for (int i = 63; i < 70; i++) {
                GameState.smileyAltFrames.addElement(Image.createImage(GameState.smileysSheet, (i - 63) * 14, 126, 14, 14, 0));
            }
            // The last row, at y 140, holds seven tiles that are not added to the emoticon lists;
            // they are cut into a temporary array and stored into GameState.icons in a different
            // order. The sheet must be at least 98 pixels wide and 154 high, or createImage throws
            // and the catch leaves the lists partly filled.
            Image[] img = new Image[7];
            for (int i = 70; i < 77; i++) {
                img[i - 70] = Image.createImage(GameState.smileysSheet, (i - 70) * 14, 140, 14, 14, 0);
            }

            // The mapping is tile 5 to icons[0], tile 6 to icons[6] and tiles 0 to 4 to icons[1]
            // through icons[5]; GameState.icons needs at least seven slots.
            GameState.icons[0] = img[5];
            GameState.icons[6] = img[6];
            GameState.icons[1] = img[0];
            GameState.icons[2] = img[1];
            GameState.icons[3] = img[2];
            GameState.icons[4] = img[3];
            GameState.icons[5] = img[4];
            // only the sheet's codes are left; an emoticon pack adds its own after these
            GameState.lastEmoticonIndex = GameState.emoticonKeys.size() - 1;
            // After a full run both indexes are 34, the position of the last sheet emoticon; the
            // emoticon packet later moves them when a pack adds codes.
            GameState.maxSmileyIndex = GameState.lastEmoticonIndex;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a file name from Date.toString text by taking its second and third space-separated
     * words and the three colon-separated pieces of its fourth word. Example: "A B C 1:2:3 D E"
     * becomes "B_C_1_2_3". The chat save items append .txt to the result; the printed line is
     * console output only.
     */
    public static String dateToFileName(String date) {
        // The trailing space here and the trailing colon on the next line let split return the
        // last piece, since split only closes a piece when it meets a separator.
        String parts[] = split(date + " ", ' ');
        String timeParts[] = split(parts[3] + ":", ':');
        System.out.println(parts[1] + "_" + parts[2] + "_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2]);
        return parts[1] + "_" + parts[2] + "_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2];
    }

    /**
     * Hex text of HashDigest's digest over the string's bytes in the platform's default encoding;
     * the login session values, the challenge answer for key 7 and the mobile authentication code
     * are all built from it.
     */
    public static String md5Hex(String s) {
        HashDigest digest = new HashDigest(s.getBytes());
        return HashDigest.toHex(digest.digest());
    }

    /**
     * Sends the nimbuzzLogin message when fields 56 and 57 are both non-empty and the yahooLogin
     * message when fields 50 and 51 are, each with the id lower-cased and trimmed and the password
     * trimmed, then returns a summary text. handleCommand shows that text in a dialog; the
     * contact-list packet calls this too and discards it.
     */
    private static String sendImLogins() {
        String result = "";
        if (!GameState.fieldValues[56].equals("") && !GameState.fieldValues[57].equals("")) {
            result = "nimbuzz";
            session.send(MessageText.nimbuzzLogin(GameState.fieldValues[56].toLowerCase().trim(), GameState.fieldValues[57].trim(), "5", "I am on max99 :)"));
        }


        try {
            // Waits half a second between the two login sends; an interrupt lands in the catch and
            // the second login step still runs.
            Thread.sleep(500);
        } catch (Exception e) {


            if (GameState.debugMode) {
                showDialog("Error801", e.getMessage(), "Back", "", 0);
            }
        }
        if (!GameState.fieldValues[50].equals("") && !GameState.fieldValues[51].equals("")) {


            result = result + "";
            session.send(MessageText.yahooLogin(GameState.fieldValues[50].toLowerCase().trim(), GameState.fieldValues[51].trim(), "5", "I am on max99 :)"));
        }
        if (result.equals("")) {
            result = "None of your IMs is configured";
        } else {
            result = result + " login command(s) have been sent successfully";
        }
        return result;
    }

    /**
     * Only records the popup's title, text and soft key labels in GameState and asks max99.canv to
     * repaint. dialogType is stored in progressWidth; callers pass 1 together with waiting texts
     * such as "connecting..." or "Please wait.." and 0 with final messages.
     */
    public static void showDialog(String header, String text, String leftLabel, String rightLabel, int dialogType) {
        GameState.popupState = 1;
        GameState.popupTitle = header;
        GameState.popupText = text;
        GameState.leftLabel = leftLabel;
        GameState.rightLabel = rightLabel;
        GameState.progressWidth = dialogType;
        max99.canv.repaint();
    }

    /**
     * Sorts the array in place in ascending String.compareTo order, swapping any later element
     * that compares smaller into position i, and returns the same array. Contact entries begin
     * with the contact id, so lists come out ordered by id, with upper case before lower case
     * because compareTo compares UTF-16 values. Example: {"b","C","a"} becomes {"C","a","b"}.
     */
    private static String[] sortStrings(String[] strings) {
        String temp;
        for (int i = 0; i < strings.length - 1; i++) {
            for (int j = i + 1; j < strings.length; j++) {
                if (strings[i].compareTo(strings[j]) > 0) {
                    temp = strings[j];
                    strings[j] = strings[i];
                    strings[i] = temp;
                }
            }
        }
        return strings;
    }

    /**
     * Removes the chat at GameState.selectedIndex from the same eleven parallel Vectors that
     * openChat appends to, so one index keeps naming one chat in each of them. Removing a type "0"
     * chat also gives back one slot of the open-chat limit.
     */
    private static void removeChat() {
        String chatType = GameState.chatTypes.elementAt(GameState.selectedIndex).toString();
        if (chatType.equals("0")) {
            GameState.openChatCount--;
        }

        GameState.chatTops.removeElementAt(GameState.selectedIndex);
        GameState.scrollOffsets.removeElementAt(GameState.selectedIndex);
        GameState.chatTypes.removeElementAt(GameState.selectedIndex);
        GameState.chatNames.removeElementAt(GameState.selectedIndex);
        GameState.lineTextColors.removeElementAt(GameState.selectedIndex);
        GameState.lineSenderColors.removeElementAt(GameState.selectedIndex);
        GameState.lineSenders.removeElementAt(GameState.selectedIndex);
        GameState.lineParts.removeElementAt(GameState.selectedIndex);
        GameState.messageAuthors.removeElementAt(GameState.selectedIndex);
        GameState.messageTexts.removeElementAt(GameState.selectedIndex);
        GameState.unreadCounts.removeElementAt(GameState.selectedIndex);

        // Repairs the selection after removal: with no chats left it returns to screen 5, with one
        // left it selects it, when the removed chat was the last one it steps back one, and
        // otherwise it steps back one if not at index 0 while tabFocus is 0. Example: three chats
        // with index 2 selected leave two, index 2 now equals the size, so index 1 is selected.
        if (GameState.chatNames.size() == 0) {
            GameState.selectedIndex = 0;
            GameState.setScreen(5);
            GameState.tabFocus = 0;
            GameState.secondTabShown = 0;
        } else if (GameState.chatNames.size() == 1) {
            GameState.selectedIndex = 0;
            GameState.tabFocus = 0;
            GameState.secondTabShown = 0;
        } else if (GameState.selectedIndex == GameState.chatNames.size()) {
            GameState.selectedIndex = GameState.selectedIndex - 1;
        } else if (GameState.chatNames.size() > 1) {
            if (GameState.selectedIndex != 0 && GameState.tabFocus == 0) {
                GameState.selectedIndex -= 1;
            }
        }
    }

    /**
     * An index of -2 is what openChat returns when the limit refused a chat, so nothing changes.
     * Index 0 selects the first chat with tabFocus 0, -1 selects the last chat with tabFocus 1
     * unless it is the only one, and any other index selects that chat with tabFocus 1. show equal
     * to 1 also switches to screen 7 and repaints.
     */
    private static void selectChat(int index, int show) {
        if (index == -2) {
            return;
        }
        if (GameState.chatNames.size() == 0) {
            GameState.tabFocus = 0;
            GameState.secondTabShown = 0;
        } else if (GameState.chatNames.size() > 0) {
            if (index == 0) {
                GameState.tabFocus = 0;
                GameState.selectedIndex = 0;
            } else if (index == -1) {
                GameState.tabFocus = 1;
                if (GameState.chatNames.size() == 1) {
                    GameState.tabFocus = 0;
                }
                GameState.selectedIndex = GameState.chatNames.size() - 1;
            } else {
                GameState.tabFocus = 1;
                GameState.selectedIndex = index;
            }
        }
        if (show == 1) {
            GameState.setScreen(7);
            max99.canv.repaint();
        }
    }

    /**
     * Returns the first index whose name in v equals key and whose type string in chatTypes equals
     * chatType, or -1 when none does. v must be index-aligned with GameState.chatTypes, which
     * holds for chatNames, the only Vector passed here.
     */
    private static int findChatIndex(String key, Vector v, int chatType) {
        String name;

        int index = -1;

        for (int i = 0; i < v.size(); i++) {
            name = "" + v.elementAt(i);
            if (chatType == 1 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("1") == 0) {
                return i;
            } else if (chatType == 0 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("0") == 0) {
                return i;
            } else if (chatType == 2 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("2") == 0) {
                return i;
            } else if (chatType == 3 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("3") == 0) {
                return i;
            } else if (chatType == 4 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("4") == 0) {
                return i;
            } else if (chatType == 5 && name.compareTo(key) == 0 && ("" + GameState.chatTypes.elementAt(i)).compareTo("5") == 0) {
                return i;
            } else if (chatType == 6 && ("" + GameState.chatTypes.elementAt(i)).compareTo("6") == 0) {
                GameState.chatNames.setElementAt(key, i);
                return i;
            }
        }
        return index;
    }

    /**
     * Returns the index of the chat with this name and type, appending a new chat to the parallel
     * Vectors when none exists. Types 0 to 6 each record their type string; type 0 also counts
     * against the limit in field 48, and fromUser chooses how a refusal is reported. selectChat
     * and addMessage both return at once when given the -2 refusal value.
     */
    public static int openChat(String chatName, int chatType, int fromUser) {
        int chatIndex = findChatIndex(chatName, GameState.chatNames, chatType);
        if (chatIndex == -1) {
            if (chatType == 1) {
                GameState.chatTypes.addElement("1");
            } else if (chatType == 0) {
                GameState.openChatCount++;
                // The count is raised first and rolled back when it passes the limit; a limit of 0
                // or less disables the check. Example: limit 3 with three open type-0 chats makes
                // the count 4, which exceeds 3, so it returns to 3 and the chat is refused. A
                // non-numeric field 48 makes parseInt throw into the callers' catch.
                if (Integer.parseInt(GameState.fieldValues[48]) > 0 && GameState.openChatCount > Integer.parseInt(GameState.fieldValues[48])) {
                    GameState.openChatCount--;
                    if (fromUser == 1) {
                        // A refusal caused by the user gets a dialog; one caused by an incoming
                        // packet instead sends the configured auto-reply text from field 49 back
                        // to the sender.
                        showDialog("Error", "You cannot start more than " + Integer.parseInt(GameState.fieldValues[48]) + " chats at a time, you can set this limit in your settings", "Back", "", 0);
                    } else {
                        // chat limit reached: auto reply to the sender
                        session.send(MessageText.textMessage("[Auto reply] " + GameState.fieldValues[49], chatName));
                    }

                    return -2;
                }
                GameState.chatTypes.addElement("0");
            } else if (chatType == 2) {
                GameState.chatTypes.addElement("2");
            } else if (chatType == 3) {
                GameState.chatTypes.addElement("3");
            } else if (chatType == 4) {
                GameState.chatTypes.addElement("4");
            } else if (chatType == 5) {
                GameState.chatTypes.addElement("5");
            } else if (chatType == 6) {
                GameState.chatTypes.addElement("6");
            }
            // One Vector per chat each for message authors and texts, and four for the display
            // lines (senders, emoticon-parsed parts, text colours, sender colours); addMessage
            // fills them.
            Vector senders = new Vector();
            Vector parts = new Vector();
            Vector textColors = new Vector();
            Vector senderColors = new Vector();
            Vector authors = new Vector();
            Vector texts = new Vector();
            GameState.messageAuthors.addElement(authors);
            GameState.messageTexts.addElement(texts);
            GameState.lineSenders.addElement(senders);
            GameState.lineParts.addElement(parts);
            GameState.lineTextColors.addElement(textColors);
            GameState.lineSenderColors.addElement(senderColors);
            GameState.chatNames.addElement(chatName);
            GameState.unreadCounts.addElement("0");
            // The chat's first top position is stored as a string of two line heights plus 12;
            // with lineHeight 14 that is "40". Unread count and scroll offset also start as
            // strings, and clearMessages writes the scroll offset back as a string too.
            GameState.chatTops.addElement(2 * GameState.lineHeight + 12 + "");
            GameState.scrollOffsets.addElement("0");
            chatIndex = GameState.chatNames.size() - 1;
        }

        // The second tab is flagged once more than one chat exists; removeChat and selectChat
        // clear the flag again.
        if (GameState.chatNames.size() > 1) {
            GameState.secondTabShown = 1;
        }
        return chatIndex;
    }

    /**
     * Drops the 20 oldest display lines of the chat at index, along with the message entries those
     * lines begin, then resets the chat's scroll offset. The chat needs at least 20 lines, or
     * removeElementAt(0) on an empty Vector throws; addMessage only calls it at 80 lines or more.
     * The text image and width caches are emptied first, and System.gc requests a collection.
     */
    private static void clearMessages(int index) {
        GameState.textImageCache.clear();
        GameState.textWidthCache.clear();
        for (int i = 0; i < 20; i++) {
            // Only a message's first line carries its sender; continuation lines carry "-1".
            // Removing a message entry only for first lines keeps authors and texts in step with
            // the lines that remain. Example: a 3-line message followed by 17 one-line messages
            // removes exactly 18 messages and 20 lines.
            if (!((Vector) GameState.lineSenders.elementAt(index)).elementAt(0).toString().equals("-1")) {
                ((Vector) GameState.messageAuthors.elementAt(index)).removeElementAt(0);
                ((Vector) GameState.messageTexts.elementAt(index)).removeElementAt(0);
            }

            ((Vector) GameState.lineSenders.elementAt(index)).removeElementAt(0);
            ((Vector) GameState.lineParts.elementAt(index)).removeElementAt(0);
            ((Vector) GameState.lineTextColors.elementAt(index)).removeElementAt(0);
            ((Vector) GameState.lineSenderColors.elementAt(index)).removeElementAt(0);
        }
        GameState.scrollOffsets.setElementAt("0", index);
        System.gc();
    }

    /**
     * Single entry point for chat changes, selected by op: 1 appends a message, 2 trims old lines,
     * 3 opens a chat and 4 removes the selected chat. For op 3 the parameters are reused: sender
     * is the chat name, chatIndex is the chat type and playSound is the fromUser flag. Op 4
     * ignores every argument and acts on GameState.selectedIndex.
     */
    public static int chatOperation(String sender, String text, String senderColor, String textColor, int chatIndex, int playSound, int op) {
        if (op == 1) {
            addMessage(sender, text, senderColor, textColor, chatIndex, playSound);
        } else if (op == 2) {
            clearMessages(chatIndex);
        } else if (op == 3) {
            return openChat(sender, chatIndex, playSound);
        } else if (op == 4) {
            removeChat();
        }
        // Only op 3 returns an index; the other ops return this fixed value, which none of the
        // calls in this class use.
        return 898776334;
    }

    /**
     * Appends one message to the chat at chatIndex: its author and text go once into the per-chat
     * message Vectors, and each wrapped display line goes into the four line Vectors. It then may
     * trim old lines, play a sound, set the unread flag and repaint.
     */
    public static void addMessage(String sender, String text, String senderColor, String textColor, int chatIndex, int playSound) {
        if (chatIndex == -2) { // a chat the limit refused
            return;
        }
        synchronized (lock) {
            System.gc();
            String src = text;
            try {
                // Rebuilds the text by reading its bytes in the default encoding back as UTF-8;
                // when the conversion throws, the text as received is kept.
                text = new String(text.getBytes(), 0, text.length(), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
                text = src;

            }
            // Wrapped lines start after the sender's name, at 7 pixels plus its width in the
            // normal font. The wrap call is given no Graphics target, and its lines are read from
            // GameState.wrappedLines right after the call while the lock is still held.
            int x = 7 + GameState.normalFont.stringWidth(sender);
            int y = 5;

            GameState.drawWrappedParagraph(text, x, y, 40, 1, 0, 0, 1000, GameState.normalFont, null, 1, 0);
            Vector lines = GameState.wrappedLines;
            int lineCount = lines.size();
            ((Vector) GameState.messageAuthors.elementAt(chatIndex)).addElement(sender);
            ((Vector) GameState.messageTexts.elementAt(chatIndex)).addElement(text);

            // The first line carries the sender and sender colour and later lines carry "-1" in
            // both, which is how clearMessages tells where a message starts. Example: a message
            // wrapped to 3 lines adds one author and one text, and three entries to each line
            // Vector with senders sender, -1, -1.
            for (int i = 0; i < lineCount; i++) {
                if (i == 0) {
                    ((Vector) GameState.lineSenders.elementAt(chatIndex)).addElement(sender);
                    ((Vector) GameState.lineSenderColors.elementAt(chatIndex)).addElement(senderColor);
                } else {
                    // continuation lines of the same message
                    ((Vector) GameState.lineSenders.elementAt(chatIndex)).addElement("-1");
                    ((Vector) GameState.lineSenderColors.elementAt(chatIndex)).addElement("-1");
                }


                ((Vector) GameState.lineParts.elementAt(chatIndex)).addElement(GameState.parseEmoticons(lines.elementAt(i).toString()));
                ((Vector) GameState.lineTextColors.elementAt(chatIndex)).addElement(textColor);
            }
            // Trimming happens only when the chat has reached 80 lines and is not on view, meaning
            // it is not the selected chat or the screen is not 7, so the chat being read is not
            // trimmed here.
            int chatLines = ((Vector) GameState.lineSenders.elementAt(chatIndex)).size();
            if (chatLines >= 80 && (GameState.selectedIndex != chatIndex || GameState.getScreen() != 7)) {
                clearMessages(chatIndex);
            }
            // Sound plays only when toggle 2 is on and the caller asked for it; every packet
            // handler in this class passes 1.
            if (GameState.featureToggles[2] == 1 && playSound == 1) {
                AlertType.INFO.playSound(max99.dsp);
            }
            // The chat is flagged unread when it is not the selected one; chat 0 is flagged even
            // while it is selected.
            if (GameState.selectedIndex != chatIndex || GameState.selectedIndex == 0) {
                // mark the chat as having a new message
                GameState.unreadCounts.setElementAt("1", chatIndex);
            }
            // A message for the chat on view with no menu open repaints the whole canvas; with no
            // menu open otherwise, only the top strip of lineHeight plus 8 pixels is repainted,
            // and with a menu open nothing is repainted.
            if (chatIndex == GameState.selectedIndex && GameState.menuOpen == 0) {
                max99.canv.repaint();
            } else if (GameState.menuOpen == 0) {
                max99.canv.repaint(0, 0, GameState.screenWidth, GameState.lineHeight + 8);
            }

        }

    }

    private static void handleStatusUpdate(String cntList, String strJid, String strShow, String strStatus, int action, int imType) {
        String presence = "1";
        // find user by name in the list of contacts
        int p = indexOf(cntList, '\u00D9' + strJid + '\u00D1');
        if (p > 0) {
            String head = cntList.substring(0, p + 1);

            String rest = cntList.substring(p + strJid.length() + 2);
            p = indexOf(rest, "\u00D1");
            String statusText = rest.substring(0, p);
            presence = rest.substring(p + 1, p + 2);
            if (!strStatus.equals("")) {
                statusText = strStatus;
            }

            if (!strShow.equals("")) {
                presence = strShow;
            }
            rest = rest.substring(p + 4);

            // The list is rebuilt with the new values, the banner and its time are updated, and if
            // a type-0 chat with the contact is open an info line is added to it. Presence codes 1
            // to 5 give the texts online, offline, away, busy and not available in both places.
            if (action == 1) {
                CommandDispatcher.statusBannerTime = System.currentTimeMillis();
                cntList = head + strJid + '\u00D1' + statusText + '\u00D1' + presence + '\u00D1' + '\u00D9' + rest;
                parseContactLists(cntList, imType);
                if (presence.equals("1")) {
                    GameState.topBannerText = strJid + " is online";
                } else if (presence.equals("2")) {
                    GameState.topBannerText = strJid + " is offline";
                } else if (presence.equals("3")) {
                    GameState.topBannerText = strJid + " is away";
                } else if (presence.equals("4")) {
                    GameState.topBannerText = strJid + " is busy";
                } else if (presence.equals("5")) {
                    GameState.topBannerText = strJid + " is not available";
                }
                int index = findChatIndex(strJid, GameState.chatNames, 0);
                if (index != -1) {
                    if (presence.equals("1")) {
                        chatOperation("info", strJid + " is online", "2", "6", index, 1, 1);
                    } else if (presence.equals("2")) {
                        chatOperation("info", strJid + " is offline", "2", "6", index, 1, 1);
                    } else if (presence.equals("3")) {
                        chatOperation("info", strJid + " is away", "2", "6", index, 1, 1);
                    } else if (presence.equals("4")) {
                        chatOperation("info", strJid + " is busy", "2", "6", index, 1, 1);
                    } else if (presence.equals("5")) {
                        chatOperation("info", strJid + " is not available", "2", "6", index, 1, 1);
                    }
                }
            } else if (action == 2) {
                // Deleting joins head and rest; the selection on screen 5 moves up one when it is
                // above 0.
                cntList = head + rest;
                parseContactLists(cntList, imType);
                if (GameState.screenSelections[5] > 0) {
                    GameState.screenSelections[5]--;
                }
            }

        }
        if (action == 3) {
            cntList = cntList + strJid + '\u00D1' + strStatus + '\u00D1' + presence + '\u00D1' + '\u00D9';
            parseContactLists(cntList, imType);
        }

    }

    private static void parseContactLists(String cntList, int imType) {
        try {
            Vector offline = new Vector();
            Vector online = new Vector();
            String[] entries = split(cntList, '\u00D9');

            Vector entryList = new Vector();
            int total = entries.length;

            for (int i = 0; i < total; i++) {
                entryList.addElement(entries[i]);
            }

            // presence "2" marks an offline contact
            for (int i = 2; i < total; i++) {
                if (Integer.parseInt(entries[i].substring(entries[i].length() - 2, entries[i].length() - 1)) == 2) {
                    offline.addElement(entryList.elementAt(i));

                } else {
                    online.addElement(entryList.elementAt(i));

                }
            }
            int onlines = online.size();
            int offlines = offline.size();
            String onlineCs[] = new String[onlines];
            String offlineCs[] = new String[offlines];

            for (int i = 0; i < onlines; i++) {
                onlineCs[i] = online.elementAt(i).toString();

            }
            for (int i = 0; i < offlines; i++) {
                offlineCs[i] = offline.elementAt(i).toString();

            }
            // imType 1 is used for the CONTACT_LIST packet and PRESENCE updates; the other two
            // status handlers pass 2 and 3, and their list packets take the type from field 2.
            if (imType == 1) {
                GameState.max99ContactList = cntList;

                GameState.max99OnlineContacts = sortStrings(onlineCs);
                GameState.max99OfflineContacts = sortStrings(offlineCs);
            } else if (imType == 2) {
                GameState.nimbuzzContactList = cntList;

                GameState.nimbuzzOnlineContacts = sortStrings(onlineCs);
                GameState.nimbuzzOfflineContacts = sortStrings(offlineCs);
            } else if (imType == 3) {
                GameState.yahooContactList = cntList;
                GameState.yahooOnlineContacts = sortStrings(onlineCs);
                GameState.yahooOfflineContacts = sortStrings(offlineCs);
            }
            max99.canv.repaint();

        } catch (Exception e) {
            e.printStackTrace();

            if (GameState.debugMode) {
                showDialog("Error802", e.getMessage(), "Back", "", 0);
            }

        }

    }

    /**
     * String.hashCode, combined by decodeText for key 6.
     */
    private static int hash(String s) {
        return s.hashCode();
    }

    /**
     * Answers the login challenge. Key 7 returns the hex digest of the text. Any other key shifts
     * each character up by the key plus its position, capped: indexes 0 to 24 add themselves and
     * later ones add 6. Example: "AB" with key 3 gives 65 + 3 + 0 = 68, 'D', and 66 + 3 + 1 = 70,
     * 'F', so "DF".
     */
    public static String decodeText(String cipherText, int key) {
        String result = "";
        int resultHash = 0;
        int cipherHash = 0;
        int k = 0;
        String code = null;

        if (key == 7) {
            result = md5Hex(cipherText);
            return result;
        }

        for (int i = 0; i < cipherText.length(); i++) {
            if (i < 25) {
                k = i;
            } else {
                k = 6;
            }

            // The sum goes through a decimal string and back to int before the cast, which leaves
            // the value as it was; a sum above 65535 keeps only its low 16 bits when cast to char.
            code = "" + (cipherText.charAt(i) + key + k);

            result = result + (char) Integer.parseInt(code);
        }

        // Key 6 prefixes the decimal sum of the hash codes of the result and the input; the int
        // sum can overflow and go negative, giving a leading minus sign.
        if (key == 6) {
            resultHash = hash(result);

            cipherHash = hash(cipherText);
            result = (resultHash + cipherHash) + result;
        }

        return result;
    }

    /**
     * Splits on separator with one piece per separator, each piece being the text before its
     * separator. Example: split("a,b,", ',') gives {"a","b"}, split("a,,", ',') gives {"a",""},
     * and text with no separator gives an empty array. Text after the last separator has no slot
     * and raises ArrayIndexOutOfBoundsException, which is why callers append the separator first.
     */
    public static String[] split(String original, char separator) {
        int partCount = 0;
        String[] newArray = null;
        for (int i = 0; i < original.length(); i++) {
            if (original.charAt(i) == separator) {
                partCount++;
            }
        }
        if (partCount == 0) {
            newArray = new String[0];
            return newArray;
        }
        newArray = new String[partCount];
        for (int i = 0; i < partCount; i++) {
            newArray[i] = "";
        }
        int count = 0;
        for (int i = 0; i < original.length(); i++) {
            if (original.charAt(i) == separator) {
                count++;
            } else {
                newArray[count] = newArray[count] + original.charAt(i);
            }
        }

        return newArray;
    }

    // fields are stored as tag, two length bytes and the value
    public static String extractField(String str, int id) {

        // The first four characters are skipped before the tag is searched for.
        str = str.substring(4);

        StringBuffer bf = new StringBuffer();
        bf = MessageText.fieldTag((char) id, bf);

        // The first occurrence of the tag is used; when the tag is absent the field reads as "".
        int index = str.indexOf(bf.toString());
        if (index < 0) {
            return "";
        }

        // The value starts six characters after the tag's start, and its length is the characters
        // at offsets 4 and 5 read as a big-endian 16-bit number. Example: length characters 0x01
        // and 0x02 give 1 * 256 + 2 = 258 characters of value.
        return str.substring(index + 6, index + 6 + ((str.charAt(index + 4) * 256) + str.charAt(index + 5)));


    }

    /**
     * Runs the action of the focused UI item, held in GameState.focusedAction as parts joined by a
     * separator: parts[0] picks the group, parts[1] the item, and parts[2] and parts[3], where
     * present, the menu source and the selected text. Any exception, such as a missing part or a
     * non-numeric number, is caught at the end.
     */
    public static void handleCommand() {
        try {
            String[] parts = null;

            if (GameState.focusedAction.substring(0, 2).equals("-2")) {
                parts = split(GameState.focusedAction, '\u00FA');
            } else {
                parts = split(GameState.focusedAction, '=');
            }
            if (parts[0].compareTo("0") == 0) // 0 for signup and 1 for exit
            {
                // Sign-up connects with loginMode 0. If start throws, the old session is closed
                // and a new SocketThread is started in its place; only a failure of that second
                // attempt is shown.
                if (parts[1].compareTo("0") == 0) {

                    try {
                        session.loginMode = 0;
                        session.start();
                        showDialog("Sign up", "connecting...", "Back", "", 1);

                    } catch (Exception e) {

                        try {
                            session.close();
                            session = null;
                            session = new SocketThread();
                            session.loginMode = 0;
                            session.start();
                            showDialog("Sign up", "connecting...", "Back", "", 1);

                        } catch (Exception e2) {
                            showDialog("Error", "Error while sign up , reason : " + e2.getMessage(), "Back", "", 0);
                        }

                    }
                    // Screen 2 is set whether or not the connection started.
                    GameState.setScreen(2);
                }
                if (parts[1].compareTo("1") == 0) {
                    GameState.midlet.exitMIDlet();

                }

            } else if (parts[0].compareTo("2") == 0) {
                if (parts[1].compareTo("0") == 0) {

                    GameState.nimbuzzContactList = "";
                    GameState.yahooContactList = "";
                    GameState.yahooRoomList = "";
                    // The id is kept trimmed and lower-cased and the password trimmed before
                    // saving, so the later challenge, hashes and page addresses built from fields
                    // 5 and 6 use the same text.
                    GameState.fieldValues[5] = GameState.fieldValues[5].trim().toLowerCase();
                    GameState.fieldValues[6] = GameState.fieldValues[6].trim();
                    GameState.screenSelections[5] = 0;
                    GameState.scrollPositions[5] = GameState.lineHeight + 12;
                    // The store is opened, written and closed around the records; records 3 and 4
                    // get feature toggles 0 and 1.
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[5], 1); // id
                    GameState.settingsStore.setRecord(GameState.fieldValues[6], 2); // password
                    GameState.settingsStore.setRecord(GameState.featureToggles[0] + "", 3);
                    GameState.settingsStore.setRecord(GameState.featureToggles[1] + "", 4);
                    GameState.settingsStore.closeStore();
                    // Login uses loginMode 1 with the same close-and-replace retry as sign-up; the
                    // server's challenge packet then drives the rest of the login in
                    // handleIncoming.
                    try {
                        session.loginMode = 1;
                        session.start();
                    } catch (Exception e) {
                        try {
                            session.close();
                            session = null;
                            session = new SocketThread();
                            session.loginMode = 1;
                            session.start();
                        } catch (Exception e2) {

                            showDialog("Error", e2.getMessage(), "Back", "", 0);
                        }
                    }

                } // end of login
                else if (parts[1].compareTo("1") == 0) {
                    // HTTP pages are fetched on worker threads; the second argument is a mode
                    // number passed through as it stands.
                    HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "signup.php", 1);
                    ht.start();
                } else if (parts[1].compareTo("2") == 0) {
                    GameState.setScreen(3);
                    max99.canv.repaint();
                } else if (parts[1].compareTo("3") == 0) {
                    HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "forgot.php", 1);
                    ht.start();
                } else if (parts[1].compareTo("4") == 0) {
                    GameState.setScreen(1);
                    max99.canv.repaint();
                }
            } // end of enter login
            else if (parts[0].compareTo("1") == 0) // mobile authentication
            {

                if (parts[1].compareTo("0") == 0) {
                    // The mobile number must start with '+'. An empty field 42 makes charAt(0)
                    // throw, which the outer catch absorbs.
                    if (GameState.fieldValues[42].trim().charAt(0) != '+') {

                        showDialog("Error", "Please enter mobile number in international formate for instance +920000000000", "", "Back", 0);

                        return;
                    }

                    // Asks for a code to be sent: "-1" stands where the next item passes the
                    // entered code from field 47.
                    session.send(MessageText.authenticate(GameState.fieldValues[5].trim().toLowerCase(), GameState.fieldValues[6].trim(), "-1", GameState.fieldValues[42].trim()));

                } else if (parts[1].compareTo("1") == 0) {
                    session.send(MessageText.authenticate(GameState.fieldValues[5].trim().toLowerCase(), GameState.fieldValues[6].trim(), GameState.fieldValues[47].trim(), GameState.fieldValues[42].trim()));
                } else if (parts[1].compareTo("2") == 0) // main screen
                {
                    GameState.setScreen(5);
                    max99.canv.repaint();
                } else if (parts[1].compareTo("3") == 0) // show help
                {
                    showDialog("Help", "Enter your mobile number then press 'Send authentication code' button, you should get your authentication code at the supplied number. When you receive your authentication code enter it and press 'Authenticate Me' button. Your ID will be authenticated imediately if you enter valid authentication code. In case of any problem send email to contact@messenger.example or post your problem at forum.messenger.example", "", "Back", 0);

                }
                // Every item of this group clears the expired-session flag that NEED_AUTH sets, so
                // the subscription screens return to screen 5 again.
                GameState.sessionExpired = 0;

            } else if (parts[0].compareTo("3") == 0) // 0 for save, 1 for fetching the settings
            {
                // Fields 7 and 8 go to records 9 and 10 before screen 2 is shown.
                if (parts[1].compareTo("0") == 0) {
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[7], 9);
                    GameState.settingsStore.setRecord(GameState.fieldValues[8], 10);

                    GameState.settingsStore.closeStore();
                    showDialog("Info", "IP Saved!", "", "Back", 0);
                    GameState.setScreen(2);
                } // end of save
                else if (parts[1].compareTo("1") == 0) {
                    HttpFetchThread ht = new HttpFetchThread(GameState.ipLookupUrl, 0);

                    ht.start();
                }


            } //end of 3
            else if (parts[0].compareTo("4") == 0) // forgot id
            {
                if (parts[1].compareTo("0") == 0) {
                    HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "forgot.php?id=" + GameState.fieldValues[9], 1);
                    ht.start();
                }
            } // end of 4
            else if (parts[0].compareTo("5") == 0) {
                // In this group parts[2] names where the command came from and parts[1] the item:
                // "0" a menu with items 0 to 11, "1" and "5" a contact in parts[3] to chat with,
                // "2", "7" and "9" a contact whose options list opens, "3" the chat window
                // options, and "4" a menu whose meaning depends on GameState.menuIndex.
                if (parts[2].compareTo("0") == 0) {
                    if (parts[1].compareTo("0") == 0) {
                        // Presence choices go to list screen 20 with listCommand 52; the "[list]"
                        // handler below maps these same labels to presence codes 1 to 5.
                        // previousScreen is saved before the switch.
                        GameState.dynamicMenuItems = new String[]{"Online", "Offline", "Away", "Busy", "Don't Disturb"};
                        GameState.screenTitle = "Change presence";
                        GameState.listCommand = "52";
                        GameState.scrollPositions[20] = GameState.lineHeight + 12;
                        GameState.screenSelections[20] = 0;
                        GameState.previousScreen = GameState.getScreen();
                        GameState.setScreen(20);
                        max99.canv.repaint();

                    } else if (parts[1].compareTo("1") == 0) {

                        GameState.setScreen(32);
                        max99.canv.repaint();

                    } else if (parts[1].compareTo("2") == 0) {
                        // Several items fetch server pages addressed as serverUrl plus the session
                        // hash and the lower-cased own id; items 2, 7, 9 and 10 build exactly that
                        // address.
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("3") == 0) {

                        // Profile addresses put the looked-at id before the user's own id; here
                        // both are the user's own id.
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "profiles.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase() + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("4") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "accounts.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("5") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "index.php", 1);
                        ht.start();
                    } else if (parts[1].compareTo("6") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "offline.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("7") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("8") == 0) // settings
                    {
                        GameState.previousScreen = 5;
                        GameState.setScreen(33);
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("9") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();


                    } else if (parts[1].compareTo("10") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("11") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + "", 1);
                        ht.start();
                    }

                } // end of right menu item
                else if (parts[2].compareTo("1") == 0) // one to one chat
                {
                    // Opening from a contact list counts as a user action, so reaching the type-0
                    // limit shows the error dialog; selectChat then switches to screen 7, or does
                    // nothing on -2.
                    int index = openChat(parts[3], 0, 1);
                    selectChat(index, 1);
                } // end of show one to one chat
                else if (parts[2].compareTo("2") == 0) {
                    // The contact's options go to list screen 20 with listCommand 46 and the
                    // contact name in screenTitle; the "[list]" handler for 46 reads screenTitle
                    // as the contact.
                    GameState.dynamicMenuItems = new String[]{"Send offline message", "Delete contact", "Check profile"};
                    GameState.screenTitle = parts[3];
                    GameState.listCommand = "46";
                    GameState.scrollPositions[20] = GameState.lineHeight + 12;
                    GameState.screenSelections[20] = 0;
                    GameState.previousScreen = GameState.getScreen();
                    GameState.setScreen(20);
                    max99.canv.repaint();
                } // end of options for chat item
                else if (parts[2].compareTo("3") == 0) // options command for chat window
                {
                    // Chat window options: items 0, 4 and 3 switch screens, 6 logs out, 7 exits,
                    // and any other item opens the submenu at its first entry.
                    if (parts[1].compareTo("0") == 0) // add contact
                    {
                        GameState.setScreen(13);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("4") == 0) {
                        GameState.menuOpen = 0;
                        GameState.setScreen(8);
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("3") == 0) {
                        GameState.menuOpen = 0;
                        GameState.setScreen(30);
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("6") == 0) { // logout
                        GameState.menuOpen = 0;
                        session.closing = 1;
                        session.send(MessageText.logout());

                    } else if (parts[1].compareTo("7") == 0) { // exit
                        GameState.midlet.exitMIDlet();
                    } else {
                        GameState.submenuActive = 1;
                        GameState.submenuIndex = 0;
                        max99.canv.repaint();
                    }
                } // end of chat window option
                else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 1) {
                    if (parts[1].compareTo("0") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "profiles.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase() + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("1") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "accounts.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("2") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("3") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "offline.php?s=" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    } else if (parts[1].compareTo("4") == 0) {
                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "" + GameState.sessionHash + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                    }
                    GameState.menuOpen = 0;
                } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 2) {
                    // Presence from this menu is the item index plus one, so item 0 sends "1".
                    int i = Integer.parseInt(parts[1]);
                    session.send(MessageText.presence(i + 1 + "", ""));
                    GameState.menuOpen = 0;
                    max99.canv.repaint();
                } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 5) {
                    if (parts[1].compareTo("0") == 0) // history
                    {
                        GameState.menuOpen = 0;
                        GameState.setScreen(9);
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("1") == 0) {
                        session.send(MessageText.requestMenu());
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("2") == 0) // emoticons
                    {
                        GameState.clearMessages();
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("3") == 0) {
                        GameState.menuOpen = 0;
                        GameState.setScreen(27);
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("4") == 0) {
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                        // Passing null to Display.setCurrent requests that the application be
                        // placed in the background under MIDP 2.0.
                        max99.dsp.setCurrent(null);
                    } else if (parts[1].compareTo("5") == 0) {
                        GameState.previousScreen = GameState.getScreen();
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                        // The built-in browser starts with "-1" as its address and reload false,
                        // whereas the custom-URI group passes field 46 with reload true.
                        BrowserApp browser = new BrowserApp("-1");
                        BrowserApp.reload = false;
                        browser.start();

                    } else if (parts[1].compareTo("6") == 0) {
                        GameState.menuOpen = 0;
                        GameState.setScreen(29);
                        max99.canv.repaint();
                    }
                } // end of send menu
                else if (parts[2].compareTo("5") == 0) {
                    int index = openChat(parts[3], 0, 1);
                    selectChat(index, 1);
                } else if (parts[2].compareTo("6") == 0) {
                    int index = openChat(parts[3], 4, 1);
                    selectChat(index, 1);
                } else if (parts[2].compareTo("7") == 0) {
                    GameState.dynamicMenuItems = new String[]{"Delete Nimbuzz contact"};
                    GameState.screenTitle = parts[3];
                    GameState.listCommand = "46";
                    GameState.scrollPositions[20] = GameState.lineHeight + 12;
                    GameState.screenSelections[20] = 0;
                    GameState.previousScreen = GameState.getScreen();
                    GameState.setScreen(20);
                    max99.canv.repaint();


                } else if (parts[2].compareTo("8") == 0) {
                    int index = openChat(parts[3], 5, 1);
                    selectChat(index, 1);
                } else if (parts[2].compareTo("9") == 0) {
                    GameState.dynamicMenuItems = new String[]{"Delete Yahoo contact"};
                    GameState.screenTitle = parts[3];
                    GameState.listCommand = "46";
                    GameState.scrollPositions[20] = GameState.lineHeight + 12;
                    GameState.screenSelections[20] = 0;
                    GameState.previousScreen = GameState.getScreen();
                    GameState.setScreen(20);
                    max99.canv.repaint();

                }

            } else if (parts[0].compareTo("6") == 0) // privacy settings
            {
                // Privacy group, where parts[2] again names the source. Sources 1 and 2 send
                // parts[3] as a raw command, and 5 adds parts[3] as a contact with "-1" where the
                // add-contact group sends the session key.
                if (parts[2].compareTo("0") == 0) {
                    if (parts[1].compareTo("0") == 0) {
                        session.send(MessageText.blockAll());
                    } else if (parts[1].compareTo("1") == 0) {
                        session.send(MessageText.blockedList());
                    }
                } else if (parts[2].compareTo("1") == 0) {
                    session.send(MessageText.command(parts[3]));
                } else if (parts[2].compareTo("2") == 0) {
                    session.send(MessageText.command(parts[3]));
                } else if (parts[2].compareTo("5") == 0) {
                    session.send(MessageText.addContact(parts[3], "-1"));
                } else if (parts[2].compareTo("6") == 0) {
                    GameState.setScreen(15);
                    max99.canv.repaint();
                } else if (parts[2].compareTo("3") == 0) {
                    if (parts[1].compareTo("1") == 0) {
                        // The five room names from the FAV_ROOMS packet are copied into fields 17
                        // to 21 before screen 11 opens; group 11 sends these same fields to
                        // blockUsers.
                        GameState.fieldValues[17] = GameState.roomNames[0];
                        GameState.fieldValues[18] = GameState.roomNames[1];
                        GameState.fieldValues[19] = GameState.roomNames[2];
                        GameState.fieldValues[20] = GameState.roomNames[3];
                        GameState.fieldValues[21] = GameState.roomNames[4];

                        GameState.setScreen(11);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("2") == 0) {
                        session.send(MessageText.allowAll());
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("3") == 0) {
                        session.send(MessageText.blockAll());
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("4") == 0) {
                        session.send(MessageText.blockedList());
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else if (parts[1].compareTo("5") == 0) {
                        GameState.setScreen(18);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    } else {
                        GameState.submenuActive = 1;
                        GameState.submenuIndex = 0;
                        max99.canv.repaint();
                    }

                } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 0) {
                    if (parts[1].compareTo("0") == 0) {
                        GameState.setScreen(15);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();

                    } else if (parts[1].compareTo("1") == 0) {
                        GameState.setScreen(16);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();

                    } else if (parts[1].compareTo("2") == 0) {
                        GameState.setScreen(17);
                        GameState.menuOpen = 0;
                        max99.canv.repaint();
                    }
                }


            } else if (parts[0].compareTo("7") == 0) {
                // Group 7 works on the selected chat, choosing the option set by its type string,
                // read from chatTypes at selectedIndex; with no chat open elementAt throws and the
                // outer catch absorbs it.
                if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("0") == 0) {
                    if (parts[2].compareTo("3") == 0) //  one 2 one chat options
                    {
                        if (parts[1].compareTo("1") == 0) // check profile
                        {
                            // Profile of the chat partner: the partner's name, trimmed and
                            // lower-cased, comes before the own id in the address.
                            HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "profiles.php?s=" + GameState.sessionHash + "" + GameState.currentChatName.trim().toLowerCase() + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                            ht.start();
                            GameState.menuOpen = 0;
                        } else if (parts[1].compareTo("3") == 0) {
                            // sending voice message
                            VoiceRecorder.mode = 1;
                            // The recorder runs on its own thread; its static mode is set to 1
                            // just before, and the voice-download group sets the same flag to 0.
                            VoiceRecorder vr = new VoiceRecorder(GameState.currentChatName);
                            Thread t = new Thread(vr);
                            t.start();
                            GameState.menuOpen = 0;


                        } else if (parts[1].compareTo("4") == 0) {
                            int max = GameState.max99OnlineContacts.length;
                            String onlineContacts[] = new String[max];
                            if (max > 0) {
                                for (int i = 0; i < max; i++) {
                                    String[] fields = split(GameState.max99OnlineContacts[i], '\u00D1');
                                    onlineContacts[i] = fields[0];
                                }
                                GameState.dynamicMenuItems = onlineContacts;

                                GameState.screenTitle = "Create group";
                                GameState.menuOpen = 0;
                                GameState.listCommand = "45";
                                GameState.screenSelections[20] = 0;
                                GameState.previousScreen = GameState.getScreen();
                                GameState.setScreen(20);
                                max99.canv.repaint();
                            } else {
                                GameState.menuOpen = 0;
                                GameState.submenuIndex = 0;
                                GameState.setScreen(7);
                                showDialog("Error", "You can't create group chat, None of your contacts is online", "", "Continue", 0);
                            }

                        } else if (parts[1].compareTo("6") == 0) // close chat
                        {
                            // Op 4 closes the selected chat whatever name parts[3] holds.
                            chatOperation(parts[3], "", "", "", 0, 1, 4); // remove chat
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else {
                            GameState.submenuActive = 1;
                            GameState.submenuIndex = 0;
                            max99.canv.repaint();
                        }
                    } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 0) {
                        if (parts[1].compareTo("0") == 0) // add contact
                        {
                            GameState.setScreen(13);
                            GameState.menuOpen = 0;
                            // The add-contact screen is prefilled with the partner's name in field
                            // 10, which group 13 sends.
                            GameState.fieldValues[10] = GameState.currentChatName;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {

                            // Answers the partner's request with code "0", the same code the
                            // subscription screen's item 1 sends.
                            session.send(MessageText.respondRequest(GameState.currentChatName, "0"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();

                        }
                    } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 2) // picture
                    {
                        // Item 0 starts a fresh camera capture, which the [picture] command later
                        // fires; item 1 browses files from the root with saveMode 0.
                        if (parts[1].compareTo("0") == 0) {

                            pictureSender = null;
                            pictureSender = new CameraCapture();
                            pictureSender.start();
                            GameState.menuOpen = 0;
                        } else if (parts[1].compareTo("1") == 0) {

                            FileTask.saveMode = 0; // just browsing
                            FileTask ft = new FileTask(new byte[3], "/", 2, 3, "-1");
                            ft.start();
                            GameState.menuOpen = 0;

                        }
                    } // end of picture
                    // This test is not chained to the ones above, so it runs even after one of
                    // them matched; it only matches menuIndex 5, which none of those do.
                    if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 5) {
                        if (parts[1].compareTo("0") == 0) // save chat text to a file
                        {
                            // Chat text is saved as one "author : text" line per message, each
                            // ended by \n\r, built from the selected chat's parallel author and
                            // text Vectors.
                            int vSize = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            String str = "";
                            for (int i = 0; i < vSize; i++) {
                                str = str + ((Vector) GameState.messageAuthors.elementAt(GameState.selectedIndex)).elementAt(i).toString() + " : " + ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(i).toString() + "\n\r";
                            }
                            // The file name comes from the current time through dateToFileName
                            // plus .txt; saveMode 1 makes the file browser offer the save choices
                            // when a directory is picked.
                            String fileName = dateToFileName(new Date(System.currentTimeMillis()).toString());
                            FileTask.saveMode = 1; // for saving
                            FileTask ft = new FileTask(str.getBytes(), "/", 2, 4, fileName + ".txt");
                            ft.start();
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {
                            GameState.menuOpen = 0;

                            int size = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            if (size > 0) {
                                // The most recent message text is put into the native message box,
                                // which becomes the current screen with max99.canv as its command
                                // listener.
                                GameState.messageBox.setString(((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(size - 1).toString());
                                max99.curr = GameState.messageBox;
                                max99.dsp.setCurrent(GameState.messageBox);
                                GameState.messageBox.setCommandListener(max99.canv);
                            } else {
                                showDialog("Error", "No text found on the current chat screen", "", "Continue", 0);
                            }
                        } else if (parts[1].compareTo("2") == 0) {
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                            CommandDispatcher.snapshotRequestTime = System.currentTimeMillis();
                        }


                    }
                } // end of options for chat of one 2 one
                else if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("1") == 0) {
                    // Type 1 chats: items 0 to 3 send room commands 40, 41, 43 and 42, the same
                    // codes the LIST packet handler titles Kick user, Private chat, Mute user and
                    // Check profile; item 5 leaves the conference behind a waiting dialog.
                    if (parts[2].compareTo("3") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "40"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "41"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("2") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "43"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("3") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "42"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("5") == 0) {
                            showDialog("Leaving..", "Please wait..", "", "Continue", 1);
                            session.send(MessageText.leaveConference(GameState.currentChatName));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else {
                            GameState.submenuActive = 1;
                            GameState.submenuIndex = 0;
                            max99.canv.repaint();
                        }
                    } else if (parts[2].compareTo("4") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            int vSize = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            String str = "";
                            for (int i = 0; i < vSize; i++) {
                                str = str + ((Vector) GameState.messageAuthors.elementAt(GameState.selectedIndex)).elementAt(i).toString() + " : " + ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(i).toString() + "\n\r";
                            }
                            String fileName = dateToFileName(new Date(System.currentTimeMillis()).toString());
                            FileTask.saveMode = 1; // for saving
                            FileTask ft = new FileTask(str.getBytes(), "/", 2, 4, fileName + ".txt");
                            ft.start();
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("2") == 0) {

                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                            CommandDispatcher.snapshotRequestTime = System.currentTimeMillis();


                        } else if (parts[1].compareTo("1") == 0) // delete all messages
                        {
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                            session.send(MessageText.deleteMessages());
                        }
                    }

                    // After any parts[2] "4" item for this type the submenu flag is set again,
                    // even when an item above closed the menu.
                    if (parts[2].compareTo("4") == 0) {
                        GameState.submenuActive = 1;

                        max99.canv.repaint();
                    }
                } // end of conference options
                else if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("2") == 0) {
                    // Type 2 chats: item 0 invites an online contact through list 49, items 1 and
                    // 2 send room commands 42 and 41, and item 4 leaves the room behind a waiting
                    // dialog.
                    if (parts[2].compareTo("3") == 0) {
                        if (parts[1].compareTo("0") == 0) // invite friend
                        {
                            int max = GameState.max99OnlineContacts.length;
                            String onlineContacts[] = new String[max];
                            if (max > 0) {
                                for (int i = 0; i < max; i++) {
                                    String[] fields = split(GameState.max99OnlineContacts[i], '\u00D1');
                                    onlineContacts[i] = fields[0];
                                }
                                GameState.dynamicMenuItems = onlineContacts;
                                GameState.screenTitle = "Invite friend";
                                GameState.menuOpen = 0;
                                GameState.listCommand = "49";
                                GameState.previousScreen = GameState.getScreen();
                                GameState.screenSelections[20] = 0;
                                GameState.setScreen(20);
                                max99.canv.repaint();
                            } else {
                                GameState.menuOpen = 0;
                                GameState.submenuIndex = 0;
                                GameState.setScreen(7);
                                showDialog("Error", "You can't invite this time, None of your contacts is online", "", "Continue", 0);
                            }

                        } else if (parts[1].compareTo("1") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "42"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();

                        } else if (parts[1].compareTo("2") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "41"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();

                        } else if (parts[1].compareTo("4") == 0) // leave chat room
                        {
                            showDialog("Leaving..", "Please wait..", "", "Continue", 1);
                            session.send(MessageText.leaveRoom(GameState.currentChatName));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else {
                            GameState.submenuActive = 1;
                            GameState.submenuIndex = 0;
                            max99.canv.repaint();
                        }
                    } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 3) {
                        // For type 2 the save, view and snapshot items sit under menuIndex 3.
                        if (parts[1].compareTo("0") == 0) // save chat text
                        {

                            int vSize = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            String str = "";
                            for (int i = 0; i < vSize; i++) {
                                str = str + ((Vector) GameState.messageAuthors.elementAt(GameState.selectedIndex)).elementAt(i).toString() + " : " + ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(i).toString() + "\n\r";
                            }
                            String fileName = dateToFileName(new Date(System.currentTimeMillis()).toString());
                            FileTask.saveMode = 1;
                            FileTask ft = new FileTask(str.getBytes(), "/", 2, 4, fileName + ".txt"); // saving text
                            ft.start();
                            GameState.menuOpen = 0;
                            max99.canv.repaint();

                        } else if (parts[1].compareTo("1") == 0) // view text
                        {
                            GameState.menuOpen = 0;
                            int size = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            if (size > 0) {
                                GameState.messageBox.setString(((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(size - 1).toString());
                                max99.curr = GameState.messageBox;
                                max99.dsp.setCurrent(GameState.messageBox);
                                GameState.messageBox.setCommandListener(max99.canv);

                            } else {
                                showDialog("Error", "No text found on the current chat screen", "", "Continue", 0);
                            }
                        } else if (parts[1].compareTo("2") == 0) {
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                            CommandDispatcher.snapshotRequestTime = System.currentTimeMillis();
                        }
                    }
                } else if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("3") == 0) {
                    // Type 3 chats: room command 44, a message box in multi-message mode, and
                    // join# and leave# text commands with the chat name, sent to the account in
                    // field 26 that group 18 configures.
                    if (parts[2].compareTo("3") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "44"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {
                            GameState.multiMessageMode = 1;
                            GameState.menuOpen = 0;
                            max99.curr = GameState.messageBox;
                            max99.dsp.setCurrent(GameState.messageBox);
                            GameState.messageBox.setCommandListener(max99.canv);
                        } else if (parts[1].compareTo("3") == 0) {
                            session.send(MessageText.textMessage("join#" + GameState.currentChatName, GameState.fieldValues[26].toLowerCase().trim()));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("4") == 0) {
                            GameState.setScreen(18);
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("5") == 0) {
                            session.send(MessageText.textMessage("leave#" + GameState.currentChatName, GameState.fieldValues[26].toLowerCase().trim()));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else {
                            GameState.submenuActive = 1;
                            GameState.submenuIndex = 0;
                            max99.canv.repaint();
                        }
                    } else if (parts[2].compareTo("4") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "40"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {
                            session.send(MessageText.roomCommand(GameState.currentChatName, "41"));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("2") == 0) {
                            showDialog("Leaving..", "Please wait..", "", "Continue", 1);
                            session.send(MessageText.leaveConference(GameState.currentChatName));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        }
                    }
                } else if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("4") != 0
                        && ("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("5") != 0) {
                    // Reached for type strings other than 0 to 5; only type 6 with parts[2] "3"
                    // has items: help, choosing a room user through list 55, which opens a type-5
                    // chat, and leaving through leaveYahooRoom.
                    if (("" + GameState.chatTypes.elementAt(GameState.selectedIndex)).compareTo("6") == 0
                            && parts[2].compareTo("3") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            GameState.menuOpen = 0;
                            showDialog("Help", "For a list of supported yahoo room commands write .help in room", "", "Continue", 0);
                        } else if (parts[1].compareTo("1") == 0) {
                            // roomUsers comes from the ROOM_USERS packet and is split on commas,
                            // so it must end with a comma for split to succeed.
                            GameState.dynamicMenuItems = split(GameState.roomUsers, ',');
                            GameState.screenTitle = "Select User";
                            GameState.listCommand = "55";
                            GameState.scrollPositions[20] = GameState.lineHeight + 12;
                            GameState.screenSelections[20] = 0;
                            GameState.previousScreen = GameState.getScreen();
                            GameState.setScreen(20);
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("2") == 0) {
                            showDialog("Info", "Leaving room..", "", "Continue", 1);
                            session.send(MessageText.leaveYahooRoom(GameState.currentChatName, ""));
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        }
                    }
                } else {
                    // Types 4 and 5: delete the contact, close the chat or open the submenu, while
                    // menuIndex 1 gives the save and view items.
                    if (parts[2].compareTo("3") == 0) {
                        if (parts[1].compareTo("0") == 0) {
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                            session.send(MessageText.deleteContact(GameState.currentChatName));
                        } else if (parts[1].compareTo("2") == 0) {
                            chatOperation(parts[3], "", "", "", 0, 1, 4);
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else {
                            GameState.submenuActive = 1;
                            GameState.submenuIndex = 0;
                            max99.canv.repaint();
                        }
                    } else if (parts[2].compareTo("4") == 0 && GameState.menuIndex == 1) {
                        if (parts[1].compareTo("0") == 0) {
                            int vSize = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            String str = "";
                            for (int i = 0; i < vSize; i++) {
                                str = str + ((Vector) GameState.messageAuthors.elementAt(GameState.selectedIndex)).elementAt(i).toString() + " : " + ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(i).toString() + "\n\r";
                            }
                            String fileName = dateToFileName(new Date(System.currentTimeMillis()).toString());
                            FileTask.saveMode = 1;
                            FileTask ft = new FileTask(str.getBytes(), "/", 2, 4, fileName + ".txt");
                            ft.start();
                            GameState.menuOpen = 0;
                            max99.canv.repaint();
                        } else if (parts[1].compareTo("1") == 0) {
                            GameState.menuOpen = 0;
                            int size = ((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).size();
                            if (size > 0) {
                                GameState.messageBox.setString(((Vector) GameState.messageTexts.elementAt(GameState.selectedIndex)).elementAt(size - 1).toString());
                                max99.curr = GameState.messageBox;
                                max99.dsp.setCurrent(GameState.messageBox);
                                GameState.messageBox.setCommandListener(max99.canv);
                            } else {
                                showDialog("Error", "No text found on the current chat screen", "", "Continue", 0);
                            }
                        }
                    }
                }

            } else if (parts[0].compareTo("8") == 0) {
                // Writes the settings screens' toggles and theme flags to their records in one
                // open-close pass; field 48, the chat limit openChat reads, goes to record 34 and
                // the auto-reply text in field 49 to record 35.
                if (parts[1].compareTo("0") == 0) // save settings
                {
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.featureToggles[2] + "", 5);
                    GameState.settingsStore.setRecord(GameState.featureToggles[3] + "", 6);
                    GameState.settingsStore.setRecord(GameState.featureToggles[4] + "", 7);
                    GameState.settingsStore.setRecord(GameState.featureToggles[5] + "", 8);

                    GameState.settingsStore.setRecord(GameState.themeFlags[0] + "", 11);

                    GameState.settingsStore.setRecord(GameState.themeFlags[1] + "", 12);
                    GameState.settingsStore.setRecord(GameState.themeFlags[2] + "", 13);
                    GameState.settingsStore.setRecord(GameState.themeFlags[3] + "", 14);
                    GameState.settingsStore.setRecord(GameState.featureToggles[6] + "", 17);
                    GameState.settingsStore.setRecord(GameState.themeFlags[4] + "", 18);
                    GameState.settingsStore.setRecord(GameState.featureToggles[7] + "", 29);
                    GameState.settingsStore.setRecord(GameState.featureToggles[8] + "", 33);
                    GameState.settingsStore.setRecord(GameState.fieldValues[48] + "", 34);
                    GameState.settingsStore.setRecord(GameState.fieldValues[49] + "", 35);


                    GameState.settingsStore.closeStore();
                    showDialog("Info", "Settings saved!", "", "Continue", 0);
                    GameState.setScreen(5);
                    GameState.screenSelections[5] = 0;

                } else if (parts[1].compareTo("1") == 0) {

                    GameState.setScreen(23);
                    max99.canv.repaint();

                } else if (parts[1].compareTo("2") == 0) // network settings
                {
                    GameState.setScreen(26);
                    max99.canv.repaint();

                } else if (parts[1].compareTo("3") == 0) { // quick text
                    GameState.setScreen(28);
                    max99.canv.repaint();
                } else if (parts[1].compareTo("4") == 0) { // update emoticons


                    // Deletes the emoticon image store that the EMOTICONS handler reads cached
                    // images from, so pack images are downloaded again, then fetches the sheet
                    // image with loader mode -3.
                    ImageRecordStore.deleteStore("MAX99_3");


                    ImageLoader loader = new ImageLoader(GameState.serverUrl + "smileys/f.png", "smileys", -3, 0);
                    loader.start();
                    showDialog("Info", "Emoticons being updated...", "", "Continue", 1);
                }

            } else if (parts[0].compareTo("9") == 0) {
                // Sends an invitation SMS to the number in field 12, naming the sender from field
                // 22, on its own thread.
                SmsSender sms = new SmsSender(GameState.fieldValues[12], GameState.fieldValues[22] + " invites you to join max99 mobile instant messenger, you can download max99 from wap.messenger.example", 1);
                sms.start();


            } else if (parts[0].compareTo("10") == 0) {

                // Subscription requests are handled newest first: each item works on the last
                // element of requestSenders and requestMessages, which the SUB_REQUEST handler
                // appends to. Item 0 accepts, 1 answers with code "0", 2 drops the request
                // locally, 3 drops all locally and 4 answers for all at once.
                if (parts[1].compareTo("0") == 0) {
                    session.send(MessageText.subscribe(GameState.requestSenders.elementAt(GameState.requestSenders.size() - 1) + "", "", "0", "1"));
                    // removeElement deletes the first entry equal to the last one's text, which is
                    // the last entry unless the same text also appears earlier.
                    GameState.requestSenders.removeElement(GameState.requestSenders.elementAt(GameState.requestSenders.size() - 1) + "");
                    GameState.requestMessages.removeElement(GameState.requestMessages.elementAt(GameState.requestMessages.size() - 1) + "");
                    GameState.scrollPositions[GameState.getScreen()] = GameState.lineHeight + 12;
                    showDialog("Message", "please wait..", "Back", "", 1);
                    if (GameState.requestSenders.size() == 0) {
                        // When the queue empties, the screen returns to 5, or to 1 while NEED_AUTH
                        // has marked the session expired.
                        GameState.setScreen(GameState.sessionExpired == 0 ? 5 : 1);
                    }

                } else if (parts[1].compareTo("1") == 0) {
                    session.send(MessageText.respondRequest(GameState.requestSenders.elementAt(GameState.requestSenders.size() - 1) + "", "0"));
                    GameState.requestSenders.removeElement(GameState.requestSenders.elementAt(GameState.requestSenders.size() - 1) + "");
                    GameState.requestMessages.removeElement(GameState.requestMessages.elementAt(GameState.requestMessages.size() - 1) + "");
                    GameState.scrollPositions[GameState.getScreen()] = GameState.lineHeight + 12;
                    showDialog("Message", "please wait..", "Back", "", 1);
                    if (GameState.requestSenders.size() == 0) {
                        GameState.setScreen(GameState.sessionExpired == 0 ? 5 : 1);
                    }

                } else if (parts[1].compareTo("2") == 0) {
                    GameState.requestSenders.removeElement(GameState.requestSenders.elementAt(GameState.requestSenders.size() - 1) + "");
                    GameState.requestMessages.removeElement(GameState.requestMessages.elementAt(GameState.requestMessages.size() - 1) + "");
                    GameState.scrollPositions[GameState.getScreen()] = GameState.lineHeight + 12;
                    if (GameState.requestSenders.size() == 0) {
                        GameState.setScreen(GameState.sessionExpired == 0 ? 5 : 1);
                    }

                } else if (parts[1].compareTo("3") == 0) {
                    GameState.requestSenders.removeAllElements();
                    GameState.requestMessages.removeAllElements();
                    GameState.setScreen(5);

                } else if (parts[1].compareTo("4") == 0) // reject all
                {

                    showDialog("Message", "please wait..", "Back", "", 1);
                    session.send(MessageText.respondRequest("1", "1"));
                    GameState.setScreen(GameState.sessionExpired == 0 ? 5 : 1);
                }

                max99.canv.repaint();

            } // subscription requests
            else if (parts[0].compareTo("11") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    session.send(MessageText.blockUsers(GameState.fieldValues[17], GameState.fieldValues[18], GameState.fieldValues[19], GameState.fieldValues[20], GameState.fieldValues[21])); // add user to block list
                }

            } // add user to block list
            else if (parts[0].compareTo("13") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    // Sends the add request from fields 10 and 11, then clears them so the screen
                    // opens empty next time.
                    session.send(MessageText.subscribe(GameState.fieldValues[10], GameState.fieldValues[11], "1", "1"));
                    GameState.fieldValues[10] = "";
                    GameState.fieldValues[11] = "";
                    showDialog("Message", "Your add request is being sent...", "Back", "", 0);
                    GameState.setScreen(5);
                }

            } else if (parts[0].compareTo("14") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    BrowserApp browser = new BrowserApp(GameState.fieldValues[46]);
                    BrowserApp.reload = true;
                    browser.start();

                }
            } // custom uri
            else if (parts[0].compareTo("15") == 0) { // add contact
                if (parts[1].compareTo("0") == 0) {
                    // A contact with ':' after its first character is sent as an add carrying the
                    // session key from login; anything else is sent as a raw command.
                    if (indexOf(GameState.fieldValues[23], ":") > 0) {
                        session.send(MessageText.addContact(GameState.fieldValues[23], sessionKey));

                    } else {
                        session.send(MessageText.command(GameState.fieldValues[23]));
                    }

                }
            } // add user
            else if (parts[0].compareTo("16") == 0) // confirm add
            {
                if (parts[1].compareTo("0") == 0) {
                    session.send(MessageText.confirmAdd(GameState.fieldValues[24]));
                }

            } // confirm add
            else if (parts[0].compareTo("17") == 0) // confirm delete
            {
                if (parts[1].compareTo("0") == 0) {
                    session.send(MessageText.confirmDelete(GameState.fieldValues[25]));
                }

            } else if (parts[0].compareTo("18") == 0) {  // multi ids
                if (parts[1].compareTo("0") == 0) {
                    // Multi-id setup: fields 26 and 27 go to records 15 and 16; item 1 logs them
                    // in over HTTP and item 2 sends an empty text message to the account in field
                    // 26.
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[26] + "", 15);
                    GameState.settingsStore.setRecord(GameState.fieldValues[27] + "", 16);
                    GameState.settingsStore.closeStore();
                    showDialog("Info", "Setup complete!", "", "Continue", 0);
                } else if (parts[1].compareTo("1") == 0) // login
                {
                    // Both username and password must be non-empty before the login address is
                    // built.
                    if (GameState.fieldValues[26].equals("") || GameState.fieldValues[27].equals("")) {
                        showDialog("Info", "Empty username or password is not allowed", "", "Continue", 0);

                    } else {
                        // The address starts with multiLoginUrl from the CONFIG packet; only the
                        // password is URL-encoded, while the username and own id go in lower-cased
                        // and trimmed.
                        HttpFetchThread ht = new HttpFetchThread(GameState.multiLoginUrl + "" + GameState.fieldValues[26].toLowerCase().trim() + "&pass=" + TextUtil.urlEncode(GameState.fieldValues[27].trim()) + "&regid=" + GameState.fieldValues[5].toLowerCase().trim(), 2);
                        ht.start();
                        // Returns to screen 7 when a chat is open, otherwise to screen 6.
                        GameState.setScreen(((GameState.chatNames.size()) > 0 ? 7 : 6));

                        showDialog("Info", "Multi set login command executed successfully", "", "Continue", 0);

                    }

                } else if (parts[1].compareTo("2") == 0) // logout
                {
                    session.send(MessageText.textMessage("", GameState.fieldValues[26].toLowerCase().trim()));
                    GameState.setScreen(((GameState.chatNames.size()) > 0 ? 7 : 6));
                    showDialog("Info", "Your multi set disconnected", "", "Continue", 0);
                } else if (parts[1].compareTo("3") == 0) {

                    showDialog("Help", "Create 12 IDs , like max1, max2, max3 ....max12, don't make ids like max01 , max02 etc, your IDs must contain digits 1 to 12 in the end, then put first id in the setup alongwith password of all IDs, note that password of all ids in your kick series should be same, you can Login/Logout your multi IDs from the setup section.", "Continue", "", 0);

                }

            } else if (parts[0].compareTo("22") == 0) // send offline message
            {
                if (parts[1].compareTo("0") == 0) {
                    // Field 28 is the recipient, prefilled by the contact option Send offline
                    // message, and field 29 the text; both are cleared after sending.
                    session.send(MessageText.offlineMessage(GameState.fieldValues[28], GameState.fieldValues[29]));
                    GameState.fieldValues[28] = "";
                    GameState.fieldValues[29] = "";
                }

            } else if (parts[0].compareTo("23") == 0) // quick text setup
            {
                if (parts[1].compareTo("0") == 0) {
                    // Quick texts in fields 30 to 39 go to records 19 to 28, field n to record n
                    // minus 11.
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[30], 19);
                    GameState.settingsStore.setRecord(GameState.fieldValues[31], 20);
                    GameState.settingsStore.setRecord(GameState.fieldValues[32], 21);
                    GameState.settingsStore.setRecord(GameState.fieldValues[33], 22);
                    GameState.settingsStore.setRecord(GameState.fieldValues[34], 23);
                    GameState.settingsStore.setRecord(GameState.fieldValues[35], 24);
                    GameState.settingsStore.setRecord(GameState.fieldValues[36], 25);
                    GameState.settingsStore.setRecord(GameState.fieldValues[37], 26);
                    GameState.settingsStore.setRecord(GameState.fieldValues[38], 27);
                    GameState.settingsStore.setRecord(GameState.fieldValues[39], 28);
                    GameState.settingsStore.closeStore();
                    GameState.setScreen(8);
                    showDialog("Info", "QText Setup complete!", "", "Continue", 0);

                }


            } else if (parts[0].compareTo("24") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    // parts[2] is the image address; loader modes -1 and -2 are passed through as
                    // they stand.
                    ImageLoader loader = new ImageLoader(parts[2], "", -1, 0);
                    loader.start();
                    showDialog("Message", "Please wait.", "Back", "", 1);
                } else if (parts[1].compareTo("1") == 0) {
                    ImageLoader loader = new ImageLoader(parts[2], "", -2, 0);
                    loader.start();
                    showDialog("Message", "Please wait.", "Back", "", 1);
                } else if (parts[1].compareTo("2") == 0) {
                    GameState.setScreen(5);
                    max99.canv.repaint();
                }


            } else if (parts[0].compareTo("25") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    // vr.url is assigned after the thread is created but before start, so the
                    // thread has the address from parts[2] when it runs.
                    VoiceRecorder.mode = 0; // download mode
                    VoiceRecorder vr = new VoiceRecorder("");
                    Thread t = new Thread(vr);
                    vr.url = parts[2];
                    t.start();
                    showDialog("Message", "Please wait.", "Back", "", 1);

                } else if (parts[1].compareTo("1") == 0) {
                    GameState.setScreen(5);
                    max99.canv.repaint();
                }


            } else if (parts[0].compareTo("26") == 0) { // key mapping

                if (parts[1].compareTo("0") == 0) {
                    // Both key codes must be filled in; they are saved to records 30 and 31 and
                    // applied to the soft key codes at once.
                    if (GameState.fieldValues[43].compareTo("") == 0 || GameState.fieldValues[44].compareTo("") == 0) {
                        showDialog("Message", "Please fill complete details", "Back", "", 0);
                    } else {
                        GameState.settingsStore.openStore();
                        GameState.settingsStore.setRecord(GameState.fieldValues[43] + "", 30);
                        GameState.settingsStore.setRecord(GameState.fieldValues[44] + "", 31);
                        GameState.settingsStore.closeStore();
                        GameState.leftSoftKeyCode = GameState.fieldValues[43];
                        GameState.rightSoftKeyCode = GameState.fieldValues[44];
                        GameState.setScreen(8);
                        showDialog("Message", "Key mapping complete", "Back", "", 0);
                    }

                } else if (parts[1].compareTo("1") == 0) {
                    GameState.setScreen(5);
                    max99.canv.repaint();
                }
            } else if (parts[0].compareTo("27") == 0) {

                if (parts[1].compareTo("0") == 0) {
                    int index = openChat(GameState.fieldValues[45].toLowerCase().trim(), 0, 1);
                    selectChat(index, 1);

                }

            } else if (parts[0].compareTo("28") == 0) {
                // Group 28 item 0 has no action.
                if (parts[1].compareTo("0") == 0) {
                }
            } else if (parts[0].compareTo("29") == 0) // cancel
            {
                if (parts[1].compareTo("0") == 0) {
                    GameState.setScreen(5);
                    max99.canv.repaint();
                }
            } else if (parts[0].compareTo("30") == 0) {
                if (parts[1].compareTo("0") == 0) // Yahoo login
                {

                    // Item 0 sends yahooLogin from fields 50 and 51, as sendImLogins does.
                    session.send(MessageText.yahooLogin(GameState.fieldValues[50].toLowerCase().trim(), GameState.fieldValues[51].trim(), "5", "I am on max99 :)"));
                    GameState.setScreen(5);
                    max99.canv.repaint();

                } else if (parts[1].compareTo("1") == 0) {
                    session.send(MessageText.yahooContacts());

                    GameState.setScreen(5);
                    max99.canv.repaint();

                } else if (parts[1].compareTo("2") == 0) {
                    GameState.setScreen(5);
                    showDialog("Message", "Feature not available at the moment", "Back", "", 0);

                } else if (parts[1].compareTo("3") == 0) {
                    GameState.setScreen(5);
                    showDialog("Message", "Feature not available at the moment", "Back", "", 0);

                } else if (parts[1].compareTo("4") == 0) {
                    GameState.setScreen(5);
                    showDialog("Message", "Feature not available at the moment", "Back", "", 0);

                } else if (parts[1].compareTo("5") == 0) {
                    GameState.setScreen(5);
                    showDialog("Message", "Feature not available at the moment", "Back", "", 0);

                } else if (parts[1].compareTo("6") == 0) // Nimbuzz login
                {
                    // Item 6 sends nimbuzzLogin and still shows the not-available message.
                    session.send(MessageText.nimbuzzLogin(GameState.fieldValues[56].toLowerCase().trim(), GameState.fieldValues[57].trim(), "5", "I am on max99 :)"));

                    GameState.setScreen(5);
                    showDialog("Message", "Feature not available at the moment", "Back", "", 0);

                } else if (parts[1].compareTo("7") == 0) {
                    session.send(MessageText.imRefresh());
                } else if (parts[1].compareTo("8") == 0) {

                    // IM credentials in fields 50 to 57 go to records 36 to 43, and toggle 9,
                    // which makes the contact-list packet send the IM logins, to record 44.
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[50], 36);
                    GameState.settingsStore.setRecord(GameState.fieldValues[51], 37);
                    GameState.settingsStore.setRecord(GameState.fieldValues[52], 38);
                    GameState.settingsStore.setRecord(GameState.fieldValues[53], 39);
                    GameState.settingsStore.setRecord(GameState.fieldValues[54], 40);
                    GameState.settingsStore.setRecord(GameState.fieldValues[55], 41);
                    GameState.settingsStore.setRecord(GameState.fieldValues[56], 42);
                    GameState.settingsStore.setRecord(GameState.fieldValues[57], 43);
                    GameState.settingsStore.setRecord(GameState.featureToggles[9] + "", 44);
                    GameState.settingsStore.closeStore();
                    showDialog("Message", "IM details saved", "Back", "", 0);

                } else if (parts[1].compareTo("9") == 0) // log in to all configured IMs
                {

                    GameState.setScreen(5);

                    // sendImLogins runs here on the dispatching thread, half-second pause
                    // included, and its summary becomes the dialog text.
                    showDialog("Message", sendImLogins(), "Back", "", 0);

                }
            } else if (parts[0].compareTo("31") == 0) {
                if (parts[1].compareTo("1") == 0) {
                    // The question and field 58 are each URL-encoded and joined with no separator
                    // after the ques parameter; fetched in mode 5.
                    HttpFetchThread ht = new HttpFetchThread(GameState.answerUrl + "?ques=" + TextUtil.urlEncode(GameState.question) + "" + TextUtil.urlEncode(GameState.fieldValues[58]), 5);
                    ht.start();

                }
            } else if (parts[0].compareTo("32") == 0) {
                if (parts[1].compareTo("0") == 0) {
                    // Sends the status message in field 59 with an empty show value; the PRESENCE
                    // handler also writes field 59 when a status arrives.
                    session.send(MessageText.presence("", GameState.fieldValues[59]));
                    GameState.setScreen(5);
                    showDialog("Message", "Please wait...", "Back", "", 1);

                }
            } else if (parts[0].compareTo("33") == 0) // file storage
            {

                if (parts[1].compareTo("0") == 0) // list files
                {

                    // Listing resets both static FileTask modes to 0 before browsing from the
                    // root.
                    FileTask.saveMode = 0; // just browsing
                    FileTask.mode = 0;
                    FileTask ft = new FileTask(new byte[3], "/", 2, 3, "-1");
                    ft.start();
                } else if (parts[1].compareTo("1") == 0) {
                    // Playback controls act only when a player exists; stop also sets
                    // VoiceRecorder.playbackDone to 4.
                    if (FileTask.audioPlayer != null) {
                        FileTask.audioPlayer.play();
                    }

                } else if (parts[1].compareTo("2") == 0) {
                    if (FileTask.audioPlayer != null) {
                        FileTask.audioPlayer.pause();
                    }

                } else if (parts[1].compareTo("3") == 0) {
                    if (FileTask.audioPlayer != null) {
                        FileTask.audioPlayer.stop();
                        VoiceRecorder.playbackDone = 4;
                    }

                } else if (parts[1].compareTo("4") == 0) // save path
                {
                    // Both dialogs run on this thread, so the wait dialog is replaced by the saved
                    // message as soon as the record is written.
                    showDialog("Message", "Please wait...", "Back", "", 1);
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[60], 45);
                    GameState.settingsStore.closeStore();
                    showDialog("Message", "Path saved", "Back", "", 0);
                }
            } else if (parts[0].compareTo("-1") == 0) {
                if (parts[2].compareTo("[checkbox]") == 0) {
                    // parts[3] is the index of the toggle flipped between 0 and 1; an index out of
                    // range throws into the outer catch.
                    int toggle = Integer.parseInt(parts[3]);
                    if (GameState.featureToggles[toggle] == 0) {
                        GameState.featureToggles[toggle] = 1;
                    } else {
                        GameState.featureToggles[toggle] = 0;
                    }
                } else if (parts[2].compareTo("[group]") == 0) {
                    // Flips a group's expanded flag between 0 and 1 the same way.
                    int group = Integer.parseInt(parts[3]);
                    if (GameState.groupExpanded[group] == 0) {
                        GameState.groupExpanded[group] = 1;
                    } else {
                        GameState.groupExpanded[group] = 0;
                    }
                } else if (parts[2].compareTo("[textbox]") == 0) {
                    // The native text box for the selected field is loaded with that field's
                    // current value and shown; textBoxes and fieldValues share indexes.
                    GameState.textBoxes[GameState.selectedTextBox].setString(GameState.fieldValues[GameState.selectedTextBox]);
                    max99.curr = GameState.textBoxes[GameState.selectedTextBox];
                    max99.dsp.setCurrent(GameState.textBoxes[GameState.selectedTextBox]);
                    GameState.textBoxes[GameState.selectedTextBox].setCommandListener(max99.canv);
                } else if (parts[2].compareTo("[list]") == 0) {
                    // Screen 7 is set before any list choice is handled, so choices that switch
                    // screens, such as 46, override it.
                    GameState.setScreen(7); // showing chat screen at the background
                    if (parts[1].compareTo("40") == 0) // transfer moderator
                    {
                        // parts[1] is the listCommand that opened the list and parts[3] the chosen
                        // text, here the room user to make moderator.
                        session.send(MessageText.transferModerator(GameState.currentChatName, parts[3]));
                    } else if (parts[1].compareTo("41") == 0) // show private chat
                    {
                        // Choosing a user from a private-chat list opens a type-0 chat as a user
                        // action, so the chat limit can refuse it with a dialog.
                        int index = openChat(parts[3], 0, 1);
                        selectChat(index, 1);
                    } else if (parts[1].compareTo("42") == 0) {

                        HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "profiles.php?s=" + GameState.sessionHash + "" + parts[3].trim().toLowerCase() + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                        ht.start();
                        GameState.menuOpen = 0;
                    } else if (parts[1].compareTo("43") == 0) // for mute
                    {
                        session.send(MessageText.mute(GameState.currentChatName, parts[3]));
                    } else if (parts[1].compareTo("44") == 0) // for kick
                    {
                        // Kick is sent as the text kick#room%user to the account in field 26.
                        session.send(MessageText.textMessage("kick#" + GameState.currentChatName + "%" + parts[3], GameState.fieldValues[26].toLowerCase().trim()));
                    } else if (parts[1].compareTo("45") == 0) {
                        session.send(MessageText.inviteToConference(parts[3], GameState.currentChatName));
                    } else if (parts[1].compareTo("46") == 0) // contact options
                    {

                        // Contact options: screenTitle still holds the contact chosen when the
                        // list opened, and the chosen label in parts[3] decides the action.
                        GameState.setScreen(5);
                        if (parts[3].compareTo("Chat") == 0) {
                            int chatIndex = openChat(GameState.screenTitle, 0, 1);
                            selectChat(chatIndex, 1);
                        } else if (parts[3].compareTo("Nimbuzz Chat") == 0) {
                            int chatIndex = openChat(GameState.screenTitle, 4, 1);
                            selectChat(chatIndex, 1);


                        } else if (parts[3].compareTo("") == 0) {
                            // An empty label opens a type-5 chat with the contact.
                            int chatIndex = openChat(GameState.screenTitle, 5, 1);
                            selectChat(chatIndex, 1);
                        } else if (parts[3].compareTo("Send offline message") == 0) {

                            GameState.setScreen(22); // for offline messaging

                            GameState.fieldValues[28] = GameState.screenTitle;
                        } else if (parts[3].compareTo("Send picture") == 0) {

                            // Send picture and Send voice message start the same workers as the
                            // chat menu; the voice recorder is given currentChatName.
                            pictureSender = null;
                            pictureSender = new CameraCapture();
                            pictureSender.start();
                            GameState.setScreen(5);



                        } else if (parts[3].compareTo("Send voice message") == 0) {

                            VoiceRecorder.mode = 1;
                            VoiceRecorder vr = new VoiceRecorder(GameState.currentChatName);
                            Thread t = new Thread(vr);
                            t.start();

                            GameState.setScreen(5);

                        } else if (parts[3].compareTo("Delete contact") == 0) {
                            session.send(MessageText.deleteContact(GameState.screenTitle));


                        } else if (parts[3].compareTo("Delete Nimbuzz contact") == 0) {
                            session.send(MessageText.deleteContact(GameState.screenTitle));
                        } else if (parts[3].compareTo("Delete Yahoo contact") == 0) {
                            session.send(MessageText.deleteContact(GameState.screenTitle));
                        } else if (parts[3].compareTo("Check profile") == 0) {

                            HttpFetchThread ht = new HttpFetchThread(GameState.serverUrl + "profiles.php?s=" + GameState.sessionHash + "" + GameState.screenTitle.trim().toLowerCase() + "" + GameState.fieldValues[5].trim().toLowerCase(), 1);
                            ht.start();
                        }

                    } else if (parts[1].compareTo("47") == 0) // emoticon
                    {

                        // With the inline input panel shown and toggle 7 on, the emoticon code is
                        // appended to the typed text and the method returns after its own repaint;
                        // otherwise it is appended to the native message box, which is then shown.
                        if (GameState.inputPanelVisible == 1 && GameState.featureToggles[7] == 1) {
                            GameState.inputText = GameState.inputText + parts[3];
                            GameState.setScreen(7);
                            max99.canv.repaint();
                            return;
                        } else {
                            String str = GameState.messageBox.getString();
                            GameState.messageBox.setString(str + parts[3]);
                            max99.curr = GameState.messageBox;
                            max99.dsp.setCurrent(GameState.messageBox);
                            GameState.messageBox.setCommandListener(max99.canv);
                        }

                    } else if (parts[1].compareTo("48") == 0) { // quick text
                        // The label holds a prefix ending in ']' and a space, and everything from
                        // two characters after the first ']' is sent. Example: "[1] hello" has ']'
                        // at 2, so "hello" is sent.
                        int index = parts[3].indexOf("]");
                        String quickText = parts[3].substring(index + 2);
                        session.send(MessageText.command(quickText));

                    } else if (parts[1].compareTo("49") == 0) {

                        session.send(MessageText.inviteToRoom(GameState.currentChatName, parts[3]));

                    } else if (parts[1].compareTo("50") == 0) // compose options
                    {
                        if (parts[3].compareTo("Send") == 0) {
                            // Send only acts on non-empty text, then hides the input panel.
                            if (GameState.inputText.compareTo("") != 0) {
                                GameState.sendMessage(1);
                                GameState.inputPanelVisible = 0;
                            }

                        } else if (parts[3].compareTo("Add emoticon") == 0) {
                            GameState.setScreen(21);
                            max99.canv.repaint();
                        } else if (parts[3].compareTo("Add QText") == 0) {
                            GameState.showQuickTexts();
                            max99.canv.repaint();
                        } else if (parts[3].compareTo("Insert symbol") == 0) {

                            GameState.inputPanelVisible = 0;
                            GameState.messageBox.setString(GameState.inputText);
                            max99.curr = GameState.messageBox;
                            max99.dsp.setCurrent(GameState.messageBox);
                            GameState.messageBox.setCommandListener(max99.canv);

                        }

                    } else if (parts[1].compareTo("51") == 0) {
                        // Answers a request for the chosen name with code "2".
                        session.send(MessageText.respondRequest(parts[3], "2"));
                    } else if (parts[1].compareTo("52") == 0) {
                        // Presence labels map to codes 1 to 5 in the order Online, Offline, Away,
                        // Busy, Don't Disturb; an unknown label sends an empty show code.
                        GameState.setScreen(5);
                        String show = "";
                        if (parts[3].equals("Online")) {
                            show = "1";
                        } else if (parts[3].equals("Offline")) {
                            show = "2";
                        } else if (parts[3].equals("Busy")) {
                            show = "4";
                        } else if (parts[3].equals("Away")) {
                            show = "3";
                        } else if (parts[3].equals("Don't Disturb")) {
                            show = "5";
                        }

                        session.send(MessageText.presence(show, ""));

                    } else if (parts[1].compareTo("53") == 0) { // file browser
                        // File browser: screenTitle holds the current directory path and parts[3]
                        // the chosen entry, with directory entries ending in '/'. The icon list is
                        // emptied before the next listing.
                        GameState.dynamicMenuIcons = new int[]{};
                        if (parts[3].equals("..")) {
                            // An empty path means the root is on view, so ".." lists the root
                            // again.
                            if (GameState.screenTitle.equals("")) {
                                FileTask ft = new FileTask(new byte[3], "/", 2, 3, "-1");
                                ft.start();

                                return;
                            }
                            String path = GameState.screenTitle;
                            int index = 0;
                            String parentPath = "";
                            // The search for '/' starts before the trailing slash to find the
                            // parent. Example: "e:/photos/" has length 10, the search from index 8
                            // finds 2, and the parent is "e:/"; "photos/" finds none and becomes
                            // "/".
                            index = path.lastIndexOf('/', path.length() - 2);
                            if (index == -1) {
                                parentPath = "/";
                            } else {
                                parentPath = path.substring(0, index + 1);

                            }

                            FileTask ft = new FileTask(new byte[3], parentPath, 2, 3, "-1");
                            ft.start();

                        } else if (parts[3].endsWith("/")) {

                            // In save mode a directory offers Open directory and Use this
                            // directory through list 54, and its path is appended to screenTitle;
                            // otherwise it is listed straight away.
                            if (FileTask.saveMode == 1) {
                                GameState.dynamicMenuItems = new String[]{"Open directory", "Use this directory"};
                                GameState.screenTitle = GameState.screenTitle + parts[3];
                                GameState.listCommand = "54";
                                GameState.scrollPositions[20] = GameState.lineHeight + 12;
                                GameState.screenSelections[20] = 0;
                                GameState.previousScreen = GameState.getScreen();
                                GameState.setScreen(20);
                                max99.canv.repaint();
                            } else {
                                FileTask ft = new FileTask(new byte[3], GameState.screenTitle + parts[3], 2, 3, "-1");
                                ft.start();
                            }
                        } else if (parts[3].length() < 4) { // too short a name for any supported extension
                            showDialog("info ", "You have selected unsupported file", "", "Back", 0);
                        } // checking for picture extension type
                        else if (FileTask.mode == 1 && (parts[3].toLowerCase().substring(parts[3].length() - 4).equals(".jpg") || parts[3].toLowerCase().substring(parts[3].length() - 4).equals(".png") || parts[3].toLowerCase().substring(parts[3].length() - 4).equals(".gif") || parts[3].toLowerCase().substring(parts[3].length() - 4).equals(".bmp"))) {
                            // Image files open only in mode 1, matched on a lower-cased
                            // four-character extension of .jpg, .png, .gif or .bmp, through a
                            // local file address built from the path and name.
                            try {

                                FileTask ft = new FileTask(new byte[3], "file://localhost/" + GameState.screenTitle + parts[3], 0, 0, "-1");
                                ft.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                                showDialog("Error ", "An error occured while opening file, reason: " + e.toString(), "", "Back", 0);
                            }

                        } else if (!parts[3].toLowerCase().substring(parts[3].length() - 4).equals("") && !parts[3].toLowerCase().substring(parts[3].length() - 4).equals(".wav") && !parts[3].toLowerCase().substring(parts[3].length() - 4).equals("") || FileTask.mode != 0) {
                            // Anything else is refused unless the mode is 0 and the extension is
                            // .wav, which the next branch opens.
                            showDialog("info ", "You have selected unsupported file", "", "Back", 0);
                        } else {
                            try {
                                FileTask.mode = 0;
                                FileTask ft = new FileTask(new byte[3], "file://localhost/" + GameState.screenTitle + parts[3], 0, 0, "-1");
                                ft.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                                showDialog("Error ", "An error occured while opening file, reason: " + e.toString(), "", "Back", 0);
                            }

                        }

                    } else if (parts[1].compareTo("54") == 0) {

                        if (parts[3].equals("Use this directory")) {

                            // Use this directory writes the pending data there under
                            // FileTask.saveName and returns to browsing mode; Open directory lists
                            // the directory with the same final arguments as the save flow.
                            FileTask ft = new FileTask(new byte[3], "file://localhost/" + GameState.screenTitle, 1, 0, FileTask.saveName);
                            ft.start();
                            FileTask.saveMode = 0; // set browsing mode
                        } else if (parts[3].equals("Open directory")) {
                            FileTask ft = new FileTask(new byte[3], GameState.screenTitle, 2, 4, "-1");

                            ft.start();
                        }

                    } else if (parts[1].compareTo("55") == 0) {
                        // A room user picked from list 55 opens a type-5 chat.
                        int index = openChat(parts[3], 5, 1);
                        selectChat(index, 1);
                    } else if (parts[1].compareTo("56") == 0) {
                        // The chosen text is added to the trimmed message box content with a space
                        // on each side.
                        GameState.messageBox.setString(GameState.messageBox.getString().trim() + " " + parts[3] + " ");
                        max99.curr = GameState.messageBox;
                        max99.dsp.setCurrent(GameState.messageBox);
                    }
                }
                // Every "-1" command ends with a full repaint, except those that returned earlier.
                max99.canv.repaint();
            } else if (parts[0].compareTo("[radio]") == 0) {

                // A radio group covers themeFlags from parts[2] to parts[3] inclusive; the chosen
                // index in parts[1] is set to 1 and the rest to 0. Example: range 0 to 4 with 2
                // chosen leaves 0, 0, 1, 0, 0.
                int start = Integer.parseInt(parts[2]);
                int end = Integer.parseInt(parts[3]);
                int selected = Integer.parseInt(parts[1]);
                for (int i = start; i < end + 1; i++) {
                    if (i == selected) {
                        GameState.themeFlags[i] = 1;
                    } else {
                        GameState.themeFlags[i] = 0;
                    }
                }
                max99.canv.repaint();
            } else if (parts[0].compareTo("[picture]") == 0) {

                if (parts[1].compareTo("0") == 0) // capture image
                {
                    // pictureSender must have been created by a picture item first; otherwise the
                    // null reference throws into the outer catch.
                    pictureSender.capturePhoto();

                }
            } else if (parts[0].compareTo("-2") == 0) {
                if (parts[1].compareTo("0") == 0) // browser
                {
                    // Item 0 fetches the URL inside the application and item 1 hands it to the
                    // platform, whose exceptions get their own dialog.
                    HttpFetchThread http = new HttpFetchThread(parts[2], 1);
                    http.start();
                } else if (parts[1].compareTo("1") == 0) // url
                {
                    try {
                        GameState.midlet.platformRequest(parts[2]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog("Error", "Error while opening browser, reason : " + e.getMessage(), "", "Back", 0);
                    }
                }
            }


        } catch (Exception e) {
            // Errors reach the user only in debug mode; otherwise the command stops where it
            // failed.
            e.printStackTrace();

            if (GameState.debugMode) {
                showDialog("Error803", e.getMessage(), "Back", "", 0);
            }

        }
    }

    /**
     * Handles one server packet. Its type is the prefix it starts with, tested in this order, and
     * its values come from extractField. A packet of no known type falls through with no effect,
     * and any exception is caught at the end.
     */
    public static void handleIncoming(String packet) {
        try {
            // When MP_END arrives, the buffered parts replace the packet and the prefix tests
            // below run on the joined text.
            if (indexOf(packet, MessageText.MP_END) == 0) {
                packet = responseBuffer;
                responseBuffer = "";
            }

            if (indexOf(packet, MessageText.MP_PART) == 0) {
                // Only field 1 of each part is kept.
                responseBuffer = responseBuffer + extractField(packet, 1);

            } else if (indexOf(packet, MessageText.NOTICE) == 0) {
                String noticeCode = extractField(packet, 1);
                String title = extractField(packet, 2);
                String text = extractField(packet, 3);
                // Notice codes 15 and 16 also start an image download from field 4 with loader
                // mode -4.
                if (noticeCode.compareTo("15") == 0) {
                    String imageUrl = extractField(packet, 4);
                    ImageLoader loader = new ImageLoader(imageUrl, "", -4, 0);
                    loader.start();
                } else if (noticeCode.compareTo("16") == 0) {
                    String imageUrl = extractField(packet, 4);
                    ImageLoader loader = new ImageLoader(imageUrl, "", -4, 0);
                    loader.start();
                }

                // The parse result is discarded; a non-numeric code throws here, so such a notice
                // shows no dialog.
                Integer.parseInt(noticeCode);
                showDialog(title, text, "", "Continue", 0);

            } else if (indexOf(packet, MessageText.LOGIN_CHALLENGE) == 0) { // login challenge
                // Login challenge: field 1 plus the trimmed password is the text to answer, field
                // 3 the key for decodeText, and field 2 a server value used once for the session
                // key.
                String password = GameState.fieldValues[6].trim();
                String challenge = extractField(packet, 1) + password;
                GameState.sessionHash = extractField(packet, 2);
                // The session key needs the server's field 2 in sessionHash, so it is computed
                // before sessionHash is overwritten with the hash of password and lower-cased id.
                // It hashes the password, a fixed word, the upper-cased id and that value, and
                // keeps the hex from position 20 on.
                sessionKey = md5Hex(password + "max99" + GameState.fieldValues[5].trim().toUpperCase() + GameState.sessionHash).substring(20);
                GameState.sessionHash = md5Hex(password + GameState.fieldValues[5].trim().toLowerCase());
                Credentials.token = Base64Encoder.encode((GameState.fieldValues[5].trim().toLowerCase() + '\u00ED' + GameState.sessionHash).getBytes());
                String response = decodeText(challenge, Integer.parseInt(extractField(packet, 3)));
                // Field 5 is sent as stored, already trimmed and lower-cased by the login command,
                // with toggles 1 and 9.
                session.send(MessageText.login(GameState.fieldValues[5], response, GameState.featureToggles[1] + "", GameState.featureToggles[9] + ""));

            } else if (indexOf(packet, MessageText.LOGIN_RESULT) == 0) {
                String result = extractField(packet, 1);
                if (result.compareTo("1") == 0) {
                    showDialog("Login", "Downloading contacts...", "", "Back", 1);
                    // A result of "1" asks for the contact list; other results do nothing here.
                    session.send(MessageText.requestContacts("dddd"));
                    if (timerStarted == 0) {
                        GameState.uiTimer.schedule(GameState.animTask, 0L, 680L);
                        timerStarted = 1;
                    }
                }

            } else if (indexOf(packet, MessageText.CONTACT_LIST) == 0) { // contact list received
                // The contact list is stored and parsed as type 1, followed by the allowAll
                // message and, with toggle 9 on, the IM logins; then screen 5 is shown.
                GameState.max99ContactList = extractField(packet, 1);
                parseContactLists(GameState.max99ContactList, 1);
                session.send(MessageText.allowAll());
                if (GameState.featureToggles[9] == 1) {
                    sendImLogins();
                }
                GameState.setScreen(5);
                max99.canv.repaint();

            } else if (indexOf(packet, MessageText.MOBILE_VERIFY) == 0) // verify mobile number
            {
                // The code is five hex characters from position 16 of the hash of authPrefix and
                // the lower-cased id, followed by the first three of the hash of the mobile
                // number, eight characters in all.
                String authCode = md5Hex(GameState.authPrefix + GameState.fieldValues[5].trim().toLowerCase()).substring(16).substring(0, 5) + md5Hex(GameState.fieldValues[42].trim()).substring(0, 3);

                // The code is texted to the number in field 1 on its own thread.
                SmsSender sms = new SmsSender(extractField(packet, 1), "Username=" + GameState.fieldValues[5].trim().toLowerCase() + " Your authentication code is " + authCode + "   in case of any problem visit forum.messenger.example", 0);
                sms.start();

            } else if (indexOf(packet, MessageText.TICKER) == 0) {
                GameState.roomList = extractField(packet, 1);
                max99.canv.repaint();


            } else if (indexOf(packet, MessageText.FAV_ROOMS) == 0) {
                // Five room names, which the privacy group later copies into fields 17 to 21.
                GameState.roomNames[0] = extractField(packet, 1);
                GameState.roomNames[1] = extractField(packet, 2);
                GameState.roomNames[2] = extractField(packet, 3);
                GameState.roomNames[3] = extractField(packet, 4);
                GameState.roomNames[4] = extractField(packet, 5);
                showDialog("Info", "Your favourite rooms have been updated successfully", "", "Back", 0);
                max99.canv.repaint();


            } else if (indexOf(packet, MessageText.CONFIG) == 0) {
                // Server configuration: field 1 replaces serverUrl for every later page fetch,
                // field 2 is read and dropped, field 3 becomes the assigned mobile number placed
                // in field 42, and field 4 the multi-id login address.
                GameState.serverUrl = extractField(packet, 1);
                extractField(packet, 2);
                GameState.assignedMobile = extractField(packet, 3);
                GameState.multiLoginUrl = extractField(packet, 4);
                GameState.fieldValues[42] = GameState.assignedMobile;

            } else if (indexOf(packet, MessageText.NEED_AUTH) == 0) {
                // Screen 1 is shown and the flag makes the subscription screens return to 1 until
                // group 1 clears it.
                GameState.setScreen(1);
                GameState.sessionExpired = 1;

                max99.canv.repaint();
            } else if (indexOf(packet, MessageText.OPEN_CHAT) == 0) {
                // The server can open a chat of any type; a refused type-0 chat triggers the auto
                // reply, and selectChat ignores the -2.
                String chatType = extractField(packet, 2);
                int index = openChat(extractField(packet, 1), Integer.parseInt(chatType), 0);
                selectChat(index, 1);
            } else if (indexOf(packet, MessageText.CHAT_MSG) == 0) {
                String nick = extractField(packet, 1);
                String text = extractField(packet, 3);
                String chatName = extractField(packet, 2);
                String attributes = extractField(packet, 4);
                // Attributes are sender colour, text colour and type joined by colons, with a
                // colon appended so split keeps the type. Example: "2:6:0" gives {"2","6","0"};
                // fewer than three parts drops the message.
                String[] attributeParts = split(attributes + ":", ':');
                if (attributeParts.length < 3) {
                    return;
                }

                // The chat is opened before the own-message check, so it exists even when the
                // message is then skipped.
                int index = openChat(chatName, Integer.parseInt(attributeParts[2]), 0);
                // A message under the user's own id into a chat named otherwise, with text colour
                // part "0", is not shown again.
                if (!nick.equals(chatName) && GameState.fieldValues[5].toLowerCase().compareTo(nick) == 0 && attributeParts[1].compareTo("0") == 0) {
                    return;
                }
                chatOperation(nick, text, attributeParts[0], attributeParts[1], index, 1, 1);
                // In a type-6 chat a message with an empty nick also brings that chat forward and
                // clears roomUsers.
                if (attributeParts[2].equals("6") && nick.toLowerCase().equals("")) {
                    selectChat(index, 1);
                    GameState.roomUsers = "";
                    max99.canv.repaint();
                }

            } else if (indexOf(packet, MessageText.CONF_MSG) == 0) {
                String nick = extractField(packet, 1);
                String text = extractField(packet, 3);
                String chatName = extractField(packet, 2);
                String attributes = extractField(packet, 4);

                String[] attributeParts = split(attributes + ":", ':');
                // Conference messages need two attribute parts, skip the user's own messages whose
                // part 1 is "0", and go to a type-2 chat named by field 2.
                if (attributeParts.length < 2) {
                    return;
                }
                if (GameState.fieldValues[5].toLowerCase().compareTo(nick) == 0 && attributeParts[1].compareTo("0") == 0) {
                    return;
                }

                int index = openChat(chatName, 2, 0);

                chatOperation(nick, text, attributeParts[0], attributeParts[1], index, 1, 1);

            } else if (indexOf(packet, MessageText.CONF_JOINED) == 0) {
                String name = extractField(packet, 1);
                String user = extractField(packet, 2);
                // Only the user's own join opens and shows the conference chat; joins by others
                // are ignored.
                if (user.equals(GameState.fieldValues[5].toLowerCase().trim())) {
                    int index = openChat(name, 2, 0);
                    selectChat(index, 1);
                }

            } else if (indexOf(packet, MessageText.CHAT_CLOSED) == 0) {
                extractField(packet, 1);
                // Field 1 is read and dropped; op 4 removes the selected chat whichever chat the
                // packet named, and the popup is closed.
                chatOperation("", "", "", "", 2, 0, 4); // remove the current chat
                GameState.popupState = 0;
                max99.canv.repaint();


            } else if (indexOf(packet, MessageText.SUB_REQUEST) == 0) { // subscription request
                // Requests are appended at the end, where the request screen's items read the
                // newest.
                GameState.setScreen(10);

                GameState.requestMessages.addElement(extractField(packet, 2) + "");
                GameState.requestSenders.addElement(extractField(packet, 1) + "");
                max99.canv.repaint();

            } else if (indexOf(packet, MessageText.PRIVATE_MSG) == 0) {
                String nick = extractField(packet, 1);
                String text = extractField(packet, 2);
                String attributes = extractField(packet, 3);
                String chatName = extractField(packet, 4);
                // A missing chat name means a chat named after the sender.
                if (chatName.equals("")) {
                    chatName = nick;
                }
                String[] attributeParts = split(attributes + ":", ':');
                if (attributeParts.length < 2) { // an empty attributes field: the sender's colour (-1) and the plain style
                    attributeParts = new String[] {"-1", "0"};
                }
                // Two attribute parts open a type-0 chat; a third part gives the chat type.
                if (attributeParts.length < 3) {
                    int index = openChat(chatName, 0, 0);
                    chatOperation(nick, text, attributeParts[0], attributeParts[1], index, 1, 1);
                    return;
                }
                int index = openChat(chatName, Integer.parseInt(attributeParts[2]), 0);
                chatOperation(nick, text, attributeParts[0], attributeParts[1], index, 1, 1);

            } else if (indexOf(packet, MessageText.LIST) == 0) { // list selection sent by the server
                String items = extractField(packet, 2);
                extractField(packet, 1);
                String command = extractField(packet, 3);
                GameState.listCommand = command;
                // Field 3 is the command the choice returns with, stored as listCommand; a
                // non-numeric one throws before the list opens. Field 1 is read and dropped, and
                // code 56 first puts max99.canv back on the display.
                int code = Integer.parseInt(command);
                String[] itemList = split(items, ',');
                if (code == 41) {
                    GameState.screenTitle = "Private chat";
                } else if (code == 40) {
                    GameState.screenTitle = "Kick user";
                } else if (code == 42) {
                    GameState.screenTitle = "Check profile";
                } else if (code == 43) {
                    GameState.screenTitle = "Mute user";
                } else if (code == 44) {
                    GameState.screenTitle = "Kick user";
                } else if (code == 48) {
                    GameState.screenTitle = "Join Room";
                } else if (code == 51) {
                    GameState.screenTitle = "Unblock user";
                } else if (code == 56) {
                    max99.curr = max99.canv;
                    max99.dsp.setCurrent(max99.canv);
                    GameState.screenTitle = "Add user";
                }
                // Same list-screen setup as the menus in handleCommand: menu closed, scroll and
                // selection reset, previous screen saved, then screen 20 with the comma-split
                // items.
                GameState.menuOpen = 0;
                GameState.scrollPositions[20] = GameState.lineHeight + 12;
                GameState.screenSelections[20] = 0;
                GameState.previousScreen = GameState.getScreen();
                GameState.setScreen(20);
                GameState.dynamicMenuItems = itemList;
                max99.canv.repaint();

            } else if (indexOf(packet, MessageText.DISCONNECT) == 0) {
                try {
                    // Closing runs socket, input and output in turn; an exception skips the
                    // remaining steps, including the switch to screen 2.
                    session.socket.close();
                    session.input.close();
                    session.output.close();
                    session.socket = null;
                    session.input = null;
                    session.output = null;
                    GameState.setScreen(2);
                    max99.canv.repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (GameState.debugMode) {
                        showDialog("Error805", e.getMessage(), "Back", "", 0);
                    }
                }

            } else if (indexOf(packet, MessageText.MEDIA) == 0) { // media message
                String from = extractField(packet, 1);
                String caption = extractField(packet, 2);
                String url = extractField(packet, 3);
                String kind = extractField(packet, 4);
                // Kinds 1 and 3 upload the last captured picture or recorded audio to the address
                // in field 3 for the user in field 1; kinds 5 and 6 switch to screens 24 and 25
                // and store the caption and address for them.
                if (kind.compareTo("1") == 0) {
                    UploadThread upload = new UploadThread(CameraCapture.pictureData, from, url, caption, 0);
                    upload.start();
                } else if (kind.compareTo("3") == 0) {
                    UploadThread upload = new UploadThread(VoiceRecorder.audioData, from, url, caption, 1);
                    upload.start();
                } else if (kind.compareTo("5") == 0) {
                    GameState.setScreen(24);
                    GameState.pictureCaption = caption;
                    GameState.pictureUrl = url;
                } else if (kind.compareTo("6") == 0) {
                    GameState.setScreen(25);
                    GameState.voiceCaption = caption;
                    GameState.voiceUrl = url;
                }
                max99.canv.repaint();

            } else if (indexOf(packet, MessageText.PRESENCE) == 0) { // presence update
                String jid = extractField(packet, 1);
                String show = extractField(packet, 2);
                String action = extractField(packet, 3);
                String status = extractField(packet, 4);
                // An action other than "-1" routes the change to the own contact list as type 1;
                // "-1" updates the user's shown presence and status message instead.
                if (!action.equals("-1")) {
                    handleStatusUpdate(GameState.max99ContactList, jid, show, status, Integer.parseInt(action), 1);
                    return;
                }
                if (!show.equals("")) {
                    GameState.onlineStatusText = show;
                }
                if (!status.equals("")) {
                    GameState.statusMessage = status;
                    GameState.fieldValues[59] = GameState.statusMessage;
                }
                max99.canv.repaint();

            } else if (indexOf(packet, MessageText.NOP) == 0) {
                return;
            } else if (indexOf(packet, MessageText.OPEN_URL) == 0) {
                String url = extractField(packet, 1);
                HttpFetchThread ht = new HttpFetchThread(url, 1);
                ht.start();
            } else if (indexOf(packet, MessageText.SET_SCREEN) == 0) {
                // A non-numeric screen number throws and is caught.
                GameState.setScreen(Integer.parseInt(extractField(packet, 1)));
                max99.canv.repaint();
            } else if (indexOf(packet, MessageText.EMOTICONS) == 0) { // emoticon pack
                // A field 1 of -65536 reloads the sheet emoticons first, dropping codes from
                // earlier packs.
                if ((extractField(packet, 1)).equals("-65536")) {
                    loadImages();
                }

                String keyStr = extractField(packet, 5);
                if (!keyStr.equals("")) {
                    String[] tags = split(keyStr, '\u00EE');
                    for (int i = 0; i < tags.length; i++) {

                        GameState.emoticonKeys.addElement(tags[i]);
                        GameState.emoticonLabels.addElement("?");
                        GameState.smileyImages.addElement("");
                        GameState.smileyAltFrames.addElement("");
                    }
                    GameState.lastEmoticonIndex = GameState.emoticonKeys.size() - 1;

                }
                String smiStr = extractField(packet, 3);
                if (!smiStr.equals("")) {

                    String[] smileyKeys = split(smiStr, '\u00EE');
                    String[] labels = split(extractField(packet, 4), '\u00EE');
                    // Field 3 lists the codes whose images are set and field 4 their labels in the
                    // same order; each code must already be in emoticonKeys, or indexOf gives -1
                    // and setElementAt throws.
                    int j = smileyKeys.length;
                    int keyIndex = 0;

                    for (int i = 0; i < j; i++) {
                        keyIndex = GameState.emoticonKeys.indexOf(smileyKeys[i]);
                        // The image name is the text between braces in the code, and store
                        // "MAX99_3" caches downloaded images under that name.
                        Image image = ImageRecordStore.loadImage("MAX99_3", extractBetween(smileyKeys[i], "{", "}"));
                        if (image == null) {
                            // not cached yet, download it
                            GameState.smileyImages.setElementAt("-1", keyIndex);

                            // When not cached, the slot is marked "-1" and the image is fetched
                            // from the server's smileys folder as name plus s.png, with loader
                            // mode -3 and the slot index.
                            ImageLoader loader = new ImageLoader(GameState.serverUrl + "smileys/" + extractBetween(smileyKeys[i], "{", "}") + "s.png", extractBetween(smileyKeys[i], "{", "}"), -3, keyIndex);
                            loader.start();
                        } else {
                            GameState.smileyImages.setElementAt(image, keyIndex);
                        }

                        // labels must have at least as many entries as smileyKeys, or the lookup
                        // by i throws and later codes are skipped.
                        GameState.emoticonLabels.setElementAt(labels[i], keyIndex);
                    }

                    // Example: with 35 default keys and 4 codes in field 3, maxSmileyIndex becomes
                    // 38.
                    GameState.maxSmileyIndex = GameState.defaultEmoticonKeys.length + j - 1;
                }

            } else if (indexOf(packet, MessageText.WEB_REQUEST) == 0) {
                webRequestPacket = packet;
                // The field reads and the fetch run on a new thread; field 4 is the address
                // fetched and the other fields go to the browser engine.
                new Thread() {
                    public final void run() {
                        try {
                            // the browser's engine takes these settings; BrowserApp.start loads the theme and cookies
                            BrowserEngine.host = CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 1);
                            BrowserEngine.userName = CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 2);
                            BrowserEngine.password = CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 3);
                            BrowserEngine.agent = CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 5);
                            new HttpFetchThread(CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 4), 1).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (GameState.debugMode) {
                                CommandDispatcher.showDialog("Error805", e.getMessage(), "Back", "", 0);
                            }
                        }
                    }
                }.start();
            } else if (indexOf(packet, MessageText.NIMBUZZ_LIST) == 0) { // Nimbuzz contact list
                GameState.nimbuzzContactList = extractField(packet, 1);
                // The list type is taken from field 2 of the packet.
                int imType = Integer.parseInt(extractField(packet, 2));
                parseContactLists(GameState.nimbuzzContactList, imType);
                max99.canv.repaint();
            } else if (indexOf(packet, MessageText.NIMBUZZ_PRESENCE) == 0) {
                String jid = extractField(packet, 1);
                String show = extractField(packet, 2);
                String action = extractField(packet, 3);
                String status = extractField(packet, 4);
                // Status changes are applied only once nimbuzzContactList is non-empty; the
                // yahooContactList handler below follows the same rule.
                if (!GameState.nimbuzzContactList.equals("")) {
                    handleStatusUpdate(GameState.nimbuzzContactList, jid, show, status, Integer.parseInt(action), 2);
                }
            } else if (indexOf(packet, MessageText.IM_LOGGED_OUT) == 0) { // IM logged out
                // Selection and scroll of screen 5 are reset and the logged-out IM's stored list
                // is cleared; the yahoo case also resets screen 6 and its room list.
                GameState.screenSelections[5] = 0;
                GameState.scrollPositions[5] = GameState.lineHeight + 12;
                String im = extractField(packet, 1);
                if (im.equals("nimbuzz")) {
                    GameState.nimbuzzContactList = "";
                }
                if (im.equals("yahoo")) {
                    GameState.yahooContactList = "";
                    GameState.yahooRoomList = "";
                    GameState.screenSelections[6] = 0;
                    GameState.scrollPositions[6] = GameState.lineHeight + 12;
                }
                GameState.screenSelections[5] = 0;
                GameState.scrollPositions[5] = GameState.lineHeight + 12;
            } else if (indexOf(packet, MessageText.YAHOO_WEBLOGIN) == 0) {
                String user = TextUtil.urlEncode(extractField(packet, 1));
                String pass = TextUtil.urlEncode(extractField(packet, 2));
                String chal = TextUtil.urlEncode(extractField(packet, 3));
                String url = extractField(packet, 4);
                // User, password and challenge are URL-encoded into the query of the address from
                // field 4, with the own id as nick; fetched in mode 3.
                HttpFetchThread ht = new HttpFetchThread(url + "?user=" + user + "&pass=" + pass + "&chal=" + chal + "&nick=" + GameState.fieldValues[5].toLowerCase().trim(), 3);
                ht.start();
            } else if (indexOf(packet, MessageText.YAHOO_LIST) == 0) { // Yahoo contact list
                GameState.yahooContactList = extractField(packet, 1);
                int imType = Integer.parseInt(extractField(packet, 2));
                parseContactLists(GameState.yahooContactList, imType);
                max99.canv.repaint();
            } else if (indexOf(packet, MessageText.YAHOO_PRESENCE) == 0) {
                String jid = extractField(packet, 1);
                String show = extractField(packet, 2);
                String action = extractField(packet, 3);
                String status = extractField(packet, 4);
                if (!GameState.yahooContactList.equals("")) {
                    handleStatusUpdate(GameState.yahooContactList, jid, show, status, Integer.parseInt(action), 3);
                }
            } else if (indexOf(packet, MessageText.CAPTCHA) == 0) {
                String curl = TextUtil.urlEncode(extractField(packet, 1));
                String url = extractField(packet, 2);
                String user = TextUtil.urlEncode(extractField(packet, 3));
                // Only an encoded captcha address longer than 25 characters starts the fetch;
                // shorter ones are ignored.
                if (curl.length() > 25) {
                    showDialog("Info", "Please wait..", "Back", "", 1);
                    HttpFetchThread ht = new HttpFetchThread(url + "?user=" + user + "&curl=" + curl, 4);
                    ht.start();
                }
            } else if (indexOf(packet, MessageText.YAHOO_ROOMS) == 0) {
                GameState.yahooRoomList = extractField(packet, 1);
                max99.canv.repaint();
            } else if (indexOf(packet, MessageText.ROOM_USERS) == 0) {
                // Comma-separated room users, split later by the type-6 Select User option.
                GameState.roomUsers = extractField(packet, 1);
            }

        } catch (Exception e) {
            // A failure in any handler ends processing of this packet; the dialog appears only in
            // debug mode.
            e.printStackTrace();

            if (GameState.debugMode) {
                showDialog("Error800", e.getMessage(), "Back", "", 0);
            }

        }
    }

}
