/*
 * Runs file work on its own thread on a phone with the optional file API. Depending on operation,
 * it saves the shared saveData under path plus saveName, lists a directory into the dynamic menu
 * of screen 20, or loads path. A loaded file becomes a picture for screen 19, or, when mode is 0,
 * audio streamed in batches to VoiceRecorder. State passes through static fields, so saveData,
 * saveName and mode carry over between tasks until something changes them. Failures end in a
 * CommandDispatcher dialog instead of an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileTask extends Thread {

	/**
	 * 0 makes loadFile play audio, and any other value loads a picture; loadFile sets it back to 1
	 * after each playback attempt, so playback must be requested again for every file.
	 */
	public static int mode = 1;
	public static int saveMode = 0;
	public int operation = 0;
	public static byte[] saveData = new byte[3];
	public static String saveName = "";
	public String path = "";
	public int filter = 0;
	public static InputStream currentStream;
	/**
	 * Shared lists refilled by browseDirectory; folder names keep their trailing slash.
	 */
	public static Vector folders = new Vector();
	public static Vector files = new Vector();
	public static VoiceRecorder audioPlayer = null;

	private static void browseDirectory(final String path,final int filter) {

		try {
			final String url = new StringBuffer().append( "file://localhost/").append(path)
					.toString();
			Enumeration entries;
			folders.removeAllElements();
			files.removeAllElements();
			// The root path has no connection of its own, so the registered roots are listed
			// instead.
			if (path.equals("/")) {
				entries = FileSystemRegistry.listRoots();
			} else {
				final FileConnection fileConnection = (FileConnection) Connector
						.open(url, Connector.READ);
				try {
				entries = fileConnection.list();
				} finally {
				fileConnection.close();
				}
			}
			while (entries.hasMoreElements()) {
				final String elementName = (String) entries.nextElement();

				if (elementName.endsWith("/")) {
					folders.addElement(elementName);
				} else {

					// Any filter other than 3 lists folders only, so the menu then shows ".." and
					// the folders.
					if (filter == 3) {
						files.addElement(elementName);
					}
				}

			}

			int folderCount = folders.size();
			int fileCount = files.size();
			// Slot 0 is "..", then come folders, then files; for 2 folders and 1 file the arrays
			// hold 4 entries, with both folders at icon 18 and the file at index 3 with icon 19.
			String[] items = new String[(folderCount + fileCount + 1)];
			int[] icons = new int[(folderCount + fileCount + 1)];
			items[0] = "..";
			icons[0] = 20;
			for (int i = 0; i < folderCount; ++i) {
				items[i + 1] = folders.elementAt(i).toString().trim();
				icons[i + 1] = 18;
			}
			for (int i = 0; i < fileCount; ++i) {
				items[i + 1 + folderCount] = files.elementAt(i).toString().trim();
				icons[i + 1 + folderCount] = 19;
			}
			// Records the screen shown before the listing, then switches to screen 20 at its first
			// item with no scroll.
			GameState.previousScreen =  GameState.getScreen();
			GameState.dynamicMenuItems = items;
			GameState.dynamicMenuIcons = icons;
			// strip the "file://localhost/" prefix
			GameState.screenTitle =  url.substring(17);
			if (GameState.screenTitle.equals("/"))
				GameState.screenTitle = "";
			GameState.listCommand = "53";
			GameState.scrollPositions[ 20 ] = GameState.lineHeight + 12;
			GameState.screenSelections[ 20 ] = 0;
			GameState.setScreen(20);
			GameState.selectedIndex = 0;
			GameState.scrollOffset = 0;
			max99.canv.repaint();

		} catch (IOException e) {
			CommandDispatcher.showDialog("Error 401",
					e.getMessage(), "Back", "", 0);
		} catch (SecurityException e) {
			CommandDispatcher.showDialog("Error 402",
					e.getMessage(),
					"Back", "", 0);
		} catch (Exception e) {
			CommandDispatcher.showDialog("Error 403",
					e.toString(),
					"Back", "", 0);
		}
	}

	public final void run() {
		// A null version property means the file API is absent, so no operation runs; operation
		// values other than 0, 1 and 2 do nothing.
		final String version = System.getProperty("microedition.io.file.FileConnection.version");
		if (version == null) {
			CommandDispatcher.showDialog("Error", "Your phone does not support this feature",
					"Back", "", 0);
		} else if (operation == 1) {
			saveFile(new StringBuffer().append(path).append(saveName).toString(), saveData);
		}
		else if( operation == 2) {
			browseDirectory( path, filter );
		}
		else if( operation == 0 ) {
			loadFile(path);
		}
	}

	private static void saveFile(final String name , final byte[] data) {
		FileConnection fileConnection = null;
		DataOutputStream dos = null;

		try {
			fileConnection = (FileConnection) Connector.open(name);
			// A missing file is created; if opening or creating fails, nothing is written and
			// saveData is left as it was.
			if (!fileConnection.exists()) {
				fileConnection.create();
			}
		} catch (Exception e) {
			CommandDispatcher.showDialog("Error",
					new StringBuffer().append("Unable to open directory reason: ")
					.append(e.toString()).toString(),
					"Back", "", 0);
			return;
		}
		try {
			// an existing file is cut to nothing first, so a shorter save leaves no old bytes behind
			fileConnection.truncate(0);
			dos = fileConnection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			dos.close();
			fileConnection.close();
		} catch (Exception e) {
			CommandDispatcher.showDialog("Error",
					new StringBuffer().append("File could not be saved, reason : ")
					.append(e.toString()).toString(),
					"Back", "", 0);
			// Whether the save failed or succeeded, saveData becomes a 4-byte array, which a later
			// task replaces only by passing more than 8 bytes.
			saveData = new byte[4];
			return;
		} finally {
			// Closing again here covers the cases where write or flush threw before the closes
			// above ran.
			try {
				if (dos != null) {
					dos.close();
				}
				fileConnection.close();
			} catch (Exception e) {
			}
		}
		saveData = new byte[4];
		CommandDispatcher.showDialog("Info",
				new StringBuffer().append("File saved in ").append(name.substring(17))
				.toString(), "", "Continue", 0);

	}

	private synchronized void readStream(final InputStream in) {
		// a Stop pressed during an earlier stream is not this stream's
		VoiceRecorder.playbackDone = 0;
		try {
			byte[] buffer = new byte[9024];
			// An empty stream returns -1 at once, so the loop never runs and nothing is played.
			int readCount = in.read(buffer);
			int chunk = 0;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads come in 9024-byte chunks, and the first handoff happens at chunk 30, after 31
			// chunks (up to 279744 bytes); later handoffs follow every 30 chunks, and the rest at
			// the end of the stream.
			while (readCount != -1) {

				baos.write(buffer, 0, readCount);
				baos.flush();
				readCount = in.read(buffer);
				// hand every 30th chunk, and the last, over to the player and wait for it
				if (chunk % 30 == 0 && (chunk > 4) || readCount == -1) {
					VoiceRecorder.audioData = baos.toByteArray();
					baos = new ByteArrayOutputStream();
					VoiceRecorder.mode = 2;
					audioPlayer = new VoiceRecorder("");
					audioPlayer.startThread();
					// Polls every 50 ms until the player sets playbackDone; 4 (Stop) ends reading,
					// and any other nonzero value moves on to the next batch after the flag is
					// cleared.
					while ((VoiceRecorder.playbackDone == 0)
							&& !(VoiceRecorder.playbackDone == 4)) {
						sleep(50);
					}
					final int done = VoiceRecorder.playbackDone;
					VoiceRecorder.playbackDone = 0;
					if (done == 4)
						break;
				}
				chunk += 1;

			}
		} catch (Exception e) {
			CommandDispatcher.showDialog("error", new StringBuffer().append("302 " ).append(e.toString()).toString(),
					"Back", "", 0);
		}

	}

	private synchronized void loadFile(final String name) {
		// mode 0 streams the file to the player instead of decoding it, and mode returns to 1 even
		// when opening failed.
		if (mode == 0) {// play
			try {
				currentStream = Connector.openInputStream(name);
				readStream(currentStream);

			} catch (Exception e) {
				CommandDispatcher.showDialog(
						"Error",
						new StringBuffer().append("file ").append(name).append(" could not be opened ")
						.append(e.toString()).toString(), "",
						"Continue", 0);
			}
			mode = 1;// file
			return;
		}
		try {
			int readCount = 0;
			byte[] inputData = null;
			byte[] buffer = new byte[100];
			final InputStream inputStream = Connector.openInputStream(name);

			// Each read grows inputData by exactly what came in: a 250-byte file reads 100, 100
			// and 50 bytes, giving arrays of 100, 200 and 250 bytes.
			while ((readCount = inputStream.read(buffer)) != -1) {
				if (inputData == null) {
					inputData = new byte[readCount];
					System.arraycopy(buffer, 0, inputData, 0, readCount);
					}
				else {

					final byte[] grown = new byte[inputData.length + readCount];
					System.arraycopy(inputData, 0, grown, 0, inputData.length);
					System.arraycopy(buffer, 0, grown, inputData.length,
							readCount);
					inputData = grown;
				}
			}

			inputStream.close();
			// An empty file leaves inputData null, so inputData.length throws and the error dialog
			// below is shown.
			GameState.pictureImage = Image.createImage(inputData, 0, inputData.length);

			CameraCapture.pictureData = inputData;
			GameState.setScreen(19);
			max99.canv.repaint();

		} catch (Exception e) {
			CommandDispatcher.showDialog(
					"Error",
					new StringBuffer().append("file ").append(name)
					.append(" could not be opened ")
					.append(e.toString()).toString(), "",
					"Continue", 0);
		}
	}

	/**
	 * saveData and saveName are static and shared by every task; data of 8 bytes or fewer, or
	 * fileName "-1", keeps the earlier values.
	 */
	public FileTask( byte[] data, String path, int operation, int filter, String fileName) {
		this.path = path;
		if( data.length > 8 )
			saveData = data;
		if( !fileName.equals("-1") )
			saveName = fileName;
		this.operation = operation;
		this.filter = filter;
	}
}
