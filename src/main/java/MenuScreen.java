/*
 * Drives the menu as a state machine over screenState: 0 logo, 1 menu, 2 options, 3 help, 4 about,
 * 5 level select. setScreen loads the images and builds the ButtonWidgets a screen needs, on first
 * entry, and then switches state. pointerPressed sends each tap to the current screen's buttons
 * through release. keyPressed moves selectedItem or optionsSelection, and activateSelection acts
 * on the highlighted item. It shares the GameCanvas, writing its pendingKey, screen and playScreen
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

  GameCanvas game;

  FontRenderer fontRenderer;
  int screenState;
  int screenWidth, screenHeight;
  Image logo;
  Image background;
  Image menuLogo0;
  Image menuLogo1;
  Image aboutLogo;
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  boolean menuExpanded;
  boolean soundOn = true;
  boolean vibrateOn = true;

  ButtonWidget continueButton;
  ButtonWidget playButton;
  ButtonWidget optionButton;
  ButtonWidget helpButton;
  ButtonWidget aboutButton;
  ButtonWidget exitButton;
  ButtonWidget soundOnButton;
  ButtonWidget soundOffButton;
  ButtonWidget vibrateOnButton;
  ButtonWidget vibrateOffButton;
  ButtonWidget helpPanel;
  ButtonWidget homeButton;
  Image helpText;
  Image upArrow;
  Image downArrow;

  /**
   * Highlighted menu entry, 0 continue through 5 exit, following the cases in activateSelection.
   */
  int selectedItem = 1;
  /**
   * 0 selects the sound row and 1 the vibrate row on the options screen.
   */
  byte optionsSelection;

  Image levelBg;
  Image levelButton1;
  Image levelButton0;

  int selectedLevel;

  /**
   * Level grid geometry in pixels; gridOriginY is the top of the tap area checked in
   * pointerPressed.
   */
  int gridLeft;
  int gridTop;
  int gridWidth;
  int gridHeight;
  int gridOriginY;

  int currentLevel;

  byte cellHeight;
  byte cellWidth;

  byte gridRows;
  byte gridColumns;

  /**
   * Levels with index below this value count as unlocked.
   */
  byte lockedLevel;
  ButtonWidget scrollBar;

  int levelCount = 15;

  Image menuBg2;
  Image loadingImage;

  /**
   * Set to SELECT_LEVEL when a valid level cell is tapped on the level screen.
   */
  byte pendingAction = NOTHING;
  private static final byte NOTHING = 0x00, SELECT_LEVEL = 0x03;

  public MenuScreen(GameCanvas gc, FontRenderer fr) {
    game = gc;
    fontRenderer = fr;
    screenWidth = gc.width;
    screenHeight = gc.height;
  }

  /**
   * An exception aborts the remaining loads in the block after printing its trace.
   */
  public final void loadImages() {
    try {
      logo = Image.createImage("/res/menu/logo.png");
      background = Image.createImage("/res/menu/splash.jpg");
      aboutLogo = Image.createImage("/res/menu/aboutLogo.png");
      loadingImage = Image.createImage("/res/loading.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    screenState = 0x00; //LOGO;
  }

  public final void setScreen(int s) {
    switch (s) {
      case 0x00: //LOGO:
        loadImages();
        break;
      case 0x01: //MENU:
        // Runs only while background is null; a failure partway through leaves the later images
        // unloaded.
        if (background == null) {
          try {
            background = Image.createImage("/res/menu/menuBg.jpg");
            menuBg2 = Image.createImage("/res/menu/menubg2.png");
            menuLogo0 = Image.createImage("/res/menu/menuLogo0.png");
            menuLogo1 = Image.createImage("/res/menu/menuLogo1.png");
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        if (background == null) {
          try {
            background = Image.createImage("/res/menu/menuBg.jpg");
            menuBg2 = Image.createImage("/res/menu/menubg2.png");
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        // Buttons are built once, guarded by continueButton, and later MENU entries only
        // reposition them.
        if (continueButton == null) {
          continueButton = new ButtonWidget(0, 0, "/res/menu/continue0.png", "/res/menu/continue1.png");
          playButton = new ButtonWidget(0, 0, "/res/menu/play0.png", "/res/menu/play1.png");
          optionButton = new ButtonWidget(0, 0, "/res/menu/option0.png", "/res/menu/option1.png");
          helpButton = new ButtonWidget(0, 0, "/res/menu/help0.png", "/res/menu/help1.png");
          aboutButton = new ButtonWidget(0, 0, "/res/menu/about0.png", "/res/menu/about1.png");
          exitButton = new ButtonWidget(0, 0, "/res/menu/exit0.png", "/res/menu/exit1.png");
          // Centered with hard-coded image widths: a 640-wide screen puts sound-on at (640-161)>>1
          // = 239.
          soundOnButton = new ButtonWidget((screenWidth - 161) >> 1, 123, "/res/menu/soundon0.png", "/res/menu/soundon1.png");
          soundOffButton = new ButtonWidget((screenWidth - 178) >> 1, 123, "/res/menu/soundoff0.png", "/res/menu/soundoff1.png");
          vibrateOnButton = new ButtonWidget((screenWidth - 211) >> 1, soundOnButton.top + 80, "/res/menu/vibrateon0.png", "/res/menu/vibrateon1.png");
          vibrateOffButton = new ButtonWidget((screenWidth - 227) >> 1, soundOnButton.top + 80, "/res/menu/vibrateoff0.png", "/res/menu/vibrateoff1.png");
          homeButton = new ButtonWidget(screenWidth - 53, screenHeight - 53, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
        }

        if (menuExpanded) {
          // Buttons are centered within the rightmost 305 pixels: a 200-wide button on a 640
          // screen lands at x 335+52 = 387. When expanded, six buttons start at y 10 and sit 55
          // apart. Otherwise continue is left out and five buttons start at y 23, 64 apart.
          continueButton.setPosition((screenWidth - 305) + ((305 - continueButton.width) >> 1), 10);
          playButton.setPosition((screenWidth - 305) + ((305 - playButton.width) >> 1), continueButton.top + 55);
          optionButton.setPosition((screenWidth - 305) + ((305 - optionButton.width) >> 1), playButton.top + 55);
          helpButton.setPosition((screenWidth - 305) + ((305 - helpButton.width) >> 1), optionButton.top + 55);
          aboutButton.setPosition((screenWidth - 305) + ((305 - aboutButton.width) >> 1), helpButton.top + 55);
          exitButton.setPosition((screenWidth - 305) + ((305 - exitButton.width) >> 1), aboutButton.top + 55);
        } else {
          playButton.setPosition((screenWidth - 305) + ((305 - playButton.width) >> 1), 23);
          optionButton.setPosition((screenWidth - 305) + ((305 - optionButton.width) >> 1), playButton.top + 64);
          helpButton.setPosition((screenWidth - 305) + ((305 - helpButton.width) >> 1), optionButton.top + 64);
          aboutButton.setPosition((screenWidth - 305) + ((305 - aboutButton.width) >> 1), helpButton.top + 64);
          exitButton.setPosition((screenWidth - 305) + ((305 - exitButton.width) >> 1), aboutButton.top + 64);
        }

        break;
      case 0x03: //HELP:
        if (helpPanel == null) {
          try {
            if (helpPanel == null) {
              try {
                helpText = Image.createImage("/res/menu/helpText.png");
                upArrow = Image.createImage("/res/menu/upArrow.png");
                downArrow = Image.createImage("/res/menu/downArrow.png");
              } catch (Exception exx) {
              }
              // If helpText failed to load, getWidth throws and the outer catch leaves helpPanel
              // null, so the next HELP entry tries again. The all-0xFFFFFFFF colors and null
              // images make paint skip the fill.
              helpPanel = new ButtonWidget((screenWidth - helpText.getWidth()) >> 1, 80, helpText.getWidth(), 240 - 1, 0xFFFFFFFF, 0xFFFFFFFF);
              helpPanel.scrollable = true;
              helpPanel.labelX = helpPanel.left;
              helpPanel.labelY = helpPanel.top;
              helpPanel.label = null;
              helpPanel.images = null;
            }
            helpPanel.labelY = helpPanel.top;
          } catch (Exception exx) {
          }
        }
        break;
      case 0x05: //LEVEL:
        if (levelBg == null) {
          try {
            levelBg = Image.createImage("/res/menu/levelBg.jpg");
            levelButton0 = Image.createImage("/res/menu/LevelButton0.png");
            levelButton1 = Image.createImage("/res/menu/LevelButton1.png");
            Image.createImage("/res/menu/scrollBg.png");
            // Built with no pressed image, so the constructor reuses the normal image for both
            // states.
            scrollBar = new ButtonWidget(screenWidth - 112, 85, "/res/menu/scrollBar.png", null);
            scrollBar.labelY = scrollBar.top;
            scrollBar.scrollable = true;
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        selectedLevel = 0;
        gridLeft = 100;
        gridTop = 88;
        gridWidth = 445;
        cellHeight = 80;
        cellWidth = 90;
        // Three rows, with the last row only as tall as a button: cellHeight 80 and a 60-high
        // button give 240-20 = 220.
        gridHeight = 3 * cellHeight - (cellHeight - levelButton1.getHeight());
        gridOriginY = gridTop;
        gridRows = 3;
        gridColumns = 5;
        // Reread on every entry to the level screen.
        lockedLevel = game.midlet.getLockedLevel();
        break;
      case 0x02: //OPTIONS:
      case 0x04: //ABOUT:
        break;
      default:
        break;
    }
    screenState = s;
  }

  protected final void pointerPressed(int px, int py) {
    switch (screenState) {
      case 0x00: //LOGO:
        break;
      case 0x05: //LEVEL:
        boolean work;
        // Home is checked first. Returning sets screenState directly without setScreen, so the
        // menu buttons keep their current positions.
        work = homeButton.release(px, py);
        if (work) {
          screenState = 0x01; //MENU
          break;
        }
        work = scrollBar.release(px, py);
        if (!work && ((px > gridLeft && px < gridLeft + gridWidth) &&
            (py > gridOriginY && py < gridOriginY + gridHeight))) {
          // Maps the tap to a cell at row i and column j, with level index i*gridColumns+j.
          // Setting i to gridRows ends both loops once the index reaches levelCount. Only the
          // button-sized part of each cell counts: with gridLeft 100 and cellWidth 90, column 1
          // starts just right of x 190.
          for (byte i = 0; i < gridRows; i++) {
            for (byte j = 0; j < gridColumns; j++) {
              if (i * gridColumns + j >= levelCount) {
                i = gridRows;
                break;
              }
              if ((px > gridLeft + j * cellWidth && px < gridLeft + j * cellWidth + levelButton1.getWidth()) &&
                  (py > gridTop + i * cellHeight &&
                   py < gridTop + i * cellHeight + levelButton1.getHeight())) {
                // Acts only when the tapped cell is the selected level, is below lockedLevel and
                // equals currentLevel. setScreen resets selectedLevel to 0, and this handler does
                // not change it.
                if (selectedLevel == i * gridColumns + j) {
                  if (selectedLevel < lockedLevel) {
                    if (selectedLevel == currentLevel) {
                      pendingAction = SELECT_LEVEL;
                    }
                  }
                }
                break;
              }
            }
          }
        }
        break;
      case 0x01: //MENU:
        // Exit is tested first, and continue only when the menu is expanded. Every hit calls
        // activateSelection, which dispatches on selectedItem.
        boolean done = exitButton.release(px, py);
        if (done) {
          activateSelection();
          break;
        }
        if (menuExpanded) {
          done = continueButton.release(px, py);
          if (done) {
            activateSelection();
          }
        }
        if (!done) {
          done = playButton.release(px, py);
          if (done) {
            activateSelection();
            break;
          }
          done = optionButton.release(px, py);
          if (done) {
            activateSelection();
            break;
          }
          done = helpButton.release(px, py);
          if (done) {
            activateSelection();
            break;
          }
          done = aboutButton.release(px, py);
          if (done) {
            activateSelection();
            break;
          }
        }
        break;
      case 0x02: //OPTIONS:
        boolean release;
        // Only the button for the current setting is tested; a hit flips the flag, so the other
        // variant applies next time.
        if (soundOn) {
          release = soundOnButton.release(px, py);
          if (release) {
            soundOn = false;
          }
        } else {
          release = soundOffButton.release(px, py);
          if (release) {
            soundOn = true;
          }
        }
        if (vibrateOn) {
          release = vibrateOnButton.release(px, py);
          if (release) {
            vibrateOn = false;
          }
        } else {
          release = vibrateOffButton.release(px, py);
          if (release) {
            vibrateOn = true;
          }
        }
        // Here release reflects only the vibrate button, so home is tested whenever that button
        // did not fire.
        if (!release) {
          release = homeButton.release(px, py);
          if (release) {
            screenState = 0x01; //MENU;
          }
        }
        break;
      case 0x03: //HELP:
        if (homeButton.release(px, py)) {
          screenState = 0x01; //MENU;
          break;
        }
        // A tap that misses home goes to the scrollable panel, whose release only resets its press
        // state.
        helpPanel.release(px, py);
        break;
      case 0x04: //ABOUT:
        if (homeButton.release(px, py)) {
          screenState = 0x01; //MENU;
        }
        break;
      default:
        break;
    }
  }

  private void activateSelection() {
    switch (selectedItem) {
      case 0x00: { //ITEM_CONTINUE:
        // The level is created lazily on the first continue, then game.screen is switched to
        // in-game.
        if (game.playScreen == null) {
          game.playScreen = new GameLevel(game.midlet, game);
        }

        game.playScreen.hideContinuePrompt();
        game.screen = 0x01; //INGAME;
      }
      break;
      case 0x01: //ITEM_PLAY:
        setScreen(0x05); //LEVEL);
        break;
      case 0x02: //ITEM_OPTIONS:
        setScreen(0x02); //OPTIONS);
        break;
      case 0x03: //ITEM_HELP:
        setScreen(0x03); //HELP);
        break;
      case 0x04: //ITEM_ABOUT:
        setScreen(0x04); //ABOUT);
        break;
      case 0x05: //ITEM_EXIT:
        game.midlet.exit();
        break;
      default:
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    // Left soft key or '*' only clears pendingKey; right or '#' returns to the menu from options,
    // help or about.
    if (keyCode == game.leftKey || keyCode == '*') {
      game.pendingKey = 0x00;
    } else if (keyCode == game.rightKey || keyCode == '#') {
      switch (screenState) {
        case 0x02: //OPTIONS:
        case 0x03: //HELP:
        case 0x04: //ABOUT:
          screenState = 0x01; //MENU;
          break;
        default:
          break;
      }
    } else if (keyCode == Canvas.KEY_NUM2) {
      switch (screenState) {
        case 0x01: //MENU:
          if (menuExpanded) {
            // Expanded mode wraps over 0-5, so (0+5)%6 = 5. Collapsed mode leaves out item 0, so
            // stepping up from 1 gives 0 and wraps to 5.
            selectedItem = ((selectedItem + 5) % 6);
          } else {
            selectedItem--;
            if (selectedItem == 0) {
              selectedItem = 0x05;
            } else if (selectedItem == 0x06) {
              selectedItem = 0x05;
            }
          }
          break;
        case 0x02: //OPTIONS:
          if (optionsSelection == 0) {
            optionsSelection = 1;
          } else {
            optionsSelection = 0;
          }
          break;
        default:
          break;
      }
      game.pendingKey = 0x00;
    } else if (keyCode == Canvas.KEY_NUM8) {
      switch (screenState) {
        case 0x02: // OPTIONS:
          if (optionsSelection == 0) {
            optionsSelection = 1;
          } else {
            optionsSelection = 0;
          }
          break;
        case 0x01: // MENU:
          if (menuExpanded) {
            // Expanded mode gives (5+1)%6 = 0, so the 6-to-1 wrap below only ever fires in
            // collapsed mode.
            selectedItem = ((selectedItem + 1) % 6);
          } else {
            selectedItem++;
          }

          if (selectedItem == 0x06) {
            selectedItem = 0x01;
          }
          break;
        default:
          break;
      }
    } else if (keyCode == Canvas.KEY_NUM5) {
      switch (screenState) {
        case 0x02: //OPTIONS:
          if (optionsSelection == 0) {
            soundOn = !soundOn;
          } else {
            vibrateOn = !vibrateOn;
          }
          break;
        case 0x01: //MENU:
          activateSelection();
          break;
        default:
          break;
      }
    }
    // pendingKey is cleared for every key, whether or not it was handled.
    game.pendingKey = 0x00;
  }
}
