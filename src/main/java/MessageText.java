/**
 * Builds the packets sent to the chat server. A packet is a 4-char type, 2 length chars (the
 * whole packet including these 6 header chars, high char first), then the fields: each is
 * fieldTag(id), 2 length chars and the value. Field n is argument n.
 */
public final class MessageText {

    // server -> client, in the order handleIncoming tests them
    public static final String MP_END = code(1);
    public static final String MP_PART = code(2);
    public static final String NOTICE = code(3);
    public static final String LOGIN_CHALLENGE = code(4);
    public static final String LOGIN_RESULT = code(5);
    public static final String CONTACT_LIST = code(6);
    public static final String MOBILE_VERIFY = code(7);
    public static final String TICKER = code(8);
    public static final String FAV_ROOMS = code(9);
    public static final String CONFIG = code(10);
    public static final String NEED_AUTH = code(11);
    public static final String OPEN_CHAT = code(12);
    public static final String CHAT_MSG = code(13);
    public static final String CONF_MSG = code(14);
    public static final String CONF_JOINED = code(15);
    public static final String CHAT_CLOSED = code(16);
    public static final String SUB_REQUEST = code(17);
    public static final String PRIVATE_MSG = code(18);
    public static final String LIST = code(19);
    public static final String DISCONNECT = code(20);
    public static final String MEDIA = code(21);
    public static final String PRESENCE = code(22);
    public static final String NOP = code(23);
    public static final String OPEN_URL = code(24);
    public static final String SET_SCREEN = code(25);
    public static final String EMOTICONS = code(26);
    public static final String WEB_REQUEST = code(27);
    public static final String NIMBUZZ_LIST = code(28);
    public static final String NIMBUZZ_PRESENCE = code(29);
    public static final String IM_LOGGED_OUT = code(30);
    public static final String YAHOO_WEBLOGIN = code(31);
    public static final String YAHOO_LIST = code(32);
    public static final String YAHOO_PRESENCE = code(33);
    public static final String CAPTCHA = code(34);
    public static final String YAHOO_ROOMS = code(35);
    public static final String ROOM_USERS = code(36);

    // client -> server
    public static final String SIGNUP = code(0x101);
    public static final String RELOGIN = code(0x102);
    public static final String LOGIN = code(0x103);
    public static final String LOGOUT = code(0x104);
    public static final String KEEP_ALIVE = code(0x105);
    public static final String IDLE_MESSAGE = code(0x106);
    public static final String REQUEST_CONTACTS = code(0x107);
    public static final String AUTHENTICATE = code(0x108);
    public static final String STATUS = code(0x109);
    public static final String WRAP = code(0x10A);
    public static final String SET_PRESENCE = code(0x10B);
    public static final String SUBSCRIBE = code(0x10C);
    public static final String RESPOND_REQUEST = code(0x10D);
    public static final String DELETE_CONTACT = code(0x10E);
    public static final String REQUEST_MENU = code(0x10F);
    public static final String OFFLINE_MESSAGE = code(0x110);
    public static final String TEXT_MESSAGE = code(0x111);
    public static final String ROOM_MESSAGE = code(0x112);
    public static final String CONFERENCE_MESSAGE = code(0x113);
    public static final String MSN_MESSAGE = code(0x114);
    public static final String GTALK_MESSAGE = code(0x115);
    public static final String NIMBUZZ_MESSAGE = code(0x116);
    public static final String BUILD = code(0x117);
    public static final String ALLOW_ALL = code(0x118);
    public static final String BLOCK_ALL = code(0x119);
    public static final String BLOCKED_LIST = code(0x11A);
    public static final String COMMAND = code(0x11B);
    public static final String ADD_CONTACT = code(0x11C);
    public static final String CONFIRM_ADD = code(0x11D);
    public static final String CONFIRM_DELETE = code(0x11E);
    public static final String BLOCK_USERS = code(0x11F);
    public static final String ROOM_COMMAND = code(0x120);
    public static final String TRANSFER_MODERATOR = code(0x121);
    public static final String MUTE = code(0x122);
    public static final String LEAVE_CONFERENCE = code(0x123);
    public static final String DELETE_MESSAGES = code(0x124);
    public static final String INVITE_TO_CONFERENCE = code(0x125);
    public static final String INVITE_TO_ROOM = code(0x126);
    public static final String LEAVE_ROOM = code(0x127);
    public static final String NIMBUZZ_LOGIN = code(0x128);
    public static final String YAHOO_LOGIN = code(0x129);
    public static final String IM_REFRESH = code(0x12A);
    public static final String YAHOO_CONTACTS = code(0x12B);
    public static final String LEAVE_YAHOO_ROOM = code(0x12C);

    private static String code(int n) {
        return "" + '\u0000' + '\u0000' + (char) (n >> 8) + (char) (n & 0xFF);
    }

    /**
     * Appends the 4-char tag of field id: three zero chars and the id.
     */
    public static StringBuffer fieldTag(char id, StringBuffer out) {
        return out.append('\u0000').append('\u0000').append('\u0000').append(id);
    }

