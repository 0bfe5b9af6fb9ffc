/*
 * Shows a modal panel that blocks the caller and returns an int result. The panel can hold a
 * wrapped text page, with optional icons anchored to '^' markers in the text, a scrollable ranking
 * table, or an eight-character text entry. A constructor computes the geometry once, through
 * setText, layout, setPageChars or layoutRows, and setItems. show() then runs a fixed-step input
 * loop in which handleInput updates selected, scrollPos, result and running, while paint draws
 * from those same fields. The fields selected and result are static, so they are shared by every
 * panel.
 */
package app.pager;

import javax.microedition.lcdui.Graphics;

public final class PagedListPanel {
	
	public KeyState state = KeyState.instance;
	public static TextFont textFont = KeyState.defaultFont;
	public static TextFont labelFont = KeyState.smallFont;
	public ItemFont iconFont = GameScreens.interfaceSprites;
	public ItemFont hintFont = GameScreens.interfaceSprites;
	
	/**
	 * Icon frame indices: [0] is the left hint icon, [1] the right hint icon, [2] sets the scroll
	 * column width and is the top arrow, and [3] is the bottom arrow, which also sets the thumb
	 * height.
	 */
	public byte[] slotOrder = {0, 1, 3, 4, 2};
	public int frameColor = 0;
	public int backColor = -4641044;
	public int edgeColor = -12842698;
	public int scrollColor = -5632274;
	public ItemFont itemRenderer;
	public int[] itemIds;
	public int[] itemOffsets;
	
	private boolean running;
	public static int widthPercent = 80;
	public static int heightPercent = 80;
	public int originX;
	public int originY;
	public int width;
	public int height;
	
	public int textX;
	public int textY;
	public int textWidth;
	public int footerHeight;
	
	public int textTopGap = 5;
	public int bottomGap = 4;
	public int innerX;
	public int innerY;
	public int innerWidth;
	public int innerHeight;
	public int padX = 2;
	public int padTop = 2;
	public int padBottom = 2;
	public int scrollX;
	public int listY;
	public int scrollWidth;
	public int scrollHeight;
	public int arrowPadX = 3;
	public int arrowPadTop = 2;
	public int arrowPadBottom = 2;
	public int itemX;
	public int hintY;
	public int hintWidth;
	public int hintHeight;
	public int hintPadX = 2;
	public int hintPadY = 2;
	public int hintGap = 2;
	public int rowPad = 4;
	public int maxItemWidth;
	public int mode;
	/**
	 * Reset to 0 by layout. In mode 2 it is the index of the only item drawn, and back returns it.
	 */
	public static int selected = 0;
	public static int result;
	public String resultText = "";
	public char[] pageChars;
	public short[][] pageRanges;
	public int visibleRows;
	public boolean scrollable;
	/**
	 * Maximum scroll in pixels, while scrollPos is kept in 256ths of a pixel. The readers shift
	 * scrollPos right by 8 before comparing it with this value or drawing with it.
	 */
	public int scrollRange;
	public int scrollPos;
	public char[] text;
	public short[][] textRanges;
	public Thread worker;
	public static int textAlign = 1;
	
	public PagedListPanel(int mode, char[] text) {
		this.layout(mode, text);
	}
	
	public PagedListPanel(int mode, char[] text, char[] header, ItemFont renderer, int[] iconIds, int[] positions) {
		// setText must run before layout, because it sets footerHeight, which layout uses to place
		// the list. The other constructors leave footerHeight at 0, so the list starts at originY.
		// Here header is wrapped with labelFont, and text becomes the body.
		// setItems must come after layout, since it rewraps pageChars.
		this.setText(header);
		this.layout(mode, text);
		this.setItems(renderer, iconIds, positions);
	}
	
	public PagedListPanel(int mode, char[] text, ItemFont renderer, int[] iconIds, int[] positions) {
		this.layout(mode, text);
		this.setItems(renderer, iconIds, positions);
	}
	
	public PagedListPanel(int mode, char[] text, Thread worker) {
		this.worker = worker;
		this.layout(mode, text);
	}
	
