/*
 * Draws and drives a full-screen menu for a race game: language choice, sound choice, a main menu,
 * a career section, a settings screen and a control options screen. One paint method draws the
 * open screen and one keyPressed method moves the cursors and switches screens. The constructor
 * reads saved bytes from GameSettings and flags from the Rally singleton. loadImages then decodes
 * the images, builds a shadow pixel buffer and splits a per-language text resource into the labels
 * array, which paint indexes by fixed numbers. keyPressed writes choices back into Rally and
 * GameSettings. Picking a language calls loadLabels, so later screens show that language.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu canvas. Exactly one of the language, sound or main menu flags decides what is
 * drawn and which keys act; when all three are false, the game, settings and options flags take over,
 * and several of those can be true at once.
 */
public final class MenuScreen extends Canvas {
	/**
	 * Three-letter name built from nameChars. The "nnm" default is replaced in the constructor by
	 * the bytes saved in GameSettings data[29..31].
	 */
	String playerName;
	/**
	 * Inside the career section, paint checks gameSubmenuOpen, then nameEditing, then
	 * resultScreenOpen, in that order. difficultyMenuOpen is only looked at when resultScreenOpen
	 * is false. helpScreenOpen is only looked at when it is true.
	 */
	boolean languageMenuOpen, soundMenuOpen, mainMenuOpen, gameSectionOpen, settingsOpen, optionsOpen, gameSubmenuOpen, difficultyMenuOpen, helpScreenOpen;
	/**
	 * originX and originY shift the whole panel and its text (31 and 52 here). The *Index fields
	 * are the cursor row of each screen. scrollOffset is the first visible row of the settings
	 * list, and resultPage flips between 0 and 1.
	 */
	int originX, originY, mainMenuIndex, soundIndex, languageIndex, gameMenuIndex, settingsIndex, nameCursor, detailIndex, optionsIndex,difficultyIndex,resultPage, scrollOffset;
	boolean nameEditing, scrollMode;
	boolean resultScreenOpen;
	Image menuUpImage, menuDownImage, menuPicImage, goldImage, silverImage, lockImage;
	/**
	 * Pixels of a 200x110 shadow, built once in loadImages and blended under the panel on every
	 * paint.
	 */
	int[] shadowRgb;
	/**
	 * Scratch stream and buffer, reused by every resource load in turn; they only hold meaning
	 * while a load is running.
	 */
	InputStream resourceStream;
	byte[] resourceBytes;
	/**
	 * textBuffer holds the whole decoded text file. nameBuffer is rebuilt from playerName each
	 * time the name is drawn or edited.
	 */
	StringBuffer textBuffer, nameBuffer;
	/**
	 * Up to 114 entries are parsed from the text file into 150 slots. paint reads them by fixed
	 * index, for example 83..107 for the scrolling settings text.
	 */
	String labels[];
	/**
	 * Working copy of the three name characters. Edits go here first and are then turned back into
	 * playerName.
	 */
	char nameChars[];
 
