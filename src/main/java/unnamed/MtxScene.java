package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MtxScene extends BaseScreen
{
  /* class fields */

  public static boolean sceneLocked = false;
  
  /** last status shown for each slot */
  public static boolean[] lastWon = new boolean[3];
  
  /** whether each slot has been bought */
  public static boolean[] won = new boolean[3];
  
  private static boolean event0 = true;
  
  private static boolean modUsed = false;
  
  private static int counter = 0;

  private static boolean mtxLocked = false;

  private static boolean cheat = false;

  private static boolean unlocked = false;

  /** board position */
  private int posX, posY;

  /**
   * the menu the store was opened from, which leaveState returns to: 0 the main menu, 1 the
   * upgrade menu, 2 the car list
   */
  private static byte openedFrom;

  /** scene that opened this one */
  private GameScreen menuScreen;
  private GameScreen2 gameScreen;

  /** the scene's current state */
  private static int state;

  /** the scene's current sub-state */
  private static int subState;

  private static int pendingState;
  
  /**
   * if hint is showed
   */
  private static boolean hintShown = false;
  
  /** scene lock flag  */
  private static boolean sceneLockFlag = false;

  /** slots */
  private static byte[] slots = new byte[]{-1, -1};
  
  /** 4 when onEnter was given mode 4, else 0 */
  private static int entryMode = 0;
  
  public static boolean hudEnabled = false;
  
  /** pending refresh info item flag */
  public static boolean refreshPending = false;
  
  /** soft keys saved when the scene is set */
  private int savedLeftKey, savedRightKey;

  /** the board's menu (GameCanvas.createMenu) */
  private short[] rows;

  private static int[] iconIds = new int[]{259, 260, 257, 258, 261, 262};

  /** transition animation states */
  private final static byte
  ANIM_FADE_OUT = 0,
  ANIM_FADE_IN = 1,
  ANIM_FADE_WARMUP = 2;


  /** animation state */
  private static byte anim = -1;

  private int textSlot = -1;

  /* MessageBox fields */
  
  private Actor2 portrait;

  private int portraitX, portraitY;

  /** specifies whether the message is rich text */
  private boolean dialogRich;

  /** message box geometry and cursor position */
  private int
    boxLeft,
    boxTop,
    boxWidth,
    boxHeight,
    cursorX,
    cursorY;

  /** specifies whether a message is to displayed */
  private boolean dialogOpen;

  /** stores the last key pressed */
  private int pendingKey;

  /** clip parameter holders */
  private int
    restoreLeft,
    restoreTop,
    restoreWidth,
    restoreHeight;

  /** selected item */
  private int selectedIndex;
  
  /**
   * sets scene lock flag
   * @param value
   */
  public static void setSceneLocked(boolean value)
  {
    sceneLockFlag = value;
  }
  
  /**
   * Checks if current scene is locked
   * @return boolean
   */
  public static boolean isSceneLocked(){
    return sceneLockFlag;
  }

	/**
	 * Checks if hint widget is already shown
	 * @return boolean
	 */
	public static boolean isHintShown()
	{
		return hintShown;
	}

	/**
	 * Sets the hint shown flag
	 */
	public static void setHintShown(boolean s)
	{
		hintShown = s;
	}
  
	/**
	 * The number of slots.
	 * @return int
	 */
  public static int getSlotCount() {
    // Only two slots exist, while won and lastWon track three entries.
    return slots.length;
  }

  /**
   *  get slot value
   * 
   * @param index the index of the slot.
   */
  public static byte getSlot(int index) {
    return slots[index];
  }

  /**
   * Set slot value
   * 
   * @param index the index of the slot .
   */
  public static void setSlot(int index, byte value) {
    slots[index] = value;
  }
  
  /**
   * Stores a value in the first free slot, or decrements the counter
   * if the value is already stored.
   * 
   * @param value the value of slot.
   */
  public static void addSlot(byte value) {
    /* store in the first free slot */
    for (int i = 0; i < slots.length; i++) {
      // Stops at the first slot that either holds the value or is free. A value already present
      // lowers counter instead of being stored. If both slots hold other values, nothing changes.
      if (slots[i] == value) {
        counter--;
        break;
      } else if (slots[i] < 0) {
        slots[i] = value;
        break;
      }
    }
  }
  
  /**
   * Check if a value is already stored
   * 
   * @param value the value to be checked
   * 
   * @return true if the value is stored in a slot
   */
  public static boolean hasSlot(byte value) {
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == value)
        return true;
    }

    return false;
  }
  
	protected MtxScene(GameCanvas canvas) 
	{
		super(canvas);
	}
  /**
   * @returns if event0 flag is true
   */
  public static boolean isFlagD() {
    return event0;
  }
  
  /**
   * Updates the event0 flag
   * @param value
   */
  public static void setFlagD(boolean value) {
    event0 = value;
  }
  
  /**
   * @return the E flag
   */
  public static boolean isFlagE() {
    return modUsed;
  }
  
  /**
   * Updates the E flag
   * @param value
   */
  public static void setFlagE(boolean value) {
    modUsed = value;
  }
  
  /**
   * increments event counter
   */
  public static void incrementCounter() {
    counter++;
  }
  
  /**
   * set counter value
   * @param counterVal
   */
  public static void setCounter(int counterVal) {
    counter = counterVal;
  }
  
  /**
   * gets the counter value
   */
  public static int getCounter() {
    return counter;
  }
  
  /**
   * sets the intro flag (the argument is ignored)
   * @param value
   */
  public static void markIntroDone(boolean value) {
    unlocked = true;
  }
  
  /**
   * @return the G flag
   */
  public static boolean isFlagG() {
    return mtxLocked;
  }
  
  /**
   * sets the G flag
   * @param value
   */
  public static void setFlagG(boolean value) {
    mtxLocked = value;
  }
  
  /**
   * sets the menu the store was opened from (see openedFrom)
   * @param value
   */
  public static void setOpenedFrom(byte value) {
    openedFrom = value;
  }
  
  /**
   * sets the H flag
   * @param value
   */
  public static void setFlagH(boolean value) {
    cheat = value;
  }
  
  /**
   * @return the H flag
   */
  public static boolean isFlagH() {
    return cheat;
  }
  
  /* scene management */

  /**
   * Stores the scene this scene was opened from.
   *
   * @param inactiveScene  the scene to be stored
   */
  public final void setPreviousScreen(BaseScreen inactiveScene) {
    // Both references are cleared first, so at most one is non-null afterwards. An unknown type
    // leaves both null, and getPreviousScreen then returns null.
    menuScreen = null;
    gameScreen = null;
  
    if (inactiveScene instanceof GameScreen) {
      menuScreen = (GameScreen)inactiveScene;
    } else if (inactiveScene instanceof GameScreen2) {
      gameScreen = (GameScreen2)inactiveScene;
    } else {
      System.out.println("Error! Scene type unknown! [setCurrentScene()]");
    }

    /* save current soft keys */
    savedLeftKey  = GameCanvas.leftSoftKey;
    // Saved so leaveState can put the caller's soft keys back before popping this screen.
    savedRightKey = GameCanvas.rightSoftKey;
  }

  /**
   * Returns the stored previous scene
   */
  public final BaseScreen getPreviousScreen()
  {
    if ( menuScreen != null )
    {
      return menuScreen;
    }
    else if ( gameScreen != null )
    {
      return gameScreen;
    }

    System.out.println("Error! No scene found! [restoreScene()]");
    return null;
  }
  
  /**
   * Enters a new state.
   *
   * @param newState  state the scene should transit to
   */
  public final void onEnter(int newState)
  {
    // entryMode is reset on every entry and set only by state 4. In sub-state 3 it makes exit leave
    // the scene instead of going back to the board.
    entryMode = 0;
    state = newState;
    subState = 0;
    // A message left open when the scene was left (paused) is not shown again.
    dialogOpen = false;

    switch (newState)
    {
    case 0:
      if (menuScreen != null) {
        showBoard(false);
      } else if (gameScreen != null) {
        // Coming from the game screen skips the board and goes straight to the slot list.
        subState = 3;
        transitionOut(3);
      }
      posX = 30;
      posY = 60;
      break;
    
    case 1:
      // Cleared so leaving states 1 and 2 fades out; markIntroDone sets it again.
      unlocked = false;
      break;

    case 2:
      /* dialog */
      showDialog(1, 279, 2);

      break;
    
    case 3:
      /* dialog */
      showDialog(1, 280, 1);

      break;
    
    case 4:
      // State 4 is never kept: it becomes state 0, sub-state 3 with entryMode 4. applyKeyMask below
      // therefore sees state 0.
      entryMode = 4;
      state = 0;
      subState = 3;
      
      transitionOut(3);
      
      posX = 30;
      posY = 60;
      
      break;
    
    case 5:
      {
        cheat = true;
        
        canvas.saveSettings();

        showMessage(1, 281);
        
        break;
      }
    
    case 100:
      showBoard(true);
      break;
    }

    /* set appropriate key input */
    applyKeyMask();
  }

  /**
   * Leaves the current state and returns to the previous screen.
   */
  private void leaveState()
  {
    switch (state)
    {
    case 0:
      canvas.collapseFrame(0xC8);

      if (menuScreen != null) {
        switch (openedFrom)
        {
        case 1:
          menuScreen.setState((byte) 20);
          menuScreen.setTitle(95);
          break;

        case 2:
          menuScreen.setState((byte) 17);
          break;

        default:
          menuScreen.setState((byte) 6);
          break;
        }
      }
      break;

    case 1:
      if (!unlocked)
        canvas.collapseFrame(0xC8);
     break;

    // State 2 fades and refreshes the menu only when unlocked is false. A pending item refresh is
    // applied once and the flag cleared.
    case 2:
      if (!unlocked) {
        canvas.collapseFrame(0xC8);

        menuScreen.buildMainMenu();
      }

      if (refreshPending)
      {
        refreshPending = false;
        
        menuScreen.buildUpgradeMenu();
      }
      break;
    }
    
    /* restore soft keys */
    GameCanvas.leftSoftKey  = savedLeftKey;
    GameCanvas.rightSoftKey = savedRightKey;

    // Every exit except from state 5 adds 0x60000 combined with the boss level to the game
    // screen's flags.
    if (gameScreen != null && state != 5) {
      gameScreen.addFlags(0x60000 | gameScreen.bossLevel);
    }
    
    /* go back to previous screen */
    canvas.popScreen();
  }

  /**
   * Handles user's input for all scene states
   *
   * @param keyBits  keys held down, passed to the key checks
   * @param keyFlags  soft-key flags set, passed to the key checks
   */
  public final void handleKey(int keyBits, int keyFlags)
  {
    // GameCanvas keeps a held key set from tick to tick; the store takes each press once.
    GameCanvas.resetKeys();
    canvas.clearSoftKeyFlags();

    /* handle any pending message first */
    if (dialogOpen) {
      // Either soft key closes the dialog. checkInput stores which one in pendingKey, and
      // tick reads it through takeLastKey. The state switch below still runs in the same
      // call.
      if (checkInput(keyBits, keyFlags, GameCanvas.leftSoftKey))
        closeDialog();
      else if (checkInput(keyBits, keyFlags, GameCanvas.rightSoftKey))
        closeDialog();
    }

    switch (state)
    {
    case 0:
      {
        if (GameCanvas.isFrameArrived()) {
          switch (subState)
          {
          case 0:
            /* check for exit */
            if (keyMatches(keyBits, keyFlags, 0, 68)) {
              leaveState();
            } else if (keyMatches(keyBits, keyFlags, 8196, 0)) {
              /* move rows up */
              GameCanvas.menuPrevious(rows);
              GameScreen.placeAt(posX, posY);
              menuScreen.focusMenu(rows);
            } else if (keyMatches(keyBits, keyFlags, 16640, 0)) {
              /* move rows down*/
              GameCanvas.menuNext(rows);
              GameScreen.placeAt(posX, posY);
              menuScreen.focusMenu(rows);
            } else if (keyMatches(keyBits, keyFlags, 4128, 16)) {
              int item = GameCanvas.getMenuCursor(rows);
              transitionOut(item + 2);
            }
            break;

          case 3:
            /* do not handle keys if any message active */
            if (dialogOpen) return;

            if (keyMatches(keyBits, keyFlags, 0, 68)) {
            	
              if (menuScreen != null) {
            	  if(entryMode == 4){
            		  leaveState();
            	  } else {
            		  /* exit to previous menu */
            		  transitionOut(0);
            	  }
              } else if (gameScreen != null) {
                leaveState();
              }
            } else if (keyMatches(keyBits, keyFlags, 16640, 0)) {
              /* go to next */
              if (++selectedIndex >= 3) selectedIndex = 0;
              selectSlot(selectedIndex);
            } else if (keyMatches(keyBits, keyFlags, 8196, 0)) {
              /* go to previous */
              if (--selectedIndex < 0) selectedIndex = 2;
              selectSlot(selectedIndex);
            } else if (keyMatches(keyBits, keyFlags, 4128, 16)) {
              // For a bought slot, select toggles lastWon, which picks both the face icon and the
              // status icon drawn in paint.
              if (won[selectedIndex]) {
                if (lastWon[selectedIndex])
                  showDialog(1, 269, 2);
                else
                  showDialog(1, 270, 2);

                /* toggle last status */
                lastWon[selectedIndex] = !lastWon[selectedIndex];
              } else {
                /* check if career money is enough */
                int money = GameCanvas.getMoney();
                // 40000 is what trySpend charges for any step other than 1, so this check predicts
                // whether the purchase can succeed.
                if (money >= 40000) {
                  showMessage(1, 266);
                } else {
                  showDialog(1, 280, 1);
                }
              }
            }
            break;

          default: break;
          }
        }
      }
      break;

    case 1:
    case 2:
      break;
    case 3:
      break;

    case 5:
      {
        if (keyMatches(keyBits, keyFlags, 0, 68)) {
          leaveState();

          canvas.wrapText(86, 1, 145);
          canvas.setupPanel(true, 145, GameCanvas.getLineCount(), 1);
          GameCanvas.setSoftKeys(256, 128);
        } else if (keyMatches(keyBits, keyFlags, 0, 16)) {
          GameCanvas.switchScreen(0, 20);
        }
      }
      break;
    }
  }

  /**
   * Paints on the screen the current state frame
   *
   * @param g  graphics for rendering the scene
   */
  public final void paint(Graphics g)
  {
    switch (state) {
    case 0:
      switch (subState) {
      case 0:
        menuScreen.drawMenuBackground(g);
        Sprites.drawSprite(g, 193, 0, 0, 0);

        /* paint pixel rows */
        canvas.drawMenu(g, posX, posY, rows, true);
        break;

      case 1:
        canvas.drawScanlines(g, true);
        break;

      case 2:
        menuScreen.drawGameBackground(g);
        menuScreen.drawHeaderAt(g, true, false, false, anim);

        if (anim == ANIM_FADE_IN)
        {
          int extraX = canvas.getWidth() - 4;
          int extraY = 0;

          canvas.drawTextId(g, 45, 1, extraX, extraY + 12, 24); 
          extraY += 12 + GameCanvas.getFontHeight(3); 
          canvas.drawTextId(g, 51, 1, extraX, extraY, 24); 
        }
        break;

      case 3:
        if (dialogOpen)
        {
          /* clear the screen */
          Sprites.setColor(g, 0);
          g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

          break;
        } else {
          if (menuScreen != null) {
            menuScreen.drawMenuBackground(g);
          } else {
            gameScreen.paint(g);

            canvas.drawScanlines(g, true);
          }
        }

        /* render items */
        int rowH   = GameCanvas.getFontHeight(2) + 2;
        int slotW  = canvas.getWidth() - 8 - 8;
        int offset = 0;
        int padH = 0;
        
        if (menuScreen != null)
        {
          int areaH = canvas.getHeight() - 70 - GameCanvas.getSoftKeyBarHeight();
          // Spreads the three cells over the area below the 70-pixel header. Example: height 320
          // and top margin 10 give areaH 240, padH (240-168)/4+7 = 25 and offset 65, so cells
          // start at 65, 146 and 227.
          padH  = (areaH - 168) / 4 + 7;
          offset = 70 + padH - 30;
        }
        else
        {
          // With the +5 added below, the first cell lands at height-224-rowH+55. That matches
          // selectSlot, so the highlight clip covers the drawn cell.
          offset = canvas.getHeight() - 224 - rowH + 50;

          /* draw text label */
          int w = canvas.measureText(258, 3) + 8;

          g.setColor(0x0F5555);
          g.drawRect(4, offset - rowH - 1, w, rowH);
          g.setColor(0x0F3333);
          g.fillRect(5, offset - rowH, w - 1, rowH - 1);
          
          canvas.drawTextId(g, 258, 3, 8, offset - 1, 36);

          g.setColor(0x555555);
          g.fillRect(4, offset, slotW + 9, 224);

          offset += 5;
        }

        // The step of padH+56 must stay equal to selectSlot's step, or the highlight drifts off
        // the cells.
        for (int i = 0; i <= 2; i++, offset += padH + 56)
        {
          /* gray shadow */
          g.setColor(0x666666);
          g.fillRect(8 + 1, offset + 1, slotW - 2, 50 + 4);
          /* cell border */
          g.setColor(0x000000);
          g.drawRect(8, offset, slotW - 1, 50 + 4 + 1);
          /* mug shot inner border */
          g.setColor(0x0F5555);
          g.fillRect(8 + 1, offset + 1, 50 + 4, 50 + 4);
          /* mug shot background  */
          g.setColor(0x0F3333);
          g.fillRect(8 + 3, offset + 1 + 2, 50, 50);

          /* mug shot icon */
          int faceIndex = i * 2 + (lastWon[i] ? 0 : 1);
          int mugW = Sprites.getSpriteWidth(iconIds[faceIndex], 0);
          // Half sizes centre the image on (35, offset+27), the middle of the 54-pixel mug-shot
          // cell.
          mugW >>= 1;

          int mugH = Sprites.getSpriteHeight(iconIds[faceIndex], 0);
          mugH >>= 1;

          Sprites.drawSprite(g, iconIds[faceIndex], 0,
              35 - mugW, offset + 27 - mugH);

          /* draw slot title */
          canvas.drawTextId(g, i + 259, 2, 65, offset + 2, 20);

          canvas.wrapSlot(i, i + 262, 1, slotW - 50 - 4);
          GameCanvas.drawSlot(i, 1, 65, offset + 2 + rowH, 20);

          if (won[i])
          {
            canvas.drawTextId(g, lastWon[i] ? 267 : 268, 0, slotW + 8 - 2, offset + 50 + 4, 40);
          }
          else
          {
          canvas.drawTextId(g, 265, 0, slotW + 8 - 2, offset + 50 + 4, 40);
          }
        }
        break;

      case 4:
        /* clear the screen */
        Sprites.setColor(g, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        break;
      }
      break;

    case 1:
    case 2:
    case 3:
    case 5:
        Sprites.setColor(g, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      break;
    }

    /* display any message bubble above anything */
    if (dialogOpen) {
      if (dialogRich) {
        /* draw message frame */
        g.setColor(0x323232);
        g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
        g.setColor(0x818883);
        g.drawRect(boxLeft, boxTop, boxWidth - 1, boxHeight - 1);

        portrait.draw(g, portraitX, portraitY);
      } else {
        /* fill box's background */
        Sprites.setColor(g, 110);
        g.fillRect(boxLeft + 1, boxTop + 1, boxWidth - 2, boxHeight - 2);
        Sprites.setColor(g, 112);
        g.drawRect(boxLeft + 1, boxTop + 1, boxWidth - 2 - 1, boxHeight - 2 - 1);
      }

      int xDelta = 3;
      int type = 0;
      if (dialogRich)
      {
        xDelta = 20;
        type = 1;
      }

      // The rich dialog draws the wrapped text in font 1 from its top-left corner, the plain one
      // in font 0 centred on the cursor.
      GameCanvas.drawWrapped(type, cursorX, cursorY, xDelta);
    }

    if ( gameScreen != null )
    {
      canvas.drawFrame(g);
    }

    canvas.drawSoftKeys(g);
  }

  /* state management */

  /**
   * Prepares the rows and passes them to the menu screen.
   *
   * @param keepCursor  false to put the cursor back on the first row
   */
  private void showBoard(boolean keepCursor)
  {
    // Rows are created once and reused. Passing false puts the cursor back on the first row, and
    // true keeps it where it was.
    if (rows == null)
    {
      rows = GameCanvas.createMenu(2);
      GameCanvas.addMenuItem(rows, 257);
      GameCanvas.addMenuItem(rows, 258);
    }

    if ( !keepCursor )
    {
      GameCanvas.setMenuCursor(rows, (short)0);
    }

    GameScreen.placeAt(30, 60);
    
    menuScreen.focusMenu(rows);
  }
  
  public final void showMessage(int flags, int text)
  {
    initDialog(flags, true, text, -1, 0);
  }
  
  private void showDialog(int flags, int text, int type)
  {
    initDialog(flags, true, text, -1, type);
  }

  /**
   * Shows a custom message bubble.
   *
   * @param flags  message bubble options
   * @param effect  not used
   * @param text  resource ID of the text to display
   * @param mugShot  not used
   * @param key  soft key set to use (0, 1 or 2)
   */
  private void initDialog(int flags, boolean effect, int text, int mugShot, int key)
  {
    dialogRich = true;
    int mugX = 8;

    System.out.println("initDialog...");

    /* establish the size and location of the message window */
    boxLeft  = mugX;
    // Leaves an 8-pixel margin on both sides, e.g. 224 wide on a 240-pixel screen.
    boxWidth = canvas.getWidth() - boxLeft - boxLeft;

    if (portrait == null)
    {
      portrait = new Actor2();
    }
    portrait.play(214, true, true);

    /* calc height with mug shot size */
    boxHeight = Sprites.getSpriteHeight(214, 0);
    boxHeight += 2;

    /* calc position of text and cursor */
    portraitX = boxLeft + 1;
    cursorX = portraitX + Sprites.getSpriteWidth(214, 0) + 2;

    /* calc max text width */
    int mwidth = boxLeft + boxWidth - 2 - cursorX;

    int height = canvas.wrapText(text, 1, mwidth) * GameCanvas.getFontHeight(1);
    height += 4;
    // The box is never shorter than the mug-shot image plus 2, even for one line of text.
    if (height > boxHeight) {
      boxHeight = height;
    }

    /* vertical position from flags */
    if ((flags & 1) != 0)
    {
      // Flag 1 centres the box on y 104 above the top margin. Flag 0x20 puts it 2 pixels above the
      // bottom margin. With neither flag, boxTop keeps its previous value.
      boxTop = 104 - boxHeight / 2 - GameCanvas.getSoftKeyBarHeight();
    }
    else if ((flags & 0x20) != 0)
    {
      boxTop = canvas.getHeight() - GameCanvas.getSoftKeyBarHeight() - 2 - boxHeight;
    }

    /* calc actual cursor position */
    portraitY = boxTop + 1;
    cursorY = portraitY + 2;

    canvas.wrapText(text, 1, mwidth);

    dialogOpen = true;
    pendingKey = 0;

    /* save clip parameters */
    restoreLeft   = GameCanvas.getFrameX();
    restoreTop    = GameCanvas.getFrameY();
    restoreWidth  = GameCanvas.getFrameWidth();
    restoreHeight = GameCanvas.getFrameHeight();

    // animateFrameTo takes right and bottom edges, not width and height; closeDialog adds them
    // back the same way.
    canvas.animateFrameTo(boxLeft, boxTop,
        boxLeft + boxWidth,
        boxTop + boxHeight, 200);

    /* set appropriate key input */
    if (key == 1)
    {
      GameCanvas.setSoftKeys(4, 0);
    }
    else if (key == 0)
    {
      GameCanvas.setSoftKeys(256, 128);
    }
    else if (key == 2)
    {
      GameCanvas.setSoftKeys(0, 8);
    }
  }

  /**
   * Closes a message bubble previously opened by a call to
   * *initDialog*
   */
  private void closeDialog()
  {
    dialogOpen = false;

    /* restore clip options */
    canvas.animateFrameTo(restoreLeft, restoreTop,
        restoreLeft + restoreWidth, restoreTop + restoreHeight,
        200);

    /* restore key input */
    applyKeyMask();
  }
  
  /**
   * check soft keys.
   * @param keyBits keys held down.
   * @param keyFlags soft-key flags set.
   * 
   * @return true if the key matched; the key is then stored.
   */
  private boolean checkInput(int keyBits, int keyFlags, int filter)
  {
    int key = 0;

    // For codes 8 and 16, key 4128 is also accepted, the same key handleKey treats as select.
    if (filter == 8 || filter == 16)
    {
      key = 4128;
    }
    
    if (keyMatches(keyBits, keyFlags, key, filter))
    {
      // Keeps the soft-key code itself, so tick compares against 128, 256, 8 and 4.
      pendingKey = filter;
      return true;
    }
    
    return false;
  }
  
  private int takeLastKey()
  {
    // Consumes the key so one press acts on only one frame.
    int retKey = pendingKey;
    pendingKey = 0;

    return retKey;
  }

  /**
   * assign soft keys.
   */
  private void applyKeyMask()
  {
    // States without a case, 4 included, get no soft keys; onEnter never leaves state 4 set.
    int rightKey = 0;
    int leftKey = 0;
  
    if (state == 0)
    {
      leftKey = 16;
      rightKey = 4;
    }
    else if (state == 1)
    {
      /* nothing to do */
    }
    else if (state == 2)
    {
      leftKey = 8;
    }
    else if (state == 3)
    {
      rightKey = 256;
    }
    else if (state == 5)
    {
      leftKey  = 16;
      rightKey = 4;
    }
  
    GameCanvas.setSoftKeys(rightKey, leftKey);
  }
  
  public final void pause()
  {
    // leaveState already pops this screen, then the restored scene is paused too.
    leaveState();
    getPreviousScreen().pause();
  }

  public final void resume() {}

  public final void release() {
    // A screen switch while this scene is shown ends the scene underneath too.
    getPreviousScreen().release();
  }

  public final void keyReleased(int key) {}
  
  /**
   * Update all scene's thread's logic
   */
  public final void tick(int time)
  {
    switch (state)
    {
    case 0:
    {
      /* state transition in */
      if (anim == ANIM_FADE_WARMUP)
      {
        // Transitions run in two frames: warm-up (anim 2) commits pendingState as the sub-state
        // and sets anim 0, then the next ready frame runs the fade-out branch and sets anim 1.
        // Sub-states 0 and 3 are therefore initialised in both branches.
        if (GameCanvas.isFrameArrived())
        {
          System.out.println("SceneMTX.stateTransitionIn()");
          subState = pendingState;
          
          anim = ANIM_FADE_OUT;

          /* state startup code */
          if (state == 0) {
            int offset = canvas.getWidth() >> 2;
           
            switch (subState)
            {
            case 0:
              /* init screen before fade in */
              GameScreen.placeAt(posX, posY);
              menuScreen.focusMenu(rows);

              canvas.collapseFrame(0xC8);
              break;

            case 1:
              {
                showMessage(1, 274);
                break;
              }

            case 2:
              menuScreen.computeStats(3);
              menuScreen.loadPortrait(3);
              menuScreen.setTitle(257);

              /* show dialog */
              if (mtxLocked)
                showDialog(32, 273, 1);
              else
                showMessage(32, 271);

              break;

            case 3:
              {
                /* calc menu offset */
                int rowH = GameCanvas.getFontHeight(2) + 2;
                int padH;
                int top;
                if (menuScreen != null)
                {
                  int areaH = canvas.getHeight() - 70 - GameCanvas.getSoftKeyBarHeight();
                  padH = (areaH - 168) / 4 + 7;
                  top = padH + 70 - 30;
                }
                else
                {
                  padH = 0;
                  top = canvas.getHeight() - 224 - rowH + 55;
                }

                top += 56;

                System.out.println("(x,y) = ( " + offset + ", " + top + " )"
                    + "..........off = " + padH);

                /* set clip */
                canvas.animateFrameTo(offset, top, offset, top, 400);

                /* init main select */
                selectedIndex = 0;

                /* set slot item width */
                int slotW = canvas.getWidth() - 8 - 8;
                // Example: width 240 gives slotW 224 and textW 164. Painting later passes slotW-54
                // instead.
                int textW = slotW - 54 - 2 - 2 - 2;
                for (int i = 0; i < 3; i++)
                {
                  canvas.wrapSlot(i, i + 262, 1, textW);
                }

                break;
              }

            case 4:
              showMessage(1, 272);

              break;
            }
          }
        }
      }
      else if (anim == ANIM_FADE_OUT)
      {
        if (GameCanvas.isFrameArrived())
        {
          switch (subState)
          {
          case 0:
            /* init screen */
            GameScreen.placeAt(posX, posY);
            menuScreen.focusMenu(rows);

            break;

          case 3:
            /* init sub menu */
            selectSlot(0);

            break;
          }

          anim = ANIM_FADE_IN;
        }
      }

      switch (subState)
      {
      case 1:
        {
          int key = takeLastKey();
          // 128 and 256 are the two soft-key codes a type-0 dialog installs; 128 confirms.
          if (key == 128)
          {
            boolean select = false;
            if (trySpend(2))
            {
              // trySpend(2) charges 40000, the amount recorded here.
              GameCanvas.addMoney(40000);

              canvas.saveProgress();

              menuScreen.refreshTitle();

              select = true;
            }

            if (select)
            {
              // The text slot stays allocated until the cancel branch frees it and resets textSlot
              // to -1.
              textSlot = GameCanvas.nextTextSlot();

              /* message with variables */
              TextBuffer buf = GameCanvas.allocText();

              GameCanvas.appendTextBuf(buf, GameCanvas.getText(275));

              canvas.appendNumber(buf, GameCanvas.getMoney());

              GameCanvas.appendTextBuf(buf, GameCanvas.getText(276));

              showDialog(1, textSlot, 2);
            }
          }
          else if (key == 256 || key == 8)
          {
            if (openedFrom == 0)
              transitionOut(0);
            else
              leaveState();

            if (textSlot != -1) {
              GameCanvas.freeTextSlot(textSlot);
              textSlot = -1;
            }
          }
        }

        break;

      case 2:
        {
          int key = takeLastKey();
          if (key == 128)
          {
            int money = GameCanvas.getMoney();

            // 120000 is the price trySpend(1) charges in sub-state 4.
            if (money >= 120000)
              transitionOut(4);
            else
              showDialog(1, 280, 1);
          }
          else if (key == 256 || key == 4)
          {
            transitionOut(0);
          }
        }

        break;

      case 3:
        {
          int key = takeLastKey();

          if (key == 128)
          {
            if (trySpend(3) && !won[selectedIndex])
            {
              won[selectedIndex] = true;
              lastWon[selectedIndex] = true;

              canvas.saveProgress();

              // The power-up list also opens over the race, which has no money header.
              if (menuScreen != null)
                menuScreen.refreshTitle();

              canvas.saveSettings();
            }
          }

          break;
        }
      case 4:
        {
          int key = takeLastKey();
          if (key == 128) 
          {
            if (trySpend(1)) {
              canvas.playSound((byte) 3);
              
              // Runs before mtxLocked is set and saved, so sub-state 2 then offers the locked
              // dialog.
              canvas.giveCar((byte)3);

              canvas.vibrate(3);

              canvas.saveProgress();

              mtxLocked = true;

              canvas.saveSettings();
            }

            // Returns to sub-state 2 whether or not the purchase went through.
            transitionOut(2);
          }
          else if (key == 256 || key == 4)
              transitionOut(2);

          break;
        }

      }
    } break;

    case 1:
      {
        int key = takeLastKey();
        if (key == 128)
        {
          if (trySpend(0))
          {
            GameCanvas.addMoney(5000);

            menuScreen.refreshTitle();

            canvas.saveProgress();
            canvas.saveSettings();

            /* execute next dialog */
            onEnter(2);
          }
        }
        else if (key == 256)
          leaveState();
        else if (!dialogOpen && key == 0)
        {
          /* show dialog */
          showMessage(1, 277);
        }
      }

      break;
    case 2:
      {
        int key = takeLastKey();
        if (key == 8)
          leaveState();
      }

      break;
    case 3:
      {
        int key = takeLastKey();

        if (key == 128)
        {
          // Re-enters state 0, sub-state 1 through the warm-up path without onEnter, so
          // applyKeyMask is not called and entryMode is kept.
          canvas.collapseFrame(0xC8);
          anim = ANIM_FADE_WARMUP;
          pendingState = 1;
          subState = 1;
          state = 0;
        }
        else if (key == 256)
        {
          leaveState();
        }
      }
      break;
    default:
      break;
    }

    /* advance the highlight frame */
    GameCanvas.updateFrame(time);
    
    /* move message animation */
    if (dialogOpen && dialogRich) {
      portrait.update(time);
    }
  }

  /**
   * Launch state out animation
   *
   * @param newSubState  the following sub-state
   */
  private void transitionOut(int newSubState) {
    System.out.println("SceneMTX.stateTransitionOut()");

    canvas.collapseFrame(0xC8);

    // Only the sub-state changes, and only after warm-up; state stays as it is.
    anim = ANIM_FADE_WARMUP;
    pendingState = newSubState;

    applyKeyMask();
  }
  
  private void selectSlot(int index)
  {
    int rowH = GameCanvas.getFontHeight(2) + 2;
    int slotW = canvas.getWidth() - 8 - 8;

    int offset = 0;
    int padH = 0;

    if (menuScreen != null)
    {
      int areaH = canvas.getHeight() - 70 - GameCanvas.getSoftKeyBarHeight();
      padH  = (areaH - 168) / 4 + 7;
      offset = 70 + padH - 30;
    }
    else
    {
      offset = canvas.getHeight() - 224 - rowH + 55;
    }

    /* move to the selected slot */
    offset += (padH + 56) * index;

    canvas.animateFrameTo(8, offset, 8 + slotW, offset + 56, 400);

    selectedIndex = index;
  }
  
  private boolean trySpend(int step) {
    boolean spend = false;
    int cost = 40000;
    // Step 1 costs 120000; every other step costs 40000. Nothing is spent when money is short, and
    // an exact balance is enough.
    if (step == 1)
      cost = 120000;

    /* spend if career money allow */
    int money = GameCanvas.getMoney();
    System.out.println("inside SMSPay() careerMoney ...." + GameCanvas.getMoney());
    if (money >= cost)
    {
      canvas.spendMoney(cost);
      spend = true;
    }
    
    return spend;
  }
}