	/**
	 * Sizes the panel and wraps the header with labelFont. With the default 80 percent, width =
	 * 176*80/100 = 140 and height = 208*80/100 = 166 after integer truncation.
	 */
	private void setText(char[] text) {
		result = 0;
		width = (176 * widthPercent) / 100;
		height = (208 * heightPercent) / 100;
		if (width < 112) {
			width = 112;
		}
		if (height < 0) {
			height = 0;
		}
		// Centers the panel and shifts it 2 pixels right. For 140 by 166 this gives originX =
		// (36>>1)+2 = 20 and originY = 42>>1 = 21.
		originX = ((176 - width) >> 1) + 2;
		originY = (208 - height) >> 1;
		this.text = text;
		textWidth = width;
		// This header band sits above the list. layout places listY below it and shortens
		// scrollHeight by the same amount.
		footerHeight = labelFont.ascent + textTopGap + bottomGap;
		textX = originX;
		textY = originY;
		textRanges = labelFont.wrap(this.text, textWidth);
	}
	
	/**
	 * Splits the panel into three parts: the hint strip along the bottom, the scroll column on the
	 * right, and the inner list area between the header band and the hint strip. Mode 5 lays out
	 * ranking rows and every other mode wraps the given chars. Mode 4 turns on text input here,
	 * and show() turns it off again.
	 */
	private void layout(int mode, char[] chars) {
		iconFont = GameScreens.interfaceSprites;
		hintFont = GameScreens.interfaceSprites;
		selected = 0;
		
		width = (176 * widthPercent) / 100;
		height = (208 * heightPercent) / 100;
		if (width < 112) {
			width = 112;
		}
		if (height < 0) {
			height = 0;
		}
		originX = ((176 - width) >> 1) + 2;
		originY = (208 - height) >> 1;
		
		hintHeight = iconFont.height(slotOrder[0]) + hintPadY + hintGap;
		hintWidth = width;
		itemX = originX;
		hintY = originY + height - hintHeight;
		
		// The scroll column is as wide as the arrow icon plus arrowPadX on both sides.
		scrollWidth = iconFont.width(slotOrder[2]) + (arrowPadX << 1);
		scrollHeight = height - footerHeight - hintHeight;
		scrollX = originX + width - scrollWidth;
		listY = originY + footerHeight;
		
		innerX = originX;
		innerY = listY;
		innerHeight = scrollHeight;
		innerWidth = width - scrollWidth;
		
		if (mode == 5) {
			this.layoutRows();
		} else {
			this.setPageChars(chars);
		}
		
		this.mode = mode;
		if (this.mode == 4) {
			KeyState.textInput.setActive(true);
		}
	}
	
	/**
	 * Wraps chars to the inner width less both pads and counts how many whole lines fit.
	 */
	private void setPageChars(char[] chars) {
		pageChars = chars;
		pageRanges = textFont.wrap(pageChars, innerWidth - (padX << 1));
		visibleRows = (innerHeight - padTop - padBottom) / (textFont.descent + textFont.ascent);
		
		// When everything fits there is no scroll column, so the text width is set to width minus
		// maxItemWidth instead.
		if (visibleRows < pageRanges.length) {
			scrollable = true;
		} else {
			scrollable = false;
			innerWidth = width - maxItemWidth;
		}
		
		// Example: 20 wrapped lines, 8 visible rows and a 12 pixel line give (20-7)*12 = 156
		// pixels of travel.
		scrollRange = (pageRanges.length - (visibleRows - 1)) * (textFont.ascent + textFont.descent);
		scrollPos = 0;
	}
	
	/**
	 * Sizes the ranking table. Each row holds a textFont line, a labelFont line and rowPad above
	 * and below, and it scrolls when GameScreens.rankingEntries has more entries than fit.
	 */
	private void layoutRows() {
		int rowHeight = textFont.ascent + textFont.descent + labelFont.ascent + labelFont.descent + (rowPad << 1);
		int count = GameScreens.rankingEntries.length;
		int rowsVisible = (innerHeight - padTop - padBottom) / rowHeight;
		
		if (rowsVisible < count) {
			scrollable = true;
		} else {
			scrollable = false;
			innerWidth = width;
		}
		
		scrollRange = (count - rowsVisible) * rowHeight;
		scrollPos = 0;
	}
	