	/**
	 * Builds the start state from Rally and GameSettings. It consumes one-shot flags
	 * (raceFinished, showHelp) by clearing them, so a later menu does not show the same result or
	 * help again.
	 */
	public MenuScreen() {
		labels = new String[150];
		nameChars = new char[3];
		playerName = "nnm";
		originX = 31;
		originY = 52;
		languageMenuOpen = true;
		soundMenuOpen = mainMenuOpen = gameSectionOpen = settingsOpen = optionsOpen = false;
		difficultyMenuOpen = true;
		setFullScreenMode(true);
		resultScreenOpen = Rally.getInstance().raceFinished;
		// A zero in data[27] means no difficulty has been picked yet. It is set to 1 in memory so
		// only this first visit opens the difficulty screen.
		if (GameSettings.getInstance().data[27] == 0) {
			difficultyMenuOpen = true;
			GameSettings.getInstance().data[27] = 1;
		} else {
			difficultyMenuOpen = false;
		}
		
		// characters of the player name
		nameChars[0] = (char)GameSettings.getInstance().data[29];
		nameChars[1] = (char)GameSettings.getInstance().data[30];
		nameChars[2] = (char)GameSettings.getInstance().data[31];
		playerName = new String(nameChars);
		languageMenuOpen = true;
		soundMenuOpen = false;
		gameSubmenuOpen = true;
		// Resuming a career opens the career section directly and skips the language menu.
		if (Rally.getInstance().resumeCareerMenu) {
			gameSectionOpen = true;
			languageMenuOpen = false;
			gameSubmenuOpen = false;
		}
		// The finished-race flag is cleared once it is read, so the result screen appears just
		// once per race.
		if (Rally.getInstance().raceFinished) {
			resultScreenOpen = true;
			Rally.getInstance().raceFinished = false;
		}
		// Besides loading resources, loadImages may switch from the language menu to the main menu
		// when skipLanguageMenu is set.
		try {
			loadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		gameSubmenuOpen = true;
		// This block repeats after loadImages because that call can set mainMenuOpen. Repeating it
		// here forces the career section to be the only open screen when resuming.
		if (Rally.getInstance().resumeCareerMenu) {
			gameSectionOpen = true;
			languageMenuOpen = false;
			mainMenuOpen = soundMenuOpen = gameSubmenuOpen = false;
		}
		helpScreenOpen = Rally.getInstance().showHelp;
		Rally.getInstance().showHelp = false;
	}

	/**
	 * Reloads only the text for the current language. It uses the same parsing as loadImages, so
	 * labels keep the same indexes in every language.
	 */
	private void loadLabels() throws Exception {
		int pos = 0;
		int index = 0;
		try {
			
			// The file name is "/text" plus the language's suffix plus ".txt". For example, a
			// suffix of "_x" gives "/text_x.txt".
			resourceStream = getClass().getResourceAsStream("/text"
					+ Rally.getInstance().languageSuffixes[Rally.getInstance().language] + ".txt");
			// available() is taken as the whole resource size; readFully fills the buffer.
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			textBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
			// Parsing starts at character 1; character 0 of the decoded text is never part of any
			// label.
			pos = 1;
			index = 0;
			int start = 1;
			// Slot 0 briefly holds the single character at position 1. The first parsed label
			// replaces it whenever the text has at least two characters.
			labels[0] = ""+textBuffer.charAt(1);
			// Pre-filling with empty strings lets paint draw missing entries as blank text when
			// the file holds fewer labels than the slots it reads.
			labels[1] = "";
			labels[2] = "";
			labels[3] = "";
			labels[4] = "";
			labels[5] = "";
			labels[6] = "";
			labels[7] = "";
			labels[8] = "";
			labels[9] = "";
			labels[10] = "";
			labels[11] = "";
			labels[12] = "";
			labels[13] = "";
			labels[14] = "";
			labels[15] = "";
			labels[16] = "";
			labels[17] = "";
			labels[18] = "";
			labels[19] = "";
			labels[22] = "";
			labels[23] = "";
			labels[24] = "";
			labels[25] = "";
			labels[26] = "";
			labels[27] = "";
			labels[28] = "";
			labels[29] = "";
			labels[30] = "";
			labels[31] = "";
			labels[32] = "";
			labels[33] = "";
			labels[34] = "";
			labels[35] = "";
			labels[36] = "";
			labels[37] = "";
			labels[38] = "";
			labels[39] = "";
			labels[40] = "";
			labels[41] = "";
			labels[42] = "";
			labels[43] = "";
			labels[44] = "";
			labels[45] = "";
			labels[46] = "";
			labels[47] = "";
			labels[48] = "";
			labels[49] = "";
			labels[50] = "";
			labels[51] = "";
			labels[52] = "";
			labels[53] = "";
			labels[54] = "";
			labels[55] = "";
			labels[56] = "";
			labels[57] = "";
			labels[58] = "";
			labels[59] = "";
			labels[60] = "";
			labels[61] = "";
			labels[62] = "";
			labels[63] = "";
			labels[64] = "";
			labels[65] = "";
			labels[66] = "";
			labels[67] = "";
			labels[68] = "";
			labels[69] = "";
			labels[70] = "";
			labels[71] = "";
			labels[72] = "";
			labels[73] = "";
			labels[74] = "";
			labels[75] = "";
			labels[76] = "";
			labels[77] = "";
			labels[78] = "";
			labels[79] = "";
			labels[80] = "";
			labels[81] = "";
			labels[82] = "";
			labels[83] = "";
			labels[84] = "";
			labels[85] = "";
			labels[86] = "";
			labels[87] = "";
			labels[88] = "";
			labels[89] = "";
			labels[90] = "";
			labels[91] = "";
			labels[92] = "";
			labels[93] = "";
			labels[94] = "";
			labels[95] = "";
			labels[96] = "";
			labels[97] = "";
			labels[98] = "";
			labels[99] = "";
			labels[100] = "";
			labels[101] = "";
			labels[102] = "";
			labels[103] = "";
			labels[104] = "";
			labels[105] = "";
			labels[106] = "";
			labels[107] = "";
			labels[108] = "";
			labels[109] = "";
			labels[110] = "";
			labels[111] = "";
			labels[112] = "";
			labels[113] = "";
			// Each pass stores one '_'-separated field. For the text "#Ab_Cd_", the loop stores
			// "Ab" then "Cd" and stops when pos reaches the length. It also stops after 114
			// fields.
			while ((pos != textBuffer.length()) && (index != 114)) {
				// The scan stops on a '_' or on the last character of the text. The stored field
				// runs from start up to, but not including, that stop position, and pos then steps
				// past it.
				while ((textBuffer.charAt(pos) != '_')
						&& (pos != textBuffer.length() - 1))
					pos++;
				char[] chars = new char[pos - start];
				textBuffer.getChars(start, pos, chars, 0);
				labels[index] = new String(chars);
				index++;
				pos++;
				start = pos;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Loads the medal and lock images, parses the language text into labels, loads the three menu
	 * images and builds shadowRgb. The try block stops at the first failure, so any image after it
	 * stays null.
	 */
	private void loadImages() throws Exception {
		int pos = 0;
		int index = 0;
		// A pending skip request opens the main menu instead of the language menu and is cleared
		// so it acts only once.
		if (Rally.getInstance().skipLanguageMenu) {
			languageMenuOpen = false;
			mainMenuOpen = true;
			Rally.getInstance().skipLanguageMenu = false;
		}
		
		try {
			// The lock image is read directly. Every other image resource is decoded starting from
			// byte 100 of its file.
			lockImage = Image.createImage("/res/lock.png");
			resourceStream = getClass().getResourceAsStream("/res/gold.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			// createImage(data, offset, length) decodes only bytes 100 to the end. A file of 1,100
			// bytes yields a 1,000-byte image stream.
			goldImage = Image.createImage(resourceBytes, 100,
					resourceBytes.length - 100);
			resourceStream = getClass().getResourceAsStream("/res/silver.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			silverImage = Image.createImage(resourceBytes, 100,
					resourceBytes.length - 100);
			resourceStream = getClass().getResourceAsStream("/res/bronze.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
			
			// This runs the same label parsing as loadLabels, here for the language selected at
			// construction time.
			resourceStream = getClass().getResourceAsStream("/text"
					+ Rally.getInstance().languageSuffixes[Rally.getInstance().language] + ".txt");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			textBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
			pos = 1;
			index = 0;
			int start = 1;
			labels[0] = ""+textBuffer.charAt(1);
			labels[1] = "";
			labels[2] = "";
			labels[3] = "";
			labels[4] = "";
			labels[5] = "";
			labels[6] = "";
			labels[7] = "";
			labels[8] = "";
			labels[9] = "";
			labels[10] = "";
			labels[11] = "";
			labels[12] = "";
			labels[13] = "";
			labels[14] = "";
			labels[15] = "";
			labels[16] = "";
			labels[17] = "";
			labels[18] = "";
			labels[19] = "";
			labels[22] = "";
			labels[23] = "";
			labels[24] = "";
			labels[25] = "";
			labels[26] = "";
			labels[27] = "";
			labels[28] = "";
			labels[29] = "";
			labels[30] = "";
			labels[31] = "";
			labels[32] = "";
			labels[33] = "";
			labels[34] = "";
			labels[35] = "";
			labels[36] = "";
			labels[37] = "";
			labels[38] = "";
			labels[39] = "";
			labels[40] = "";
			labels[41] = "";
			labels[42] = "";
			labels[43] = "";
			labels[44] = "";
			labels[45] = "";
			labels[46] = "";
			labels[47] = "";
			labels[48] = "";
			labels[49] = "";
			labels[50] = "";
			labels[51] = "";
			labels[52] = "";
			labels[53] = "";
			labels[54] = "";
			labels[55] = "";
			labels[56] = "";
			labels[57] = "";
			labels[58] = "";
			labels[59] = "";
			labels[60] = "";
			labels[61] = "";
			labels[62] = "";
			labels[63] = "";
			labels[64] = "";
			labels[65] = "";
			labels[66] = "";
			labels[67] = "";
			labels[68] = "";
			labels[69] = "";
			labels[70] = "";
			labels[71] = "";
			labels[72] = "";
			labels[73] = "";
			labels[74] = "";
			labels[75] = "";
			labels[76] = "";
			labels[77] = "";
			labels[78] = "";
			labels[79] = "";
			labels[80] = "";
			labels[81] = "";
			labels[82] = "";
			labels[83] = "";
			labels[84] = "";
			labels[85] = "";
			labels[86] = "";
			labels[87] = "";
			labels[88] = "";
			labels[89] = "";
			labels[90] = "";
			labels[91] = "";
			labels[92] = "";
			labels[93] = "";
			labels[94] = "";
			labels[95] = "";
			labels[96] = "";
			labels[97] = "";
			labels[98] = "";
			labels[99] = "";
			labels[100] = "";
			labels[101] = "";
			labels[102] = "";
			labels[103] = "";
			labels[104] = "";
			labels[105] = "";
			labels[106] = "";
			labels[107] = "";
			labels[108] = "";
			labels[109] = "";
			labels[110] = "";
			labels[111] = "";
			labels[112] = "";
			labels[113] = "";
			while ((pos != textBuffer.length()) && (index != 114)) {
				while ((textBuffer.charAt(pos) != '_')
						&& (pos != textBuffer.length() - 1))
					pos++;
				char[] chars = new char[pos - start];
				textBuffer.getChars(start, pos, chars, 0);
				labels[index] = new String(chars);
				index++;
				pos++;
				start = pos;
			}
			resourceStream = getClass().getResourceAsStream("/res/menu_pic.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			menuPicImage = Image.createImage(resourceBytes, 100,
					resourceBytes.length - 100);
			resourceStream = getClass().getResourceAsStream("/res/menu_up.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			menuUpImage = Image.createImage(resourceBytes, 100,
					resourceBytes.length - 100);
			resourceStream = getClass().getResourceAsStream("/res/menu_down.png");
			resourceBytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(resourceBytes);
			resourceStream.close();
			menuDownImage = Image.createImage(resourceBytes, 100,
					resourceBytes.length - 100);
			// A black rounded rectangle is drawn into a mutable image and then read back as ARGB
			// ints, giving a ready-made shape for the shadow.
			Image img = Image.createImage(200, 110);
			Graphics gr = img.getGraphics();
			gr.setColor(0, 0, 0);
			gr.fillRoundRect(0, 0, 200, 110, 20, 20);
			shadowRgb = new int[img.getWidth() * img.getHeight()];
			img.getRGB(shadowRgb, 0, img.getWidth(), 0, 0, img.getWidth(),
					img.getHeight());
			// The mask caps every pixel's alpha at 0x99, so drawRGB with alpha processing blends
			// the shadow partly. An opaque black pixel 0xFF000000 becomes 0x99000000.
			for (int i = 0; i < img.getWidth() * img.getHeight(); i++)
				shadowRgb[i] = shadowRgb[i] & 0x99aaaaaa;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the background, the header and footer images, the shadow and a double border, then the
	 * body of the open screen, then the two soft-key labels. All body positions are offsets from
	 * originX and originY.
	 */
	protected final void paint(Graphics g) {
		
		g.setColor(90, 90, 90);
		g.fillRect(0,0,getWidth(),getHeight());
		// Anchor 20 is TOP|LEFT, 36 is BOTTOM|LEFT, 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER.
		g.drawImage(menuPicImage, 0, 75, 20);
		g.drawImage(menuUpImage, 0, 0, 20);
		g.drawImage(menuDownImage, 0, getHeight(), 36);
		g.setColor(0, 0, 0);
		// The shadow is drawn with scan length 200 at x = originX - 9, y = originY + 59. With
		// originX 31 and originY 52 that is (22, 111), the same point where the outer border
		// starts.
		g.drawRGB(shadowRgb, 0, 200, 16 + originX - 25, 59 + originY, 200, 110,
				true);
		g.setColor(230, 230, 230);
		g.drawRoundRect(13 + originX - 25, 59 + originY, 202, 110, 20, 20);
		g.drawRoundRect(15 + originX - 25, 61 + originY, 198, 106, 20, 20);
		
		if (languageMenuOpen) {
			g.setColor(255, 255, 255);
			// Font.getFont(32, 1, size) asks for a proportional bold font. A size of 0 is medium,
			// 8 is small and 16 is large.
			g.setFont(Font.getFont(32, 1, 0));
			g.drawString("Language", 58 + originX, 62 + originY, 20);
			g.setFont(Font.getFont(32, 1, 8));
			g.drawString("English", 58 + originX, 78 + originY, 20);
			g.drawString("Russian", 58 + originX, 90 + originY, 20);
			g.drawString("Italian", 58 + originX, 102 + originY, 20);
			g.drawString("Deutsch", 58 + originX, 114 + originY, 20);
			g.drawString("French", 58 + originX, 126 + originY, 20);
			g.drawString("Czech", 58 + originX, 138 + originY, 20);
			g.drawString("Spanish", 58 + originX, 150 + originY, 20);
			g.setColor(255, 0, 0);
			// The marker y is 78 + 12*languageIndex + originY, matching the row spacing of 12. For
			// example, index 2 gives 102, the "Italian" row.
			g.drawString(">", 48 + originX, 90 + 12 * languageIndex - 9 - 3 + originY,
					20);
			g.setColor(255, 255, 255);
		} else if (soundMenuOpen) {
			g.setColor(255, 255, 255);
			g.setFont(Font.getFont(32, 1, 0));
			g.drawString(labels[5], 88 + originX, 65 + originY, 17);
			g.drawString(labels[6], 48 + originX, 85 + originY, 20);
			g.drawString(labels[7], 48 + originX, 105 + originY, 20);
			g.setColor(255, 0, 0);
			// The marker y is 85 + 20*soundIndex + originY, which lands on the two option rows at
			// 85 and 105.
			g.drawString(">", 38 + originX, 94 + 20 * soundIndex - 9 + originY,
					20);
			g.setColor(255, 255, 255);
		} else if (mainMenuOpen) {
			g.setColor(100, 100, 100);
			g.setFont(Font.getFont(32, 1, 16));
			// The large grey title is drawn at a fixed screen point and does not move with originX
			// or originY.
			g.drawString(labels[8], 6, 50, 20);
			g.setColor(255,255, 255);
			g.setFont(Font.getFont(32, 1, 0));			
			g.drawString(labels[0], 51 + originX, 65 + originY, 20);
			g.drawString(labels[1], 51 + originX, 85 + originY, 20);
			g.drawString(labels[2], 51 + originX, 105 + originY, 20);
			g.drawString(labels[3], 51 + originX, 125 + originY, 20);
			g.drawString(labels[4], 51 + originX, 145 + originY, 20);
			g.setColor(255, 0, 0);
			// The marker y is 65 + 20*mainMenuIndex + originY, so indexes 0..4 match the five rows
			// from 65 to 145.
			g.drawString(">", 41 + originX, 74 + 20 * mainMenuIndex - 9
					+ originY, 20);
			g.setColor(255, 255, 255);
		} else {
			// These three sections are tested separately, so more than one can draw at the same
			// time if several flags are set.
			if (gameSectionOpen) {
				if (gameSubmenuOpen) {
					g.setColor(100, 100, 100);
					g.setFont(Font.getFont(32, 1, 16));
					g.drawString(labels[0], 6, 50, 20);
					g.setColor(255,255, 255);
					g.setFont(Font.getFont(32, 1, 0));
					g.drawString(labels[9], 48 + originX, 65 + originY, 20);
					g.drawString(labels[10], 48 + originX, 85 + originY, 20);
					g.setColor(255, 0, 0);
					g.drawString(">", 38 + originX, 74 + 20 * gameMenuIndex - 9
							+ originY, 20);
					g.setColor(255, 255, 255);
				} else if (nameEditing) {
					// The name characters are re-read from playerName on each paint, so the drawn
					// letters always follow the last edit.
					nameBuffer = new StringBuffer(playerName);
					nameBuffer.getChars(0, 3, nameChars, 0);
					g.setColor(255, 255, 255);
					// Two asterisks mark the edited letter above and below it at x = 75 +
					// 9*nameCursor. Cursor 1 gives 84, next to the middle letter drawn centred at
					// 88.
					g.drawString("*", 75 + 9 * nameCursor + originX, 106 + originY, 20);
					g.drawString("*", 75 + 9 * nameCursor + originX, 85 + originY, 20);
					g.setFont(Font.getFont(32, 1, 0));
					g.drawString(labels[46], 88 + originX, 65 + originY, 17);
					g.drawString(new String(nameChars, 0, 1), 78 + originX, 95 + originY, 17);
					g.drawString(new String(nameChars, 1, 1), 88 + originX, 95 + originY, 17);
					g.drawString(new String(nameChars, 2, 1), 98 + originX, 95 + originY, 17);
					g.setColor(100, 100, 100);
					g.setFont(Font.getFont(32, 1, 16));
					g.drawString(labels[11], 6, 50, 20);
					g.setColor(255, 255, 255);
					g.setFont(Font.getFont(32, 1, 0));
					g.drawString(labels[24], 88 + originX, 130 + originY, 17);
					g.drawString(labels[25], 88 + originX, 145 + originY, 17);
				} else if (!resultScreenOpen) {
					if (difficultyMenuOpen) {
						g.setFont(Font.getFont(32, 1, 0));
						g.drawString(labels[42], 88 + originX, 65 + originY, 17);
						g.drawString(labels[43], 50 + originX, 90 + originY, 20);
						g.drawString(labels[44], 50 + originX, 115 + originY, 20);
						g.drawString(labels[45], 50 + originX, 140 + originY, 20);
						// The saved level in data[28] unlocks rows. A value of 0 locks all three,
						// 2 locks only the third, and 3 or more locks none.
						if(GameSettings.getInstance().data[28] < 1)
							g.drawImage(lockImage, 20 + originX, 90 + originY, 20);
						if(GameSettings.getInstance().data[28] < 2)
							g.drawImage(lockImage, 20 + originX, 115 + originY, 20);
						if(GameSettings.getInstance().data[28] < 3)
							g.drawImage(lockImage, 20 + originX, 140 + originY, 20);
						g.setColor(255, 0, 0);
						// The marker steps 25 pixels per row, starting at the first difficulty row
						// at 90.
						g.drawString(">", 28 + originX, 90 + 25 * difficultyIndex + originY,
								20);
						g.setColor(255, 255, 255);
					} else {
						g.setFont(Font.getFont(32, 1, 0));
						// The title shows the stored difficulty number. data[26] of 1, 2 or 3
						// picks the label triple 27..29, 108..110 or 111..113, and any other value
						// draws no rows.
						g.drawString(labels[26] + " " + GameSettings.getInstance().data[26], 45 + originX, 65 + originY,
								20);
						if (GameSettings.getInstance().data[26] == 1) {
							g.drawString("1."+labels[27], 45 + originX, 85 + originY, 20);
							g.drawString("2."+labels[28], 45 + originX, 105 + originY, 20);
							g.drawString("3."+labels[29], 45 + originX, 125 + originY, 20);
						}
						if (GameSettings.getInstance().data[26] == 2) {
							g.drawString("1."+labels[108], 45 + originX, 85 + originY, 20);
							g.drawString("2."+labels[109], 45 + originX, 105 + originY, 20);
							g.drawString("3."+labels[110], 45 + originX, 125 + originY, 20);
						}
						if (GameSettings.getInstance().data[26] == 3) {
							g.drawString("1."+labels[111], 45 + originX, 85 + originY, 20);
							g.drawString("2."+labels[112], 45 + originX, 105 + originY, 20);
							g.drawString("3."+labels[113], 45 + originX, 125 + originY, 20);
						}

					}
				} else if (!helpScreenOpen) {
					if (resultPage == 0) {
						g.drawString(labels[37], 88 + originX, 63 + originY, 17);
						g.setFont(Font.getFont(32, 1, 8));
						// The place string is labels[39 + place], so place 0 reads slot 39. Only
						// places 0 and 1 get a medal image.
						g.drawString(labels[38] + " " + labels[39+Rally.getInstance().place], 88 + originX, 77 + originY,
								17);
						if (Rally.getInstance().place == 0)
							g.drawImage(goldImage, 88 + originX, 90 + originY, 17);
						if (Rally.getInstance().place == 1)
							g.drawImage(silverImage, 88 + originX, 90 + originY, 17);
					} else {
						if(!Rally.getInstance().gameOver) {
						g.setFont(Font.getFont(32, 1, 8));
						g.drawString(labels[47], 88 + originX, 75 + originY, 17);
						g.drawString(labels[48], 88 + originX, 95 + originY, 17);
						g.drawString(labels[49], 88 + originX, 115 + originY, 17);
						}
						else {
							g.setFont(Font.getFont(32, 1, 0));
							g.drawString("Game over", 88 + originX, 75 + originY, 17);
						}
					}
				} else {
						g.setFont(Font.getFont(32, 1, 8));
						g.drawString(labels[53], 88 + originX, 65+ originY,					
								17);
						g.drawString(labels[54], 88 + originX, 85+ originY,					
								17);
						g.drawString(labels[55], 88 + originX, 105+ originY,					
								17);
						g.drawString(labels[56], 88 + originX, 125+ originY,					
								17);
						g.drawString(labels[57], 88 + originX, 145+ originY,					
								17);
				}
			}
			if (settingsOpen) {
				if (!scrollMode) {
					g.setColor(100, 100, 100);
					g.setFont(Font.getFont(32, 1, 16));
					g.drawString(labels[2], 6, 50, 20);
					g.setColor(255,255, 255);
					g.setFont(Font.getFont(32, 1, 0));
					// detailIndex 0..2 picks the value label from slots 16..18 shown after the
					// setting name.
					g.drawString(labels[15]+" "+labels[16 + detailIndex], 31 + originX, 65 + originY, 20);
					g.drawString(labels[30], 33 + originX, 85 + originY, 20);
					g.drawRect(113+originX, 89+originY, 20, 10);
					// The bar is 20 pixels wide and is filled volume/5 pixels. A volume of 60
					// fills 12 pixels and 100 fills it fully.
					g.fillRect(113+originX, 89+originY, Rally.getInstance().volume / 5, 10);
					// switchSetting 0 or 1 reuses the two sound menu labels in slots 6 and 7 as
					// its value text.
					g.drawString(labels[31]+": "+labels[6+Rally.getInstance().switchSetting], 33 + originX, 105 + originY, 20);
					g.drawString(labels[32], 33 + originX,
							125 + originY, 20);
					g.setColor(255, 0, 0);
					g.drawString(">", 21 + originX, 74 + 20 * settingsIndex - 9
							+ originY, 20);
					g.setColor(255, 255, 255);
				} else {
					g.setColor(100, 100, 100);
					g.setFont(Font.getFont(32, 1, 0));
					g.drawString(labels[32], 4 + originX, 36, 20);
					g.setColor(255,255, 255);
					g.setFont(Font.getFont(32, 1, 8));
					// Item i sits at 65 + 12*(i - scrollOffset) before originY, and only items
					// from 65 to 149 are drawn, so eight rows show at once. For example, an offset
					// of 3 shows items 3..10.
					for (int i = 0; i < 25; i++)
						if ((74 + i * 12 - 9 - 12*scrollOffset >= 65)&&(74 + i * 12 - 9 - 12*scrollOffset <=149))
						g.drawString(labels[83 + i], 35 + originX, 74 + i * 12 - 9 - 12*scrollOffset
								+ originY, 20);
				}
			}
			if (optionsOpen) {
				g.setColor(100, 100, 100);
				g.setFont(Font.getFont(32, 1, 16));
				g.drawString(labels[3], 6, 50, 20);
				g.setColor(255,255, 255);
				g.setFont(Font.getFont(32, 1, 8));
				// The options list scrolls the same way, with optionsIndex as the offset. The
				// first visible row is therefore the one that Select applies.
				for (int i = 0; i < 19; i++) {
					if ((74 + i * 12 - 9 - 12*optionsIndex >= 65)&&(74 + i * 12 - 9-12*optionsIndex <=149))
					g.drawString(labels[64 + i], 35 + originX, 74 + i * 12 - 9 - 12*optionsIndex
							+ originY, 20);
				}
			}
		}
		g.setFont(Font.getFont(32, 1, 16));
		g.setColor(255,255, 255);			
		// Both soft-key captions sit at the bottom edge, centred at x 52 and x 188, on every
		// screen.
		g.drawString(labels[22], 52, getHeight() - 3,
				33);
		g.drawString(labels[23], 188, getHeight() - 3,
				33);
		g.setColor(255, 0, 0);
		g.setColor(0, 0, 0);
		System.currentTimeMillis();
	}

	public final void keyReleased(int i) {

	}

	/**
	 * Handles key presses as separate blocks for right, down, up, left and select key groups, then
	 * keys 49 and 51 for sound, then -6 as a back step. Each block tests the same open-screen
	 * flags, in the same priority as paint.
	 */
	public final void keyPressed(int key) {
		// Each group of key codes accepts several device-specific codes, digit keys and game-pad
		// codes. Right arrow or '6' moves the name cursor and changes the settings values.
		if ((key == -62) || (key == 54) || (key == -4)) {
			if ((!languageMenuOpen) && (!soundMenuOpen) && (!mainMenuOpen)) {
				// The name cursor stays within 0..2, one step per press.
				if ((gameSectionOpen) && (!gameSubmenuOpen) && (nameCursor < 2)) {
					nameCursor++;
				}
				;
				if (settingsOpen) {
					// The detail level wraps 0, 1, 2, 0.
					if (settingsIndex == 0) {
						if (detailIndex < 2)
							detailIndex++;
						else
							detailIndex = 0;
					}
					;
					if (settingsIndex == 1) {
						// Volume only changes while sound is enabled and rises in steps of 20 up
						// to 100. 80 becomes 100, and at 100 the test fails.
						if ((Rally.getInstance().soundEnabled) && (Rally.getInstance().volume <= 80)) {
							Rally.getInstance().volume += 20;
							Rally.getInstance().volumeControl.setLevel(Rally.getInstance().volume);
						}

					}
					;
					// Right and left both flip this setting between 0 and 1.
					if (settingsIndex == 2) {
						if (Rally.getInstance().switchSetting == 0) {
							Rally.getInstance().switchSetting = 1;
						} else
							Rally.getInstance().switchSetting = 0;
					}

				}
				;

			}
		}
		;
		if ((key == -60) || (key == 56) || (key == -2)) {
			// Down wraps the language cursor from 6 back to 0.
			if (languageMenuOpen) {
				if (languageIndex < 6)
					languageIndex++;
				else
					languageIndex = 0;
			} else if (soundMenuOpen) {
				if (soundIndex < 1)
					soundIndex++;
				else
					soundIndex = 0;

			} else if (mainMenuOpen) {

				if (mainMenuIndex < 4)
					mainMenuIndex++;
				else
					mainMenuIndex = 0;

			} else {

				if (gameSectionOpen) {
					if (gameSubmenuOpen) {
						if (gameMenuIndex < 1)
							gameMenuIndex++;
						else
							gameMenuIndex = 0;
					} else {
						if (difficultyMenuOpen) {
							// The difficulty cursor wraps within the stored difficulty count. With
							// data[26] = 2 it cycles 0, 1, 0.
							if (difficultyIndex < GameSettings.getInstance().data[26]-1)
								difficultyIndex++;
							else
								difficultyIndex = 0;
						}
						if (nameEditing) {
							nameBuffer = new StringBuffer(playerName);
							nameBuffer.getChars(0, 3, nameChars, 0);

							// Letters step only within 'a'..'z'. At 'z', further presses change
							// nothing.
							if (nameChars[nameCursor] < 'z')
								nameChars[nameCursor]++;
							playerName = new String(nameChars);

						}
						// Down and Up both flip between the two result pages.
						if (resultScreenOpen) {
							if (resultPage == 0) {
								resultPage = 1;
							} else
								resultPage = 0;

						}
					}
				}
				if (settingsOpen) {
					// In scroll mode the key only scrolls the list; settingsIndex stays on row 3.
					if (scrollMode) {
						if (scrollOffset<25)
							scrollOffset++;
					} else if (settingsIndex < 3) {
						settingsIndex++;

					} else
						settingsIndex = 0;
				}
				if (optionsOpen) {
					// The options cursor stops at 19 and does not wrap.
					if (optionsIndex < 19)
						optionsIndex++;
				}
			}

			;
		}
		;

	
		// Up mirrors the down block. Each wrapping cursor wraps to its top value, and scroll
		// offsets stop at 0.
		if ((key == -59) || (key == 50) || (key == -1)) {


			if (languageMenuOpen) {
				if (languageIndex > 0)
					languageIndex--;
				else
					languageIndex = 6;
			} else if (soundMenuOpen) {
				if (soundIndex > 0) {
					soundIndex--;
				} else
					soundIndex = 1;

			} else if (mainMenuOpen) {

				if (mainMenuIndex > 0)
					mainMenuIndex--;
				else
					mainMenuIndex = 4;

			} else {

				if (gameSectionOpen) {

					if (gameSubmenuOpen) {
						if (gameMenuIndex > 0)
							gameMenuIndex--;
						else
							gameMenuIndex = 1;
					} else {
						if (difficultyMenuOpen) {
							// Wrapping up from row 0 jumps to data[26] - 1, the last row the down
							// key can reach.
							if (difficultyIndex > 0)
								difficultyIndex--;
							else
								difficultyIndex = GameSettings.getInstance().data[26]-1;
						}
						if (nameEditing) {
							nameBuffer = new StringBuffer(playerName);
							nameBuffer.getChars(0, 3, nameChars, 0);

							if (nameChars[nameCursor] > 'a')
								nameChars[nameCursor]--;
							playerName = new String(nameChars);

						}
						if (resultScreenOpen) {
							if (resultPage == 0) {
								resultPage = 1;
							} else
								resultPage = 0;

						}
					}
				}

				if (settingsOpen) {
					if (scrollMode) {
						if (scrollOffset>0)
							scrollOffset--;
					} else if (settingsIndex > 0) {
						settingsIndex--;
					} else
						settingsIndex = 3;
				}
				if (optionsOpen) {
					if (optionsIndex > 0)
						optionsIndex--;
				}
			}

			;
		}
		;
		// Left mirrors the right block: it moves the name cursor back, steps the detail level down
		// with wrapping, lowers volume in steps of 20 and flips the switch setting.
		if ((key == -61) || (key == 52) || (key == -3)) {
			if ((!languageMenuOpen) && (!soundMenuOpen) && (!mainMenuOpen)) {
				if ((gameSectionOpen) && (!gameSubmenuOpen) && (nameCursor > 0)) {
					nameCursor--;
				}
				;
				if (settingsOpen) {
					if (settingsIndex == 0) {
						if (detailIndex > 0)
							detailIndex--;
						else
							detailIndex = 2;
					}
					;
					if (settingsIndex == 1) {
						// Volume only drops while it is at least 20, so it never goes below 0.
						if ((Rally.getInstance().soundEnabled) && (Rally.getInstance().volume >= 20)) {
							Rally.getInstance().volume -= 20;
							Rally.getInstance().volumeControl.setLevel(Rally.getInstance().volume);
						}
					}
					;
					if (settingsIndex == 2) {
						if (Rally.getInstance().switchSetting == 0) {
							Rally.getInstance().switchSetting = 1;
						} else
							Rally.getInstance().switchSetting = 0;
					}

				}
				;
			}
		}
		;

		// Select advances through the flow: language, sound, main menu, then the chosen section.
		if ((key == -26) || (key == 53) || (key == -5) || (key == -7)) {


			if (languageMenuOpen) {

				languageMenuOpen = false;
				soundMenuOpen = true;
				if(languageIndex<6+1)
					Rally.getInstance().language = languageIndex;				
				try {
					// Labels are reloaded right away so the sound menu shown next uses the chosen
					// language.
					loadLabels();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (soundMenuOpen) {
				soundMenuOpen = false;
				mainMenuOpen = true;
				

				// Index 0 turns sound on. Index 1 leaves soundEnabled as it was, and sound starts
				// if it was already enabled.
				if (soundIndex == 0)
					Rally.getInstance().soundEnabled = true;
				if (Rally.getInstance().soundEnabled)
					Rally.getInstance().startSound();
 
			} else if (mainMenuOpen) {

				// Main menu rows map as follows: 0 career, 1 quick race on track 0, 2 settings, 3
				// control options, 4 quit. The main menu closes after any of them.
				if (mainMenuIndex == 0)
					gameSectionOpen = true;// start progress
				if (mainMenuIndex == 1) {
					Rally.getInstance().quickRace = true;
					Rally.getInstance().trackIndex = 0;
					Rally.getInstance().startRace();// start new
				}
				if (mainMenuIndex == 2)
					settingsOpen = true;
				if (mainMenuIndex == 3)
					optionsOpen = true;
				if (mainMenuIndex == 4)
					Rally.quit();

				mainMenuOpen = false;

			} else {

				if (gameSectionOpen) {
					if (gameSubmenuOpen) {
						if (gameMenuIndex == 0) {
							gameSubmenuOpen = false;
							nameEditing = true;
							// Starting a new career restores every saved byte from index 2 up to
							// its default, then saves. The first-run difficulty flag is then
							// checked again.
							for (int i=2;i<GameSettings.getInstance().data.length;i++) {
								GameSettings.getInstance().data[i] = (byte)GameSettings.getInstance().defaults[i];
							}
							GameSettings.getInstance().save(); //начало игры
							if (GameSettings.getInstance().data[27] == 0) {
								difficultyMenuOpen = true;
								GameSettings.getInstance().data[27] = 1;
							} else {
								difficultyMenuOpen = false;
							}
							helpScreenOpen = Rally.getInstance().showHelp;
							Rally.getInstance().showHelp = false;
						}
						if (gameMenuIndex == 1) {
							gameSubmenuOpen = false;
							nameEditing = false;
						}
					} else if (nameEditing) {
						nameEditing = false;
						GameSettings.getInstance().data[29] = (byte)nameChars[0];
						GameSettings.getInstance().data[30] = (byte)nameChars[1];
						GameSettings.getInstance().data[31] = (byte)nameChars[2];

						GameSettings.getInstance().save();
					} else if (resultScreenOpen) {
						resultScreenOpen = false;
					} else if (difficultyMenuOpen) {
						difficultyMenuOpen = false;
						if (difficultyIndex==0)
							GameSettings.getInstance().data[26] = 1; //difficulty
						if (difficultyIndex==1)
							GameSettings.getInstance().data[26] = 2; //difficulty
						if (difficultyIndex==2)
							GameSettings.getInstance().data[26] = 3; //difficulty
					} else {
						// When no career sub-screen is open, Select starts the career.
						Rally.getInstance().startCareer();
					}

				}
				if (settingsOpen) {

					// Picking any of the first three settings rows applies the detail level and
					// returns to the main menu. Only row 3 toggles scroll mode.
					if ((settingsIndex == 0) || (settingsIndex == 1) || (settingsIndex == 2)) {
						settingsOpen = false;
						mainMenuOpen = true;

						if (detailIndex == 0) {
							Rally.getInstance().basicDetails = true;
							Rally.getInstance().extraDetails = true;
							Rally.getInstance().fullDetails = true;
						}
						if (detailIndex == 1) {
							Rally.getInstance().basicDetails = true;
							Rally.getInstance().extraDetails = false;
							Rally.getInstance().fullDetails = false;
						}
						if (detailIndex == 2) {
							Rally.getInstance().basicDetails = false;
							Rally.getInstance().extraDetails = false;
							Rally.getInstance().fullDetails = false;
						}
					}
					// Row 3 turns scroll mode on or off, and settings stay open.
					if (settingsIndex == 3) {
						if (scrollMode) {
							scrollMode = false;
						} else
							scrollMode = true;
					}
				}
				// Select always closes options and returns to the main menu after applying the
				// mapping below.
				if (optionsOpen) {
					optionsOpen = false;
					mainMenuOpen = true;
					// optionsIndex 0..8 selects control mode 1..3 combined with the inverted and
					// alternate flags. Index 0..5 clears controlAlternate and 6..8 set it.
					if (optionsIndex < 6)
						Rally.getInstance().controlAlternate = false;
					if (optionsIndex == 0) {
						Rally.getInstance().controlMode = 1;
						Rally.getInstance().controlInverted = false;
						
					}
					if (optionsIndex == 1) {
						Rally.getInstance().controlMode = 2;
						Rally.getInstance().controlInverted = false;
						
					}
					if (optionsIndex == 2) {
						Rally.getInstance().controlMode = 3;
						Rally.getInstance().controlInverted = false;
						
					}
					if (optionsIndex == 3) {
						Rally.getInstance().controlMode = 1;
						Rally.getInstance().controlInverted = true;
						
					}
					if (optionsIndex == 4) {
						Rally.getInstance().controlMode = 2;
						Rally.getInstance().controlInverted = true;
						
					}
					if (optionsIndex == 5) {
						Rally.getInstance().controlMode = 3;
						Rally.getInstance().controlInverted = true;
						
					}
					if (optionsIndex == 6) {
						Rally.getInstance().controlMode = 1;
						Rally.getInstance().controlInverted = false;		
						Rally.getInstance().controlAlternate = true;
					}
					if (optionsIndex == 7) {
						Rally.getInstance().controlMode = 2;
						Rally.getInstance().controlInverted = false;
						Rally.getInstance().controlAlternate = true;
						
					}
					if (optionsIndex == 8) {
						Rally.getInstance().controlMode = 3;
						Rally.getInstance().controlInverted = false;
						Rally.getInstance().controlAlternate = true;
						
					}
					
				}

			}
		}
		;
		// Key 49 turns sound off and key 51 turns it back on, on any screen.
		if (key == 49) {
			Rally.getInstance().disableSound();
			Rally.getInstance().stopSound();
		}
		if (key == 51) {
			Rally.getInstance().enableSound();
			Rally.getInstance().startSound();
		}
		// The back step does nothing on the language, sound and main menus.
		if (key == -6) {
			if (languageMenuOpen) {
				return;
			} else if (soundMenuOpen) {
				return;
			} else if (mainMenuOpen) {
				return;
			} else {
				if (gameSectionOpen) {
					// From the career submenu, back returns to the main menu. In a new career it
					// first returns to name editing and then to the submenu. When resuming, it
					// resets the career flags and clears resumeCareerMenu.
					if (gameSubmenuOpen) {
						gameSectionOpen = false;
						mainMenuOpen = true;
					} else if (!Rally.getInstance().resumeCareerMenu) {
						if (!nameEditing) {
							nameEditing = true;
						} else
							gameSubmenuOpen = true;
					} else {
						nameEditing = true;
						gameSectionOpen = false;
						mainMenuOpen = true;
						gameSubmenuOpen = true;
						Rally.getInstance().resumeCareerMenu = false;
					}
				}
				// Back on rows 0..2 applies the detail level exactly as Select does. On row 3 it
				// leaves scroll mode first and closes settings on a second press.
				if (settingsOpen) {
					if ((settingsIndex == 0) || (settingsIndex == 1) || (settingsIndex == 2)) {
						settingsOpen = false;
						mainMenuOpen = true;

						if (detailIndex == 0) {
							Rally.getInstance().basicDetails = true;
							Rally.getInstance().extraDetails = true;
							Rally.getInstance().fullDetails = true;
						}
						if (detailIndex == 1) {
							Rally.getInstance().basicDetails = true;
							Rally.getInstance().extraDetails = false;
							Rally.getInstance().fullDetails = false;
						}
						if (detailIndex == 2) {
							Rally.getInstance().basicDetails = false;
							Rally.getInstance().extraDetails = false;
							Rally.getInstance().fullDetails = false;
						}
					}
					if (settingsIndex == 3) {
						if (scrollMode) {
							scrollMode = false;
						} else {
							settingsOpen = false;
							mainMenuOpen = true;
						}
					}
				}
				if (optionsOpen) {
					optionsOpen = false;
					mainMenuOpen = true;
					// Back applies a reduced mapping: index 0 and 1 set mode 1 and 2, as Select does.
					if (optionsIndex == 0)
						Rally.getInstance().controlMode = 1;
					if (optionsIndex == 1)
						Rally.getInstance().controlMode = 2;
				}
			}
		}
	}
}
