/*
 * Runs the application's screen: a canvas whose own thread drives a 50 ms frame loop across a
 * splash logo (state 0), the main menu (1) and the game (3), with 99 quitting. Code asks for a
 * change through requestState, which pauses the network and records the request; the loop thread
 * then applies it between frames with setState, which builds the new scene and drops the old one.
 * paint and the input handlers dispatch on the current state, and a visible or focused dialog
 * comes first. Settings live in one record of the "PlanetA" store, read in the constructor and
 * written by saveSettings in the same field order, while loadRecord and saveRecord keep other data
 * in stores named by type and index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class MainCanvas extends Canvas implements Runnable {
  /**
   * Stays -1 until the frame loop sets the splash state; while it is -1, paint draws no scene.
   */
  int state = -1;
  /**
   * -1 means no change is waiting; 2 is used only here and means the menu plus a connection error
   * message.
   */
  private int pendingState = -1;
  
  /**
   * Shared with other classes through these static fields; the constructor creates all three.
   */
  static SoundPlayer sound;
  static DialogCanvas dialogs;
  static NetworkConnection network;
  
  static int screenWidth;
  static int screenHeight;
  
  public static Font[] fonts = {
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
  };
  /**
   * Each font's height plus one pixel, filled in by the constructor.
   */
  public static int[] fontHeights = null;
  
  private SplashLogo introScene;
  static MainMenu menuScene;
  static GameScreen gameScene;
  
  private static boolean loaded = false;
  
  static String playerName = new String();
  static String password = new String();
  static String nickname = new String();
  static String signature = new String();
  
  private static String errorMessage = null;
   
  /**
   * Key codes of the left and right soft keys, chosen by initSoftKeys.
   */
  static int softKeyLeft = 0;
  static int softKeyRight = 0;

  static int consoleLineCount = 3;
  static int lastLoginTime = 0;
  
  MainCanvas() {
    initSoftKeys();
    
    setFullScreenMode(true);

    fontHeights = new int[]{ fonts[0].getHeight() + 1, fonts[1].getHeight() + 1};

    sound = new SoundPlayer();
    network = new NetworkConnection();
    dialogs = new DialogCanvas();

    RecordStore rs = null;
    try {
      RecordEnumeration re;
      // Only the first record of the store is read, because saveSettings deletes the store and writes
      // exactly one record. Fields must be read in the same order saveSettings writes them.
      if ((re = (rs = RecordStore.openRecordStore("PlanetA", false)).enumerateRecords(null, null, false)).hasNextElement()) {
        byte[] rawData = re.nextRecord();
        ByteArrayInputStream data = new ByteArrayInputStream(rawData);

        signature = DataIO.readString(data);

        playerName = DataIO.readString(data);
        password = DataIO.readString(data);

        // Bit 0 enables text input; bit 1 set means sound is off, so a zero byte keeps sound on.
        int flags = DataIO.readByte(data);
        DialogCanvas.textInputEnabled = (flags & 1) != 0;
        sound.soundEnabled = (flags & 2) == 0;
        
        consoleLineCount = DataIO.readByte(data);
        lastLoginTime = DataIO.readInt(data);
        data.close();
      }
    } catch (Exception ex) {
      // If the store is absent or a read fails, the fields keep their defaults or whatever was
      // read before the failure.
      ex.printStackTrace();
    }
    try { rs.closeRecordStore(); } catch(Exception ex) { ex.printStackTrace(); }

    // With no stored signature, tries a series of device identifier system properties in turn,
    // each in its own try. Later probes run only while the result is still empty, and a null
    // result becomes an empty string.
    if (signature.length() == 0) {
        try { signature = System.getProperty("phone.imei"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.nokia.IMEI"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.sonyericsson.imei"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.sonyericsson.imei"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("IMEI"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.motorola.IMEI"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.samsung.imei"); } catch(Exception e) {}
        try { if(signature == null || signature.length() == 0) signature = System.getProperty("com.siemens.imei"); } catch(Exception e) {}
        if (signature == null) signature = new String();
   }

   System.out.println("Signature is " + signature);

    // The frame loop runs on its own thread, so the constructor returns at once.
    new Thread(this).start();
  }

  /**
   * Called only from run. Entering 1 from the splash drops the logo; entering it from any other
   * state disposes the game and closes the connection before a fresh menu is built.
   */
  final void setState(int newState) {
    if (newState == 0) {
        introScene = new SplashLogo();
    } else if (newState == 1) {
      if (state == 0) {
        introScene.logo = null;
        introScene = null;

        menuScene = new MainMenu();
      } else {
        gameScene.dispose();

        network.close();
        gameScene = null;
        System.out.println("Game unloaded");
        
        menuScene = new MainMenu();
      }
    } else if (newState == 3) {
      // Entering the game frees the sound player, resets dialogs and drops the menu background
      // before the game screen is built.
      sound.release();
      dialogs.reset();
      menuScene.backImage = null;
      menuScene = null;
      gameScene = new GameScreen();
    } else if (newState == 99) {
      SoundPlayer.stopAll();
      Main.instance.quit();
    }

    state = newState;
    // Lifts the pause that requestState set, once the new state is in place.
    network.paused = false;
  }
  
  /**
   * Takes effect in the frame loop after that frame's sleep; the network stays paused until then.
   */
  final void requestState(int newState) {
    network.paused = true;
    pendingState = newState;  
  }

  /**
   * Deleting the store first leaves exactly one record after the add, so the constructor's
   * first-record read sees these values. Layout: signature, player name and password as
   * byte-length strings, the flags byte, the console line count byte, then the last login time as
   * a four-byte int.
   */
  public static void saveSettings() {
    RecordStore rs = null;
    try {
      RecordStore.deleteRecordStore("PlanetA");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      rs = RecordStore.openRecordStore("PlanetA", true);
      ByteArrayOutputStream data = new ByteArrayOutputStream();

      DataIO.writeString(data, MainCanvas.signature);
      
      DataIO.writeString(data, playerName);
      DataIO.writeString(data, password);
      
      DataIO.writeByte(data, (DialogCanvas.textInputEnabled ? 1 : 0) | (!sound.soundEnabled ? 2 : 0));

      DataIO.writeByte(data, consoleLineCount);
      DataIO.writeInt(data, lastLoginTime);

      rs.addRecord(data.toByteArray(), 0, data.toByteArray().length);
      data.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try { rs.closeRecordStore(); } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  public final void run() {
    // For 100 rounds of 10 ms, about a second, refreshes the cached screen size and repaints with
    // no scene, before the splash starts.
    int count = 100;
    while(count > 0){
        screenWidth = getWidth();
        screenHeight = getHeight();
        repaint();
        serviceRepaints();
        count--;
        try {
            Thread.sleep(10);
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

      setState(0);
    
    try {
      while (true) {
        long startTime = System.currentTimeMillis();
          
        if (state == 0) {
            introScene.frames++;
            // At 50 ms a frame, the logo stays for roughly five seconds unless a key or tap skips
            // it.
            if (introScene.frames > 100) Main.canvas.requestState(1);
        } else if (state == 3) {
            gameScene.update();
        }

        repaint();
        serviceRepaints();

        int FRAME_DELAY = 50;

        // Sleeps for the rest of the 50 ms frame: a frame whose work took 20 ms sleeps 30 ms, and
        // one that took 60 ms does not sleep.
        long waitTime = FRAME_DELAY - (System.currentTimeMillis() - startTime);

        // Reached only when the elapsed time is zero or negative, as when the clock jumps
        // backward; the wait is capped at one frame.
        if (waitTime >= FRAME_DELAY) {
            if (waitTime >= 10000) {
                System.out.println("VERY BIG WAIT++++++++++++++++++++++++ " + waitTime + " " + System.currentTimeMillis() + " " + startTime);
            }

            waitTime = FRAME_DELAY;
        }

        if (waitTime > 0) {
            Thread.sleep(waitTime);
        }
        
        // Applied after the frame's update, paint and sleep, so a change never lands in the middle
        // of a frame on this thread.
        if (pendingState != -1) {
            System.out.println("stateQueue " + pendingState);

            // state 2 returns to the menu and reports a connection failure
            setState(pendingState == 2 ? 1 : pendingState);

            if (pendingState == 2) {
                // Shown over the new menu, which setState has just built.
                dialogs.showMessage(menuScene, "Ошибка", "Невозможно соединиться с сервером");
                errorMessage = null;
            }
            
            pendingState = -1;
        }
     }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Run crashed!!!");
    }    
  }
  public final void paint(Graphics g) {
      if (state == 0) {
      SplashLogo l = introScene;
      
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      
      g.drawImage(l.logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    } else if (state == 1) {
      MainMenu l = menuScene;
      
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      
      if (l.backImage != null) g.drawImage(l.backImage, screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
    } else if (state == 3) {
      gameScene.paint(g);
    }

    // Dialogs draw after the scene, so they appear on top of it.
    if (DialogCanvas.visible) dialogs.paint(g);
  }
  
  /**
   * On the splash, any key skips to the menu; otherwise a focused dialog takes the key before the
   * game does.
   */
  public final void keyPressed(int key) {
      if (state == 0) {
          Main.canvas.requestState(1);
      } else if (DialogCanvas.focused) {
          dialogs.handleKey(key);
      } else {
          if (state == 3) {
              gameScene.keyPressed(key);
          }
      }
  }
  
  /**
   * Calls a static GameScreen method, unlike keyPressed; exceptions are printed and ignored.
   */
  public final void keyReleased(int key) {
    try {
      if (!DialogCanvas.focused) {
        if (state == 3) {
          GameScreen.keyReleased(key);
        }
      }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }
  
  public final void pointerPressed(int x, int y) {
    System.out.println("pointerPressed " + x + " " +  y);

    if (state == 0) {
      Main.canvas.requestState(1);
    } else if (DialogCanvas.focused) {
      dialogs.handlePointer(x, y);
    } else {
        if (state == 3) {
            gameScene.pointerPressed(x, y);
        }
    }
  }

  /**
   * Lifting a finger releases all game keys, whatever its position.
   */
  public final void pointerReleased(int x, int y) {
    System.out.println("pointerReleased " + x + " " +  y);
    
    if (state == 3) {
        gameScene.releaseKeys();
    }
  }

  public final void pointerDragged(int x, int y) {
    System.out.println("pointerDragged " + x + " " +  y);
  }
  
  /**
   * Starts from -6 and -7, and uses -1 and -4 if a vendor-specific image class loads. Otherwise a
   * vendor identifier property keeps the defaults; failing that, codes -22, -21, 21 and 22 are
   * probed, and a code whose key name starts with SOFT1 or SOFT2 is taken.
   */
  private void initSoftKeys() {
        softKeyLeft = -6;
        softKeyRight = -7;

        try {
            Class.forName("com.siemens.mp.lcdui.Image");
            softKeyLeft = -1;
            softKeyRight = -4;
        } catch (ClassNotFoundException ex) {
            try {
                String sonyIMEI = System.getProperty("com.sonyericsson.imei");
                if (sonyIMEI != null) {
                    softKeyLeft = -6;
                    softKeyRight = -7;
                    System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
                    return;
                }
            } catch(Exception ex2) { }

            // getKeyName may throw for codes the device does not know, so each probe has its own
            // catch.
            int[] keyCodes = new int[]{ -22, -21, 21, 22 };
            for(int q = 0; q < keyCodes.length; q++){
                try{
                    String key = getKeyName(keyCodes[q]);
                    if(key.toUpperCase().startsWith("SOFT1")){
                        softKeyLeft = keyCodes[q];
                    }
                    else if(key.toUpperCase().startsWith("SOFT2")){
                        softKeyRight = keyCodes[q];
                    }
                } catch(Exception e2){ }
            }
        }
      
        System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
    }

  /**
   * Returns the first record of the store named "type-index", or null when that store is absent or
   * empty. The store is closed again.
   */
  static InputStream loadRecord(int type, int index){
      System.out.println("Load " + type + " " + index);
      
      RecordStore rs = null;
      try {
            RecordEnumeration re;
            // Store names join type and index with a dash, so type 2 and index 5 give "2-5".
            if ((re = (rs = RecordStore.openRecordStore(type + "-" + index, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] rawData = re.nextRecord();
                ByteArrayInputStream data = new ByteArrayInputStream(rawData);
                // The stream wraps a byte array already read, so closing the store before
                // returning does not affect it.
                rs.closeRecordStore();
                return data;
            }
      } catch (Exception ex) {
            ex.printStackTrace();
      }

      try {
        rs.closeRecordStore();
      } catch(Exception ex) {
        ex.printStackTrace();
      }

      return null;
  }

  /**
   * Replaces the store named "type-index" with a single record holding data.
   */
  static void saveRecord(int type, int index, byte[] data) {
      System.out.println("Save " + type + " " + index + " " + data.length);
      
      RecordStore rs = null;
      try {
        // Deleting a store that does not exist throws; the exception is printed and the save goes
        // on.
        RecordStore.deleteRecordStore(type + "-" + index);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      try {
            rs = RecordStore.openRecordStore(type + "-" + index, true);
            rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            // Write failures are also logged through NetworkConnection.
            NetworkConnection.log(ex.getMessage());
            ex.printStackTrace();
        }

        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
  }
}