	/**
	 * Pairs the icon at index i with the i-th '^' marker in pageChars. itemOffsets stores an (x,
	 * y) pair per icon: x comes from positions, with -1 meaning centered, and y is the pixel top
	 * of the wrapped line that holds the marker. iconIds and positions are indexed together.
	 */
	private void setItems(ItemFont font, int[] iconIds, int[] positions) {
		int[] markerPositions;
		int markerCount = 0;
		markerPositions = new int[iconIds.length];
		itemIds = iconIds;
		itemOffsets = new int[iconIds.length << 1];
		itemRenderer = font;
		
		maxItemWidth = 0;
		for (int i = 0; i < iconIds.length; i++) {
			// Only icons with a non-negative position count toward maxItemWidth. Centered icons
			// don't reserve a left margin.
			if (font.width(iconIds[i]) > maxItemWidth && positions[i] >= 0) {
				maxItemWidth = font.width(iconIds[i]);
			}
		}
		
		// Moves the text right by the widest icon so icons can sit in the margin on its left. The
		// text is then rewrapped to the narrower width.
		innerX += maxItemWidth;
		innerWidth = width - scrollWidth - maxItemWidth;
		
		this.setPageChars(pageChars);
		
		for (int j = 0; j < positions.length; j++) {
			itemOffsets[(j << 1) + 0] = positions[j];
		}
		
		// Markers become spaces after wrapping, so the line ranges found above still hold each
		// marker's index.
		for (int k = 0; k < pageChars.length; k++) {
			if (pageChars[k] == '^') {
				// found marker
				markerPositions[markerCount] = k;
				markerCount++;
				pageChars[k] = ' ';
			}
		}
		
		int pageOffset = 0;
		visibleRows = (innerHeight - padTop - padBottom) / (textFont.descent + textFont.ascent);
		// When the text is shorter than the visible rows, icons shift down by half the unused
		// height. Example: 8 rows, 5 lines and a 12 pixel line give (3*12)>>1 = 18.
		if (pageRanges.length < visibleRows) {
			pageOffset = ((visibleRows - pageRanges.length) * (textFont.descent + textFont.ascent)) >> 1;
		}
		
		for (int i = 0; i < markerPositions.length; i++) {
			for (int j = 0; j < pageRanges.length; j++) {
				// Ranges are inclusive at both ends, so a marker matches the line whose start and
				// end indices enclose it.
				if (markerPositions[i] >= pageRanges[j][0] && markerPositions[i] <= pageRanges[j][1]) {
					itemOffsets[(i << 1) + 1] = j * (textFont.ascent + textFont.descent) + pageOffset;
				}
			}
		}
	}
	
	/**
	 * Runs once per 50 ms step from show(). Mode 2 moves the selection, mode 4 edits the text
	 * buffer and returns early, and every other mode handles back, clear and scrolling.
	 */
	private void handleInput() {
		switch (mode) {
			case 2:
				if (KeyState.upPressed) {
					selected--;
					if (selected < 0) {
						selected = 0;
					}
				}
				if (KeyState.downPressed) {
					selected++;
					// The selection is clamped to the wrapped line count, not to the number of
					// items.
					if (selected >= pageRanges.length) {
						selected = pageRanges.length - 1;
					}
				}
				break;
			case 4:
				char keep;
				// Caps the buffer at 8 characters. When a ninth arrives, the eighth is removed and
				// the newest is kept, so a further key replaces the last character.
				if (KeyState.textInput.buffer.length() > 8) {
					keep = KeyState.textInput.buffer.charAt(KeyState.textInput.buffer.length() - 1);
					KeyState.textInput.buffer.deleteCharAt(KeyState.textInput.buffer.length() - 1);
					KeyState.textInput.buffer.deleteCharAt(KeyState.textInput.buffer.length() - 1);
					KeyState.textInput.buffer.append(keep);
				}
				
				// Copies the buffer into the last 8 chars of pageChars. Buffer index i goes to
				// pageChars.length-8+i.
				for (int i = 0; i < 8 && i < KeyState.textInput.buffer.length(); i++) {
					pageChars[pageChars.length - 1 - (7 - i)] = KeyState.textInput.buffer.charAt(i);
				}
				
				if (KeyState.clearPressed) {
					if (KeyState.textInput.buffer.length() > 0) {
						// Writes '.' back into the slot of the character about to be deleted. With
						// length 3 the index is pageChars.length-6, which is where buffer index 2
						// was shown.
						pageChars[pageChars.length - 1 - (9 - KeyState.textInput.buffer.length() - 1)] = '.';
						KeyState.textInput.buffer.deleteCharAt(KeyState.textInput.buffer.length() - 1);
					} else {
						result = -1;
						running = false;
					}
				}
				
				// Confirm returns selected together with the typed text in resultText, and turns
				// text input off before leaving.
				if (KeyState.confirmPressed) {
					result = selected;
					resultText = new String(KeyState.textInput.buffer);
					running = false;
					KeyState.textInput.setActive(false);
					return;
				}
				return;
			default:
				break;
		}
		
		// Clear is checked after back, so if both are pressed in one step the result is -1.
		if (KeyState.backPressed) {
			result = selected;
			running = false;
		}
		
		if (KeyState.clearPressed) {
			result = -1;
			running = false;
		}
		
		if (scrollable) {
			if (KeyState.scrollUpPressed) {
				// Each step moves 500/256 of a pixel, just under 2 pixels. The lower clamp is 0
				// and the upper one is scrollRange<<8.
				scrollPos -= 500;
				if (scrollPos < 0) {
					scrollPos = 0;
				}
			}
			if (KeyState.scrollDownPressed) {
				scrollPos += 500;
				if (scrollPos >> 8 > scrollRange) {
					scrollPos = scrollRange << 8;
				}
			}
		}
	}
	
