/*
 * Runs a small web browser on a canvas screen: start shows a loading canvas, builds the screen and
 * engine, loads stored cookies, registers this object for commands and responses, then shows the
 * current URL through loadPage. Page history, its position, the current URL and a reload flag are
 * static, so every instance shares them. Back and Forward move the history index, clear reload and
 * call loadPage, which shows the stored page without a new request. Link and form commands go to
 * the engine, and the engine's response or failure callback restores the Menu and Back/Minimize
 * soft keys.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BrowserApp
  implements CommandHandler, ResponseListener, IndexListener
{
  private BrowserEngine engine;
  private CanvasScreen screen;
  private MenuCommand backCommand = new MenuCommand("Back", Command.OK, 1);
  private MenuCommand minimizeCommand = new MenuCommand("Minimize", Command.OK, 1);
  private MenuCommand menuCommand = new MenuCommand("Menu", Command.OK, 1);
  private MenuCommand mainCommand = new MenuCommand("Main", Command.OK, 1);
  private MenuCommand forwardCommand = new MenuCommand("Forward", Command.OK, 1);
  private MenuCommand urlCommand = new MenuCommand("URL", Command.OK, 1);
  private MenuCommand hideCommand = new MenuCommand("Hide", Command.OK, 1);
  private MenuCommand cancelCommand = new MenuCommand("Cancel", Command.OK, 1);

  /**
   * Position of the shown page in history; zero means the oldest entry, so the right soft key
   * becomes Minimize instead of Back.
   */
  public static int historyIndex = 0;
  /**
   * URL that loadPage requests; Back, Forward and successful responses overwrite it.
   */
  public static String currentUrl = GameState.serverUrl;
  /**
   * When false, loadPage shows currentPage as it is instead of requesting currentUrl; loadPage
   * sets it back to true each time.
   */
  public static boolean reload = true;
  public static Page currentPage = null;
  /**
   * Holds Page objects, oldest first; trimHistory keeps it at six entries or fewer.
   */
  public static Vector history = new Vector();

  public BrowserApp(String startUrl)
  {
    // The value "-1" means no start URL was given, so the server URL is used.
    if (!startUrl.equals("-1"))
      currentUrl = startUrl;
    else
      currentUrl = GameState.serverUrl;
  }

  public final void start() {
    try {
      LoadingCanvas loadingCanvas = new LoadingCanvas();
      loadingCanvas.backgroundColor = 16777215;
      loadingCanvas.foregroundColor = 3759993;
      try {
        // If the icon resource cannot be loaded, the canvas shows a text title instead.
        loadingCanvas.icon = Image.createImage(getClass().getResourceAsStream("/icons/p15.png"));
      } catch (Exception imageError) {
        loadingCanvas.title = "nimbus browser";
      }
      max99.dsp.setCurrent(loadingCanvas);
      this.screen = CanvasScreen.create(max99.dsp);
      this.screen.setFullScreenMode(true);
      CanvasScreen.setTheme(new ResourceBundle("file://theme.properties"));
      this.engine = new BrowserEngine();
      // Cookies are loaded before loadPage, so they exist for the first request.
      this.engine.cookieStore.load("cookies");
      this.engine.setCommandHandler(this);
      this.engine.setResponseListener(this);
      loadPage();
    } catch (Throwable error) {
      max99.dsp.setCurrent(this.screen);
      this.screen.showMessage(new StringBuffer().append("faild to start ").append(error.getMessage()).toString(), (byte)1, (byte)1, null, null);
      this.screen.getSoftKeys().setCommandListener(this); // this app's soft keys come back to it
      this.screen.getSoftKeys().setLeftCommand(this.menuCommand);

      // Minimize is offered when there is no earlier page to go back to; otherwise Back.
      if ((history.size() == 1) || (historyIndex == 0))
        this.screen.getSoftKeys().setRightCommand(this.minimizeCommand);
      else
        this.screen.getSoftKeys().setRightCommand(this.backCommand);
    }
  }

  // Drops the oldest page once the history grows past six entries.
  private static void trimHistory()
  {
    if (history.size() > 6)
      history.removeElementAt(0);
  }

  private void loadPage()
  {
    try
    {
      // A request is made only on a normal load or when no page is held yet; Back and Forward set
      // reload false to reuse the stored page.
      if ((reload) || (currentPage == null)) {
        currentPage = this.engine.request(currentUrl, "GET", null, null);

        if (currentPage != null) {
          history.addElement(currentPage);
          trimHistory();
          // After an append and trim the index points at the newest entry, for example 5 when
          // history holds six pages.
          historyIndex = (history.size() - 1);
        }
      }
      // Reset here so the next call requests again unless Back or Forward clears the flag first.
      reload = true;
      if (currentPage == null) {
        // The failure is shown on the browser screen, where Minimize leads back to the chat.
        max99.dsp.setCurrent(this.screen);
        return;
      }

      // The cursor wraps the page's root widget and becomes the screen content, so it receives the
      // page's soft keys and events.
      Cursor cursor = new Cursor(currentPage.root, 257, true);
      cursor.setCommandListener(this);

      if ((history.size() == 1) || (historyIndex == 0))
        cursor.setRightCommand(this.minimizeCommand);
      else {
        cursor.setRightCommand(this.backCommand);
      }
      cursor.setLeftCommand(this.menuCommand);
      cursor.setEventListener(this);

      this.screen.setContent(cursor);

      // The browser screen is stored as the current screen before it is displayed and given this
      // listener.
      max99.curr = this.screen;
      max99.dsp.setCurrent(this.screen);
      max99.curr.setCommandListener(this);
    }
    catch (Exception error) {
      max99.dsp.setCurrent(this.screen);
      this.screen.showMessage(new StringBuffer().append("faild to load main menu ").append(error.getMessage()).toString(), (byte)1, (byte)1, null, null);
      this.screen.getSoftKeys().setCommandListener(this); // this app's soft keys come back to it
      this.screen.getSoftKeys().setLeftCommand(this.menuCommand);

      if ((history.size() == 1) || (historyIndex == 0))
        this.screen.getSoftKeys().setRightCommand(this.minimizeCommand);
      else
        this.screen.getSoftKeys().setRightCommand(this.backCommand);
    }
  }

  private void showMenu()
  {
    Font font = CanvasScreen.getResources().getFont("font");

    ComponentContainer container = new ComponentContainer(new BoxLayout(1));

    // Each menu row is half the screen wide.
    int popupWidth = GameState.screenWidth / 2;

    TextElement textElement = new TextElement("Enter URL", popupWidth, 3);
    textElement.setCommand(this.urlCommand);
    textElement.style = 2;
    textElement.setCommandListener(this);
    textElement.font = font;
    container.add(textElement);

    textElement = new TextElement("Home", popupWidth, 3);
    textElement.setCommand(new MenuCommand("This is a url link", Command.OK, 1, new StringBuffer().append(GameState.serverUrl).append("index.php").toString()));
    textElement.style = 2;
    textElement.font = font;
    textElement.setCommandListener(this);
    container.add(textElement);

    textElement = new TextElement("Minimize", popupWidth, 3);
    textElement.setCommand(this.minimizeCommand);
    textElement.style = 2;
    textElement.font = font;
    textElement.setCommandListener(this);
    container.add(textElement);

    textElement = new TextElement("Forward", popupWidth, 3);
    textElement.setCommand(this.forwardCommand);
    textElement.style = 2;
    textElement.font = font;
    textElement.setCommandListener(this);
    container.add(textElement);

    textElement = new TextElement("nimbus site", popupWidth, 3);
    textElement.setCommand(new MenuCommand("Another url link", Command.OK, 1, "http://wap.nimbus.example"));
    textElement.style = 2;
    textElement.font = font;
    textElement.setCommandListener(this);
    container.add(textElement);

    textElement = new TextElement("Refresh page", popupWidth, 3);
    textElement.setCommand(new MenuCommand("Another url link", Command.OK, 1, currentUrl));
    textElement.style = 2;
    textElement.font = font;
    textElement.setCommandListener(this);
    container.add(textElement);

    // The popup may take at most three quarters of the screen height.
    int screenHeight = this.screen.getHeight();
    // Each row takes the font height plus two pixels; with a 14 pixel font and six rows that is
    // 96, and on a 120 pixel screen it is cut to 90.
    int popupHeight = (font.getHeight() + 2) * container.size();
    if (popupHeight > screenHeight * 3 / 4) popupHeight = 3 * screenHeight / 4;

    Cursor cursor = new Cursor(container, 1, false);
    cursor.setRightCommand(this.hideCommand);
    cursor.setCommandListener(this);
    cursor.modal = true;
    cursor.autoClose = true;
    cursor.setRequestedSize(popupWidth, popupHeight);

    this.screen.showPopup(cursor, 2);
  }

  public final void onCommand(Command command, Widget widget)
  {
    if (command == this.mainCommand)
    {
      this.screen.closePopup(2);

      loadPage();

      return;
    }if (command == this.backCommand)
    {
      // At index zero Back does nothing.
      if (historyIndex > 0) {
        historyIndex -= 1;
        currentPage = ((Page)history.elementAt(historyIndex));
        // The stored page is shown again instead of being requested.
        reload = false;
        currentUrl = currentPage.url;
        loadPage();
      }

      return;
    }
    if (command == this.forwardCommand)
    {
      // Forward works only when an entry exists after the current index.
      if (historyIndex < history.size() - 1) {
        historyIndex += 1;
        currentPage = ((Page)history.elementAt(historyIndex));
        currentUrl = currentPage.url;
        reload = false;
        loadPage();
      }

      return;
    }
    if (command == this.minimizeCommand)
    {
      // Returns to the screen that was active before, closes any menu popup, and shows the main
      // canvas.
      GameState.setScreen(GameState.previousScreen);
      this.screen.closePopup(2);
      max99.dsp.setCurrent(max99.canv);

      return;
    }if (command == this.urlCommand)
    {
      GameState.setScreen(14);
      GameState.fieldValues[46] = "http://";
      this.screen.closePopup(2);
      max99.dsp.setCurrent(max99.canv);
      max99.canv.repaint();
      return;
    }
    if (command == this.hideCommand)
    {
      this.screen.closePopup(2);

      return;
    }
    if (command == this.menuCommand)
    {
      showMenu();

      return;
    }
    // Cancel stops the engine's running request; the soft keys change back in onResponse or
    // onFailure.
    if (command == this.cancelCommand)
    {
      this.engine.cancel();
      return;
    }
    // Input widgets of style 6 are passed to the handler stored on their MenuCommand, and no
    // request starts.
    if (((widget instanceof InputHandler)) && (((InputHandler)widget).style == 6)) {
      ((MenuCommand)command).handler.handleInput((InputHandler)widget);

      return;
    }

    // Any other command goes to the engine; while its request runs, the right key cancels it and
    // the left key offers Minimize or Back.
    this.screen.getSoftKeys().setCommandListener(this);
    this.screen.getSoftKeys().setRightCommand(this.cancelCommand);

    if ((history.size() == 1) || (historyIndex == 0))
      this.screen.getSoftKeys().setLeftCommand(this.minimizeCommand);
    else this.screen.getSoftKeys().setLeftCommand(this.backCommand);
    this.engine.handleCommand(command, widget);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
  }

  public final void onResponse(String url, String method, Hashtable headers, Page page)
  {
    // The engine handles the response first; only a non-null page is appended to history and
    // becomes current.
    this.engine.onResponse(url, method, headers, page);

    if (page != null) {
      currentPage = page;
      currentUrl = url;
      history.addElement(currentPage);
      trimHistory();
      historyIndex = (history.size() - 1);
    }
    // The soft keys follow the history with the new page in it.
    this.screen.getSoftKeys().setCommandListener(this); // this app's soft keys come back to it
    this.screen.getSoftKeys().setLeftCommand(this.menuCommand);

    if ((history.size() == 1) || (historyIndex == 0))
      this.screen.getSoftKeys().setRightCommand(this.minimizeCommand);
    else this.screen.getSoftKeys().setRightCommand(this.backCommand);

    // When the engine has marked the URL to be opened outside, the device platform opens it
    // instead.
    if (this.engine.openExternally) {
      CanvasScreen.getInstance().showMessage("Download started in default browser!", (byte)1, (byte)1, null, null);

      // Strip the new-window marker before handing the URL to the platform.
      if (url.endsWith(".newwindow")) {
        // ".newwindow" is ten characters, so this removes exactly that suffix.
        url = url.substring(0, url.length() - 10);
      }try
      {
        GameState.midlet.platformRequest(url);
      }
      catch (Exception ignored)
      {
        CanvasScreen.getInstance().showMessage(new StringBuffer().append("failed to open ").append(url).toString(), (byte)1, (byte)1, null, null);
      }

      // The flag is cleared so the next response is handled in the browser again.
      this.engine.openExternally = false;
    }
  }

  public final void onFailure(String url, String method, Hashtable headers, Throwable error)
  {
    // A failed request can still be opened outside, but an error from platformRequest here shows
    // no message.
    if (this.engine.openExternally) {
      CanvasScreen.getInstance().showMessage("Download started in default browser!", (byte)1, (byte)1, null, null);

      // Strip the new-window marker before handing the URL to the platform.
      if (url.endsWith(".newwindow")) {
        url = url.substring(0, url.length() - 10);
      }try
      {
        GameState.midlet.platformRequest(url);
      }
      catch (Exception ignored)
      {
      }

      this.engine.openExternally = false;
    }

    this.screen.getSoftKeys().setCommandListener(this); // this app's soft keys come back to it
    this.screen.getSoftKeys().setLeftCommand(this.menuCommand);

    if ((history.size() == 1) || (historyIndex == 0))
      this.screen.getSoftKeys().setRightCommand(this.minimizeCommand);
    else this.screen.getSoftKeys().setRightCommand(this.backCommand);
    // The engine sees the failure only after the soft keys have been restored.
    this.engine.onFailure(url, method, headers, error);
  }

  public final void onChildChanged(int index, Widget widget)
  {
  }

  public final void onEvent(String message, byte type, int value)
  {
    // Cursor events go straight to the engine.
    this.engine.onEvent(message, type, value);
  }
}