    /**
     * The whole packet of the given type; field n + 1 is fields[n].
     */
    public static String packet(String type, String[] fields) {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            fieldTag((char) (i + 1), body);
            body.append((char) (fields[i].length() >> 8)).append((char) (fields[i].length() & 0xFF));
            body.append(fields[i]);
        }
        int len = body.length() + 6;
        return type + (char) (len >> 8) + (char) (len & 0xFF) + body.toString();
    }

    public static String login(String v0, String v1, String v2, String v3, String v4) {
        return packet(SIGNUP, new String[]{v0, v1, v2, v3, v4});
    }

    public static String relogin(String user) {
        return packet(RELOGIN, new String[]{user});
    }

    public static String login(String user, String response, String invisible, String autoIm) {
        return packet(LOGIN, new String[]{user, response, invisible, autoIm});
    }

    public static String logout() {
        return packet(LOGOUT, new String[0]);
    }

    public static String keepAlive() {
        return packet(KEEP_ALIVE, new String[0]);
    }

    public static String idleMessage() {
        return packet(IDLE_MESSAGE, new String[0]);
    }

    public static String requestContacts(String s) {
        return packet(REQUEST_CONTACTS, new String[]{s});
    }

    public static String authenticate(String user, String pass, String code, String mobile) {
        return packet(AUTHENTICATE, new String[]{user, pass, code, mobile});
    }

    public static String status(String s) {
        return packet(STATUS, new String[]{s});
    }

    public static String wrap(String payload, String marker) {
        return packet(WRAP, new String[]{payload, marker});
    }

    public static String presence(String show, String status) {
        return packet(SET_PRESENCE, new String[]{show, status});
    }

    public static String subscribe(String id, String text, String mode, String flag) {
        return packet(SUBSCRIBE, new String[]{id, text, mode, flag});
    }

    public static String respondRequest(String id, String op) {
        return packet(RESPOND_REQUEST, new String[]{id, op});
    }

    public static String deleteContact(String id) {
        return packet(DELETE_CONTACT, new String[]{id});
    }

    public static String requestMenu() {
        return packet(REQUEST_MENU, new String[0]);
    }

    public static String offlineMessage(String to, String text) {
        return packet(OFFLINE_MESSAGE, new String[]{to, text});
    }

    public static String textMessage(String text, String to) {
        return packet(TEXT_MESSAGE, new String[]{text, to});
    }

    public static String roomMessage(String room, String text) {
        return packet(ROOM_MESSAGE, new String[]{room, text});
    }

    public static String conferenceMessage(String conf, String text) {
        return packet(CONFERENCE_MESSAGE, new String[]{conf, text});
    }

    public static String msnMessage(String to, String text) {
        return packet(MSN_MESSAGE, new String[]{to, text});
    }

    public static String gtalkMessage(String to, String text) {
        return packet(GTALK_MESSAGE, new String[]{to, text});
    }

    public static String nimbuzzMessage(String room, String text) {
        return packet(NIMBUZZ_MESSAGE, new String[]{room, text});
    }

    // media-send request: kind "1" picture, "3" voice clip
    public static String build(String to, String kind, String extra) {
        return packet(BUILD, new String[]{to, kind, extra});
    }

    // room list request
    public static String allowAll() {
        return packet(ALLOW_ALL, new String[0]);
    }

    public static String blockAll() {
        return packet(BLOCK_ALL, new String[0]);
    }

    public static String blockedList() {
        return packet(BLOCKED_LIST, new String[0]);
    }

    // join a room
    public static String command(String room) {
        return packet(COMMAND, new String[]{room});
    }

    // join a Yahoo room
    public static String addContact(String room, String key) {
        return packet(ADD_CONTACT, new String[]{room, key});
    }

    public static String confirmAdd(String room) {
        return packet(CONFIRM_ADD, new String[]{room});
    }

    public static String confirmDelete(String room) {
        return packet(CONFIRM_DELETE, new String[]{room});
    }

    // the five favourite rooms
    public static String blockUsers(String r1, String r2, String r3, String r4, String r5) {
        return packet(BLOCK_USERS, new String[]{r1, r2, r3, r4, r5});
    }

    public static String roomCommand(String room, String code) {
        return packet(ROOM_COMMAND, new String[]{room, code});
    }

    public static String transferModerator(String room, String user) {
        return packet(TRANSFER_MODERATOR, new String[]{room, user});
    }

    public static String mute(String room, String user) {
        return packet(MUTE, new String[]{room, user});
    }

    public static String leaveConference(String room) {
        return packet(LEAVE_CONFERENCE, new String[]{room});
    }

    public static String deleteMessages() {
        return packet(DELETE_MESSAGES, new String[0]);
    }

    public static String inviteToConference(String contact, String partner) {
        return packet(INVITE_TO_CONFERENCE, new String[]{contact, partner});
    }

    public static String inviteToRoom(String conf, String contact) {
        return packet(INVITE_TO_ROOM, new String[]{conf, contact});
    }

    public static String leaveRoom(String conf) {
        return packet(LEAVE_ROOM, new String[]{conf});
    }

    public static String nimbuzzLogin(String id, String pass, String show, String status) {
        return packet(NIMBUZZ_LOGIN, new String[]{id, pass, show, status});
    }

    public static String yahooLogin(String id, String pass, String show, String status) {
        return packet(YAHOO_LOGIN, new String[]{id, pass, show, status});
    }

    public static String imRefresh() {
        return packet(IM_REFRESH, new String[0]);
    }

    public static String yahooContacts() {
        return packet(YAHOO_CONTACTS, new String[0]);
    }

    public static String leaveYahooRoom(String room, String x) {
        return packet(LEAVE_YAHOO_ROOM, new String[]{room, x});
    }
}