	/**
	 * Fills the panel and then draws a 12 pixel wider outer frame, an inner frame, and five
	 * edgeColor rings between them at offsets 1 to 5. The x is shifted left by 1 and the width
	 * reduced by 2 throughout.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(backColor);
		g.fillRect(originX, originY, width, height);
		
		g.setColor(frameColor);
		g.drawRect(originX - 6 - 1, originY - 6, width + 12 - 2, height + 12);
		g.drawRect(originX - 1, originY, width - 2, height);
		
		g.setColor(edgeColor);
		for (int i = 0; i <= 4; i++) {
			int offset = 1 + i;
			g.drawRect((originX - offset - 1), (originY - offset), (offset << 1) + width - 2, (offset << 1) + height);
		}
	}
	
	private void drawText(Graphics g) {
		if (text == null) {
			return;
		}
		labelFont.drawWrapped(g, text, textX, textY + textTopGap, textWidth - (padX << 1), 100, 17, textRanges);
	}
	
	private void drawItems(Graphics g) {
		if (itemRenderer == null) {
			return;
		}
		// Clips to the list's vertical band across the full 176 width, with 4 extra pixels at the
		// bottom. Icons in the left margin stay visible while anything scrolled past the list is
		// cut off. The final setClip restores the full 176 by 208 area.
		g.setClip(0, innerY + padTop, 176, innerHeight - padTop - padBottom + 4);
		for (int i = 0; i < itemIds.length; i++) {
			ItemFont renderer;
			int iconId;
			int x;
			int y;
			byte centered;
			
			if (mode == 2) {
				if (i != selected) {
					continue;
				}
				
				// In mode 2 only the selected icon is drawn, with the centered flag set. Its y is
				// moved up by half the icon height and down by roughly half a text line, so it
				// sits on the marker's line.
				if (itemOffsets[(i << 1) + 0] == -1) {
					// centered horizontally
					renderer = itemRenderer;
					iconId = itemIds[i];
					x = innerX + (innerWidth >> 1) - (itemRenderer.width(itemIds[i]) >> 1);
					y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1] - (itemRenderer.height(itemIds[i]) >> 1) + (textFont.ascent >> 1) + textFont.descent;
					centered = 1;
				} else {
					// placed at the marker's offset
					renderer = itemRenderer;
					iconId = itemIds[i];
					// Since setItems moved innerX right by maxItemWidth, this works out to originX
					// + padX + position.
					x = innerX + padX + itemOffsets[(i << 1) + 0] - maxItemWidth;
					y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1] - (itemRenderer.height(itemIds[i]) >> 1) + (textFont.ascent >> 1) + textFont.descent;
					centered = 1;
				}
			} else if (GameScreens.currentScreen == 14 && i == 4) {
				renderer = IconSet.maskSheet;
				iconId = 0;
				x = innerX + padX + itemOffsets[(i << 1) + 0] - maxItemWidth;
				y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1];
				centered = 0;
			} else if (GameScreens.currentScreen == 14 && i == 5) {
				renderer = IconSet.maskSheet;
				iconId = 1;
				x = innerX + padX + itemOffsets[(i << 1) + 0] - maxItemWidth;
				y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1];
				centered = 0;
			} else if (itemOffsets[(i << 1) + 0] == -1) {
				renderer = itemRenderer;
				iconId = itemIds[i];
				x = innerX + (innerWidth >> 1) - (itemRenderer.width(itemIds[i]) >> 1);
				y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1];
				centered = 0;
			} else {
				renderer = itemRenderer;
				iconId = itemIds[i];
				x = innerX + padX + itemOffsets[(i << 1) + 0] - maxItemWidth;
				y = innerY + padTop - (scrollPos >> 8) + itemOffsets[(i << 1) + 1];
				centered = 0;
			}
			
			renderer.drawIcon(g, iconId, x, y, centered);
		}
		g.setClip(0, 0, 176, 208);
	}
	
	/**
	 * Draws the ranking rows offset by the scroll position and clipped to the list area. When the
	 * table fits, they are drawn unclipped at the top.
	 */
	private void drawBody(Graphics g) {
		if (!scrollable) {
			drawRows(g, innerX + padX, innerY + padTop, innerWidth - (padX << 1));
			return;
		}
		g.setClip(innerX, innerY + padTop, innerWidth, innerHeight - padTop - padBottom);
		drawRows(g, innerX + padX, innerY + padTop - (scrollPos >> 8), innerWidth - (padX << 1));
		g.setClip(0, 0, 176, 208);
	}
	
	private void drawRows(Graphics g, int x, int y, int width) {
		int rowHeight = textFont.ascent + textFont.descent + labelFont.ascent + labelFont.descent + (rowPad << 1);
		int count = GameScreens.rankingEntries.length;
		// The left column holds the rank over the code and is five labelFont ascents wide. Alias
		// and score fill the rest of the row.
		int labelWidth = labelFont.ascent * 5;
		
		for (int row = 0; row < count; row++) {
			if (GameScreens.rankingEntries[row].isMine) {
				g.setColor(0x0000FF);
				g.fillRect(x - 1, y + row * rowHeight, width, rowHeight);
			}
			
			g.setColor(0xFF0000);
			g.drawRect(x - 1, y + row * rowHeight, width, rowHeight);
			
			// A rank of -1 marks a gap row and is drawn as "..." instead of the four fields.
			if (GameScreens.rankingEntries[row].rank == -1) {
				textFont.drawString(g, "...", x, y + (row * rowHeight), width, rowHeight, 3);
			} else {
				labelFont.drawString(g, Integer.toString(GameScreens.rankingEntries[row].rank), x, y + (row * rowHeight) + rowPad, labelWidth, 1000, 17);
				textFont.drawString(g, GameScreens.rankingEntries[row].code, x, y + (row * rowHeight) + (labelFont.ascent + labelFont.descent) + rowPad, labelWidth, 1000, 17);
				textFont.drawString(g, GameScreens.rankingEntries[row].alias, x + labelWidth, y + (row * rowHeight) + rowPad, width - labelWidth, 1000, 17);
				textFont.drawString(g, Integer.toString(GameScreens.rankingEntries[row].score), x + labelWidth, y + (row * rowHeight) + rowPad + (textFont.ascent + textFont.descent), width - labelWidth, 1000, 17);
			}
		}
	}
	
	private void drawPages(Graphics g) {
		if (!scrollable) {
			textFont.drawWrapped(g, pageChars, innerX + padX, innerY + padTop, innerWidth - (padX << 1), innerHeight - padTop - padBottom, 2 | textAlign, pageRanges);
			return;
		}
		g.setClip(innerX, innerY + padTop, innerWidth, innerHeight - padTop - padBottom);
		textFont.drawWrapped(g, pageChars, innerX + padX, innerY + padTop - (scrollPos >> 8), innerWidth - (padX << 1), pageRanges.length * (textFont.ascent + textFont.descent), (16) | textAlign, pageRanges);
		g.setClip(0, 0, 176, 208);
	}
	
	private void drawHint(Graphics g) {
		// Modes 1, 2 and 4 draw the right hint icon and then fall through to also draw the left
		// one. Modes 0 and 5 draw only the left one, and other modes, such as 3, draw neither.
		switch (mode) {
			case 1:
			case 2:
			case 4:
				hintFont.drawIcon(g, slotOrder[1], itemX + hintWidth - hintPadX - hintFont.width(slotOrder[1]) - 1, hintY + hintPadY, (byte) 0);
			case 0:
			case 5:
				hintFont.drawIcon(g, slotOrder[0], itemX + hintPadX, hintY + hintPadY, (byte) 0);
				break;
			default:
				break;
		}
	}
	
	private void drawScrollbar(Graphics g) {
		if (!scrollable) {
			return;
		}
		
		// The thumb track is the scroll column height minus both arrow icons, their paddings and 4
		// pixels, centered vertically in the column.
		int thumbHeight = scrollHeight - 2 * iconFont.height(slotOrder[3]) - arrowPadTop - arrowPadBottom - 2 - 2;
		int thumbWidth = scrollWidth / 5;
		int thumbX = scrollX + (scrollWidth >> 1) - (thumbWidth >> 1);
		int thumbY = listY + (scrollHeight >> 1) - (thumbHeight >> 1);
		
		g.setColor(scrollColor);
		g.fillRect(thumbX, thumbY, thumbWidth, thumbHeight);
		g.setColor(frameColor);
		g.drawRect(thumbX, thumbY, thumbWidth, thumbHeight);
		
		iconFont.drawIcon(g, slotOrder[2], scrollX + arrowPadX, listY + arrowPadTop, (byte) 0);
		iconFont.drawIcon(g, slotOrder[3], scrollX + arrowPadX, listY + scrollHeight - arrowPadBottom - iconFont.height(slotOrder[3]), (byte) 0);
		
		int handleHeight = 4;
		int handleWidth = 8;
		int handleX = scrollX + (scrollWidth >> 1) - (handleWidth >> 1);
		// Places the 4 pixel handle in proportion to scroll progress. With scrollPos>>8 = 78,
		// scrollRange = 156 and thumbHeight = 100, it is 78*96/156 = 48 pixels down the track.
		int handleY = (scrollPos >> 8) * (thumbHeight - handleHeight) / scrollRange;
		
		g.setColor(edgeColor);
		g.fillRect(handleX, thumbY + handleY, handleWidth, handleHeight);
		g.setColor(frameColor);
		g.drawRect(handleX, thumbY + handleY, handleWidth, handleHeight);
	}
	
	public final void paint(Graphics g) {
		drawBackground(g);
		drawText(g);
		if (mode == 5) {
			drawBody(g);
		} else {
			drawPages(g);
		}
		drawItems(g);
		drawHint(g);
		drawScrollbar(g);
	}
	
	/**
	 * Blocks until handleInput or mode 3 clears running, then returns result.
	 * KeyState.inputEnabled is turned off during the loop and restored on exit.
	 */
	public final int show() {
		boolean wasEnabled = KeyState.inputEnabled;
		running = true;
		long now = System.currentTimeMillis();
		long last = now;
		KeyState.inputEnabled = false;
		while (running) {
			now = System.currentTimeMillis();
			// Runs one input step for every 50 ms that has passed and catches up after slow
			// frames. Because last starts at the current time, the first pass may run no steps.
			while (last < now) {
				KeyState.poll();
				Ticker.tick();
				last += 50;
				handleInput();
			}
			Ticker.flush();
			Display.canvas.serviceRepaints();
			
			// Mode 3 stays up for just one frame and then waits for the worker thread to finish.
			// Exceptions from join are ignored.
			if (mode == 3) {
				KeyState.poll();
				running = false;
				try {
					worker.join();
				} catch (Exception e) {
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		
		if (mode == 4) {
			KeyState.textInput.setActive(false);
		}
		// Sets KeyState.lastTickTime to the exit time, so the time spent in the panel isn't
		// counted by whatever reads it next.
		KeyState.lastTickTime = System.currentTimeMillis();
		KeyState.inputEnabled = wasEnabled;
		release();
		return result;
	}
	
	/**
	 * Drops the icon references and sets KeyState.releasing before one last poll. The panel should
	 * not be painted after this.
	 */
	private void release() {
		iconFont = null;
		hintFont = null;
		KeyState.releasing = true;
		KeyState.poll();
		itemRenderer = null;
	}
}
